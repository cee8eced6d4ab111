/*
 * Stand-in for Baidu's ERNIE (wenxinworkshop) HTTP service, which can't be reached here. It answers the two
 * calls YiYanBaidu makes: the client-credentials token call, checked against the configured key pair, and the
 * chat call, accepted only with a token it issued. The answer is computed from the messages it received.
 * Usage: java ErnieStub.java <port> <apiKey> <secretKey>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErnieStub {
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** A "role" or "content" member with its JSON string value (unrolled, so long values don't recurse). */
    private static final Pattern MEMBER = Pattern.compile("\"(role|content)\"\\s*:\\s*\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String apiKey = args[1];
        String secretKey = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/2.0/token", exchange -> {
            Map<String, String> query = query(exchange);
            if (apiKey.equals(query.get("client_id")) && secretKey.equals(query.get("client_secret"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                TOKENS.add(token);
                reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":2592000}");
            } else {
                reply(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id or secret\"}");
            }
        });
        server.createContext("/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/completions", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!TOKENS.contains(query(exchange).get("access_token"))) {
                reply(exchange, 200, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\"}");
                return;
            }
            // every message carries one role and one content member, in either order
            int turns = 0;
            String last = "";
            String role = null;
            String content = null;
            Matcher m = MEMBER.matcher(body);
            while (m.find()) {
                if ("role".equals(m.group(1))) {
                    role = m.group(2);
                } else {
                    content = m.group(2);
                }
                if (role != null && content != null) {
                    turns++;
                    if ("user".equals(role)) {
                        last = content;
                    }
                    role = null;
                    content = null;
                }
            }
            String result = "ERNIE-STUB 第" + turns + "条消息, 回答: " + last;
            reply(exchange, 200, "{\"id\":\"as-" + UUID.randomUUID() + "\",\"object\":\"chat.completion\",\"result\":\""
                    + result + "\",\"is_truncated\":false,\"need_clear_history\":false}");
        });
        server.start();
        System.out.println("ERNIE_STUB_STARTED " + port);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
