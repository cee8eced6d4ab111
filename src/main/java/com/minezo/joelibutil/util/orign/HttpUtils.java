/*
 * Builds Spring download responses from a byte array or a file, and sends blocking GET, POST, PUT
 * and DELETE calls through Apache HttpClient 5. The download builders set an attachment
 * Content-Disposition, and the streaming ones also add no-cache headers and a Content-Length. Each
 * request method opens a fresh client and shapes its URL or JSON body. handleResp then wraps the
 * outcome in an AjaxResult JSON string. Transport or parse failures are logged and turn into null
 * instead of an exception.
 */
package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;
import com.minezo.joelibutil.pojo.AjaxResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * the http util
 */
public class HttpUtils {
    /**
     * Shared by every request method to log failures; each failure is logged as one error line
     * holding the exception's toString, not its stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * The name goes between the quotes as given, e.g. "report.xlsx" gives attachment;
     * filename="report.xlsx"; a quote inside the name is not escaped.
     */
    private static final String FILE_FORMAT = "attachment; filename=\"%s\"";


    /**
     * private constructor
     */
    private HttpUtils() {
    }


    /**
     * 构造response, 可返回到前端
     *
     * @param bytes    字节流
     * @param fileName 文件名称
     * @return {@link ResponseEntity}<{@link byte}[]>
     */
    public static ResponseEntity<byte[]> fstRespFile(byte[] bytes, String fileName) {
        HttpHeaders headers = new HttpHeaders();
        // A blank or null name is replaced by a snowflake id from IDUtils, which has no extension,
        // so the browser saves the file under a bare number.
        fileName = StringUtils.isBlank(fileName) ? IDUtils.getIdFromSnowFlakeBaseOnSingle() : fileName;
        headers.add(HttpHeaders.CONTENT_DISPOSITION, String.format(FILE_FORMAT, fileName));
        return ResponseEntity.ok().headers(headers).body(bytes);
    }


    /**
     * 构造流式response, 可返回到前端
     *
     * @param bytes    字节流
     * @param fileName 文件名称
     * @return {@link ResponseEntity}<{@link StreamingResponseBody}>
     */
    public static ResponseEntity<StreamingResponseBody> fstRespFileStream(byte[] bytes, String fileName) {
        // One 1 MiB buffer is made when the response is built and captured by the lambda, so every
        // chunk of this one response reuses it.
        byte[] buff = new byte[1024 * 1024];
        // The lambda runs only when Spring writes the body, after this method has returned, so
        // bytes must not be changed by the caller in the meantime.
        StreamingResponseBody streamingResponseBody = os -> {
            try (InputStream is = new ByteArrayInputStream(bytes)) {
                int bufRead;
                while ((bufRead = is.read(buff)) != -1) {
                    os.write(buff, 0, bufRead);
                }
                os.flush();
            }
        };
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, String.format(FILE_FORMAT, fileName))
                .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                .header(HttpHeaders.PRAGMA, "no-cache").header(HttpHeaders.EXPIRES, "0")
                .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(bytes.length)).body(streamingResponseBody);
    }

    /**
     * 构造response, 可返回到前端
     *
     * @param file     文件对象
     * @param fileName 文件名称
     * @return {@link ResponseEntity}<{@link StreamingResponseBody}>
     */
    public static ResponseEntity<StreamingResponseBody> fstRespFileStream(File file, String fileName) {
        // This overload always deletes the file once streaming ends, so pass false to the
        // three-argument form to keep it.
        return fstRespFileStream(file, fileName, true);
    }

    /**
     * 构造response, 可返回到前端
     *
     * @param file             文件对象
     * @param fileName         文件名称
     * @param isAutoDeleteFile 是否自动删除文件
     * @return {@link ResponseEntity}<{@link StreamingResponseBody}>
     */
    public static ResponseEntity<StreamingResponseBody> fstRespFileStream(File file, String fileName, boolean isAutoDeleteFile) {
        byte[] buff = new byte[1024 * 1024];
        StreamingResponseBody streamingResponseBody = os -> {
            try (InputStream is = Files.newInputStream(Paths.get(file.getPath()))) {
                int bufRead;
                while ((bufRead = is.read(buff)) != -1) {
                    os.write(buff, 0, bufRead);
                }
                os.flush();
            } finally {
                if (isAutoDeleteFile) {
                    FileUtil.cleanup(file);
                }
            }
        };
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, String.format(FILE_FORMAT, fileName))
                .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                .header(HttpHeaders.PRAGMA, "no-cache")
                .header(HttpHeaders.EXPIRES, "0")
                .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(file.length()))
                .body(streamingResponseBody);
    }


    /**
     * 构建错误response, 可返回到前端
     *
     * @return {@link ResponseEntity}<{@link byte}[]>
     */
    public static ResponseEntity<byte[]> fstError() {
        // A 400 status with no headers and no body; the byte[] type lets it share a return type
        // with fstRespFile.
        return ResponseEntity.badRequest().build();
    }


    /**
     * do get
     *
     * @param url   接口地址
     * @param param url 的格式化参数
     * @return {@link String}
     */
    public static String doGet(String url, Object... param) {
        String getError = "GET请求失败, 原因是:";
        // The URL acts as a String.format template, e.g. "/user/%s" with "42" gives "/user/42";
        // with no extra arguments it is used unchanged. A single non-array argument picks the
        // doGet(String, Object) overload instead, since Java prefers the non-varargs match.
        url = formatGetParam(url, param);
        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = null;
        // Try-with-resources closes the client before the catch and finally run, so the response
        // is closed after its client.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            response = httpClient.execute(httpGet);
            return handleResp(response);
        } catch (IOException | ParseException e) {
            log.error(getError + e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(getError + e);
            }
        }
    }

    /**
     * 格式化获取参数---将参数加入url中
     *
     * @param url   资源路径
     * @param param 参数数组
     * @return {@link String}
     */
    private static String formatGetParam(String url, Object... param) {
        // A null or empty array skips String.format, so a URL containing a literal % is only safe
        // when no arguments are passed.
        return param == null || param.length == 0 ? url : String.format(url, param);
    }

    /**
     * do get
     *
     * @param url   接口地址
     * @param param 请求参数
     * @return {@link String}
     */
    public static String doGet(String url, Object param) {
        String getError = "GET请求失败, 原因是:";
        //处理参数
        StringBuilder paramSB = handleGetParam(param);
        // The query is always added with "?", so a URL that already has a query string would end
        // up with two "?".
        url = paramSB == null ? url : url + paramSB;

        HttpGet httpGet = new HttpGet(url);
        CloseableHttpResponse response = null;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            response = httpClient.execute(httpGet);
            return handleResp(response);
        } catch (IOException | ParseException e) {
            log.error(getError + e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(getError + e);
            }
        }
    }

    /**
     * do post
     *
     * @param url   接口地址
     * @param param json对象参数
     * @return {@link String}
     */
    public static String doPost(String url, Object param) {
        HttpPost httpPost = new HttpPost(url);
        String postError = "POST请求失败, 原因是:";
        httpPost.addHeader(HttpUtils.applicationJson());
        // The argument is serialized with fastjson2 and sent as a UTF-8 string, matching the
        // application/json header added just above.
        StringEntity entity = new StringEntity(JSON.toJSONString(param), StandardCharsets.UTF_8);
        httpPost.setEntity(entity);
        CloseableHttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            response = httpClient.execute(httpPost);
            return handleResp(response);
        } catch (IOException | ParseException e) {
            // Like the other methods, a failed POST returns null; it is not sent again, since a
            // host that is down would be called without end.
            log.error(postError + e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(postError + e);
            }
        }
    }

    /**
     * do put
     *
     * @param url   接口地址
     * @param param 请求参数
     * @return {@link String}
     */
    public static String doPut(String url, Object param) {
        String putError = "PUT请求失败, 原因是:";

        HttpPut httpPut = new HttpPut(url);
        httpPut.addHeader(HttpUtils.applicationJson());
        StringEntity entity = new StringEntity(JSON.toJSONString(param), StandardCharsets.UTF_8);
        httpPut.setEntity(entity);
        CloseableHttpResponse response = null;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            response = httpClient.execute(httpPut);
            return handleResp(response);
        } catch (IOException | ParseException e) {
            log.error(putError + e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(putError + e);
            }
        }
    }

    /**
     * do delete
     *
     * @param url   接口地址
     * @param param 请求参数
     * @return {@link String}
     */
    public static String doDelete(String url, Object param) {
        String deleteError = "DELETE请求失败, 原因是:";

        HttpDelete httpDelete = new HttpDelete(url);
        httpDelete.addHeader(HttpUtils.applicationJson());
        StringEntity entity = new StringEntity(JSON.toJSONString(param), StandardCharsets.UTF_8);
        // DELETE carries a JSON body here just like PUT, built the same way.
        httpDelete.setEntity(entity);
        CloseableHttpResponse response = null;

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            response = httpClient.execute(httpDelete);
            return handleResp(response);
        } catch (IOException | ParseException e) {
            log.error(deleteError + e);
            return null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                log.error(deleteError + e);
            }
        }
    }

    /**
     * 处理GET方法的参数: 将参数拼接在接口地址上
     *
     * @param param 参数
     * @return {@link StringBuilder}
     */
    private static StringBuilder handleGetParam(Object param) {
        StringBuilder paramSB;
        if (param != null) {
            //反射获取属性-值对
            Map<String, String> paramMap = ClazzUtil.getAllFields2KVString(param.getClass(), param);
            //拼接参数
            paramSB = new StringBuilder();
            paramSB.append("?");
            paramMap.forEach((k, v) -> {
                try {
                    // URLEncoder encodes a space as "+", e.g. name="a b" becomes "name=a+b". A
                    // pair whose encoding throws is logged and left out, and the rest are still
                    // added.
                    v = URLEncoder.encode(v, StandardCharsets.UTF_8.toString());
                    paramSB.append(k).append("=").append(v).append("&");
                } catch (UnsupportedEncodingException e) {
                    log.error("参数解析错误, 请查看:" + e);
                }
            });
            // Drops the last character, which is the trailing "&". With no fields it drops the
            // "?", leaving an empty builder, so the URL is unchanged.
            paramSB.delete(paramSB.length() - 1, paramSB.length());
        } else {
            paramSB = null;
        }
        return paramSB;
    }

    /**
     * 添加json媒体类型的请求头
     *
     * @return {@link Header}
     */
    private static Header applicationJson() {
        return new BasicHeader("Content-Type", "application/json");
    }

    /**
     * 处理响应体---仅2xx视为成功
     *
     * @param response 响应
     * @return {@link String}
     */
    private static String handleResp(CloseableHttpResponse response) throws IOException, ParseException {
        int status = response.getCode();
        HttpEntity body = response.getEntity();
        // The body is read before the status check, so it is consumed even when it is then
        // discarded for a non-2xx code. A reply without a body, such as 204, gives null.
        String bodyString = body == null ? null : EntityUtils.toString(body);
        // The code must be exactly three digits starting with 2. Codes 200 through 299 succeed,
        // while 302 or 404 get the error envelope and lose the body.
        if (String.valueOf(status).matches("^2\\d{2}$")) {
            // Callers always get an AjaxResult JSON wrapper rather than the raw body, and the body
            // sits inside it as a string.
            return JSON.toJSONString(AjaxResult.markSuccess(bodyString));
        } else {
            return JSON.toJSONString(AjaxResult.markError());
        }
    }


    public static String formatUrl(String webProtocol, String webHost, String webPort) {
        return webProtocol + "://" + webHost + ":" + webPort;
    }

}
