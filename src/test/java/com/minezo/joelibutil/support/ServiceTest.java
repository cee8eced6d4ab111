/*
 * Base class for the service tests. It boots the application with short scan and save intervals in
 * seconds, JMX on and a slow-statement threshold of 0, then sends real HTTP requests through call.
 * Reply gives typed access to the decrypted body. login caches one token per user name in a static
 * map shared by every subclass, and the mail helpers read mailboxes through GreenMail's HTTP API.
 */
package com.minezo.joelibutil.support;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.JoeLibUtilApplication;
import com.minezo.joelibutil.mapper.SysUserMapper;
import com.minezo.joelibutil.util.orign.JWTUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs the service on a random port against the servers of stubs/services.sh and talks to it as a client
 * does: bodies SM2-encrypted with the system public key, replies decrypted with the web private key, the JWT
 * in the token header.
 */
@SpringBootTest(classes = JoeLibUtilApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.jmx.enabled=true", "common.log.interval=2", "common.log-save.save-time=2", "common.log-save.time-unit=SECONDS",
                "common.sql.slow.threshold=0"})
public abstract class ServiceTest {
    public static final String SYSTEM_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAEGXCGW6+cDFxrGTq/Vhdj4ia2dMBRUbB+sWNha8ojp7oZ6NNio7y8cWJgKOPAhg4g+qmv8MtLTcXtHa/LAlVojg==";
    public static final String WEB_PRIVATE_KEY = "MIGTAgEAMBMGLscBFI23SoVOXYnFMH0LKSJkNOtlquGXSHZgrH5q+wN/cIfwEgJ517bP91+OYdOaBQraBkS3ihY9H1VcUcLECmZqk7AKwl5tNHJFFUTU5Za05hvao9kg5qtSdfjderQpb++LlPBUqoNtO4TNmQ3jbD4vsmmFF7BtsE6JwJqwXULsxQs+bX0tuvWk6QJd";
    public static final String ADMIN_ID = "1792822890089938944";
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin123";

    // Tokens by user name, static so they outlive each test instance and test class in the JVM.
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @LocalServerPort
    protected int port;

    @Autowired
    protected StringRedisTemplate stringRedisTemplate;

    @Autowired
    protected SysUserMapper sysUserMapper;

    /** A reply: the error header and the decrypted body (null when empty). */
    public static class Reply {
        public final int status;
        public final String error;
        public final String raw;
        public final byte[] bytes;
        public final java.net.http.HttpHeaders headers;

        Reply(int status, String error, String raw, byte[] bytes, java.net.http.HttpHeaders headers) {
            this.status = status;
            this.error = error;
            this.raw = raw;
            this.bytes = bytes;
            this.headers = headers;
        }

        /**
         * Null for an empty or missing body, so code(), message() and the data accessors throw
         * NullPointerException on such replies.
         */
        public JSONObject json() {
            return raw == null || raw.isEmpty() ? null : JSON.parseObject(raw);
        }

        public int code() {
            return json().getIntValue("code");
        }

        public String message() {
            return json().getString("message");
        }

        public Object data() {
            return json().get("data");
        }

        public JSONObject dataObject() {
            return json().getJSONObject("data");
        }

        public JSONArray dataArray() {
            return json().getJSONArray("data");
        }
    }

    protected Reply call(String method, String path, Object body, String token) throws Exception {
        return call(method, path, body, token, Map.of());
    }

    protected Reply call(String method, String path, Object body, String token, Map<String, String> headers) throws Exception {
        // Strings are sent as they are, other bodies as JSON, and null as an empty body.
        String plain = body == null ? "" : body instanceof String ? (String) body : JSON.toJSONString(body);
        // Only a non-empty body is encrypted and wrapped under data; an empty one goes out with no
        // body at all.
        String sent = plain.isEmpty() ? "" : JSON.toJSONString(Map.of("data",
                SmUtil.sm2(null, SYSTEM_PUBLIC_KEY).encryptHex(plain.getBytes(StandardCharsets.UTF_8), KeyType.PublicKey)));
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, sent.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(sent));
        if (token != null) {
            builder.header("token", token);
        }
        // Extra headers are added after token; HttpRequest.Builder.header adds a value rather than
        // replacing one.
        headers.forEach(builder::header);
        HttpResponse<byte[]> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        String error = response.headers().firstValue("error").orElse(null);
        // File downloads keep their raw bytes; raw stays null, so json() gives null for them.
        if (path.contains("/file")) {
            return new Reply(response.statusCode(), error, null, response.body(), response.headers());
        }
        String text = new String(response.body(), StandardCharsets.UTF_8);
        // A reply without a data field, or with an empty one, leaves raw null.
        String data = text.isEmpty() ? "" : JSON.parseObject(text).getString("data");
        String raw = data == null || data.isEmpty() ? null : SmUtil.sm2(WEB_PRIVATE_KEY, null).decryptStr(data, KeyType.PrivateKey);
        return new Reply(response.statusCode(), error, raw, response.body(), response.headers());
    }

    protected Reply get(String path, String token) throws Exception {
        return call("GET", path, null, token);
    }

    protected Reply post(String path, Object body, String token) throws Exception {
        return call("POST", path, body, token);
    }

    /** Signs in once per test JVM and user, again (ending an older login) when the login entry is gone. */
    protected String login(String userName, String password) throws Exception {
        String token = TOKENS.get(userName);
        // A cached token is reused only while the Redis LOGIN entry for the token's subject
        // exists; once that entry is gone, the user signs in again.
        if (token != null && Boolean.TRUE.equals(stringRedisTemplate.hasKey("LOGIN:" + JWTUtil.parseJWT(token).getSubject()))) {
            return token;
        }
        // Takes the user id from the database, since there may be no cached token to read the
        // subject from.
        stringRedisTemplate.delete("LOGIN:" + sysUserMapper.queryUserDetailByUsername(userName).getId());
        Reply reply = post("/user/login", Map.of("userName", userName, "password", password), null);
        if (reply.code() != 200) {
            throw new IllegalStateException("login failed: " + reply.raw);
        }
        // The data of a successful login is the token string itself.
        token = (String) reply.data();
        TOKENS.put(userName, token);
        return token;
    }

    protected String admin() throws Exception {
        return login(ADMIN, ADMIN_PASSWORD);
    }

    /** Starts the background daemons once per test JVM. */
    protected void openDaemons() throws Exception {
        Reply reply = get("/daemon/open", admin());
        // A second open is answered with a message instead of 200; that answer is accepted, so any
        // test may call this.
        if (reply.code() != 200 && !"不能重复启动".equals(reply.message())) {
            throw new IllegalStateException(reply.raw);
        }
    }

    /** Mails GreenMail received for an address, newest last. */
    public static JSONArray mails(String email) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8025/api/user/" + email + "/messages/")).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 counts as no mails.
        return response.statusCode() == 200 ? JSON.parseArray(response.body()) : new JSONArray();
    }

    /** Waits up to the given seconds for the address to hold at least count mails. */
    public static JSONArray awaitMails(String email, int count, int seconds) throws Exception {
        JSONArray found = mails(email);
        // Polls four times a second and returns what it read last, even when the count was not
        // reached, so callers check the size themselves.
        for (int i = 0; i < seconds * 4 && found.size() < count; i++) {
            Thread.sleep(250);
            found = mails(email);
        }
        return found;
    }

    /** The decoded text of a mail as GreenMail's API returns it. */
    public static String mailText(JSONObject mail) throws Exception {
        // Parses the raw MIME text with no mail session, since nothing is sent.
        MimeMessage message = new MimeMessage((Session) null,
                new ByteArrayInputStream(mail.getString("mimeMessage").getBytes(StandardCharsets.UTF_8)));
        return partText(message);
    }

    // Joins the text of every part of a multipart body, depth first; any other part's content
    // becomes text through String.valueOf.
    private static String partText(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((Multipart) content).getCount(); i++) {
                sb.append(partText(((Multipart) content).getBodyPart(i)));
            }
            return sb.toString();
        }
        return String.valueOf(content);
    }

    /**
     * The text of the first inline base64 QR code in a mail body. The image is the generated code
     * itself, so it is read as a pure barcode; the detector alone missed about 1 in 250 of these
     * codes with their logo.
     */
    public static String qrText(String html) throws Exception {
        // Only the first PNG data URI is decoded; the character class stops at the first character
        // outside base64, such as the closing quote.
        Matcher m = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(html);
        if (!m.find()) {
            throw new IllegalStateException("no QR code in " + html);
        }
        byte[] png = Base64.getDecoder().decode(m.group(1));
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
