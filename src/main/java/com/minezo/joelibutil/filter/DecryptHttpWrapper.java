/*
 * Wraps a request so that its body reads as the given string encoded in UTF-8, in place of the
 * original body. getInputStream starts a new stream over the same bytes on every call, and
 * getReader builds on it. The body can therefore be read more than once, while the length methods
 * always report the byte count of the replacement.
 */
package com.minezo.joelibutil.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 提供解密后请求体的请求包装
 */
public class DecryptHttpWrapper extends HttpServletRequestWrapper {
    private final byte[] body;

    public DecryptHttpWrapper(HttpServletRequest request, String data) {
        super(request);
        // The length is counted in UTF-8 bytes rather than characters, so "é" counts as 2; a null
        // data string throws here.
        this.body = data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Reports finished once every byte has been consumed.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Asynchronous reading is not supported; reads are always ready and never block.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                // Returns -1 once the body is exhausted, which is how readers detect the end.
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        return body.length;
    }

    @Override
    public long getContentLengthLong() {
        return body.length;
    }
}
