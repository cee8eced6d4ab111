/*
 * Decrypts SM2-encrypted JSON request bodies and encrypts responses, once per request. The body's
 * data field is decrypted with the system private key and passed downstream in a
 * DecryptHttpWrapper. Unless the path contains /file, the response is captured by
 * EncryptHttpWrapper, encrypted with the web public key and rebuilt through JSONUtil.fstBuildJSON
 * under the data key. Paths starting with /socket skip both steps.
 */
package com.minezo.joelibutil.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minezo.joelibutil.config.EncryptProperties;
import com.minezo.joelibutil.util.orign.JSONUtil;
import com.minezo.joelibutil.util.orign.SM2Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 解密的过滤器
 */

@WebFilter(filterName = "DecryptFilter",urlPatterns = "/*")
@Order(-1)
@Component
public class DecryptFilter extends OncePerRequestFilter {
    private final EncryptProperties encryptProperties;

    public DecryptFilter(EncryptProperties encryptProperties) {
        this.encryptProperties = encryptProperties;
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String KEY = "data";
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        //socket请求跳过
        String requestURI = request.getRequestURI();
        // This check runs before the body is read, so socket requests keep their input stream
        // untouched.
        if (requestURI.startsWith("/socket")) {
            filterChain.doFilter(request, response);
            return;
        }

        // Reading consumes the stream, so downstream code sees the body only through the wrapper.
        // An empty body becomes an empty string without any JSON parsing.
        String data = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        if (StringUtils.isNotEmpty(data)) {
            // The body must be a JSON object such as {"data":"<ciphertext>"}. Other fields are
            // ignored, and a non-string data value fails the String cast.
            Map map = OBJECT_MAPPER.readValue(data, Map.class);
            data = (String) map.get(KEY);
            //解密
            data = SM2Util.decrypt(encryptProperties.getSystemPrivateKey(), data);
        } else {
            data = "";
        }
        //包装解密后的请求
        DecryptHttpWrapper decryptHttpWrapper = new DecryptHttpWrapper(request, data);
        // The match is on any part of the path, so /api/file/download also skips response
        // encryption, though its request body was still decrypted.
        if (requestURI.contains("/file")) {
            //针对下载流的请求， 不加密输出
            filterChain.doFilter(decryptHttpWrapper, response);
            return;
        } else {
            //其他请求， 进行加密
            response.setCharacterEncoding("UTF-8");
            // Downstream output is written into this wrapper rather than the real response, so the
            // bytes from getRespData can be encrypted before anything is sent.
            EncryptHttpWrapper encryptWrapper = new EncryptHttpWrapper(response);

            filterChain.doFilter(decryptHttpWrapper, encryptWrapper);

            String respData = new String(encryptWrapper.getRespData(), StandardCharsets.UTF_8);
            // An empty response is not encrypted, but it still goes through fstBuildJSON and is
            // written out.
            if (StringUtils.isNotEmpty(respData)) {
                //加密数据
                respData = SM2Util.encrypt(encryptProperties.getWebPublicKey(), respData);
            }
            respData = JSONUtil.fstBuildJSON(KEY, respData);
            response.setContentLength(respData.length());
            try (PrintWriter pw = response.getWriter()) {
                pw.write(respData);
            }
        }
    }
}
