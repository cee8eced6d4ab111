/*
 * Captures everything the downstream code writes to the response into an in-memory buffer, so
 * nothing reaches the client while the wrapper is in place. Bytes from getOutputStream and
 * characters from getWriter, encoded as UTF-8, end up in the same buffer. getRespData flushes the
 * writer and returns the collected bytes, and Content-Length set by downstream code is dropped
 * because the final body length is decided after encryption.
 */
package com.minezo.joelibutil.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存响应体的响应包装, 以便在加密后再写出
 */
public class EncryptHttpWrapper extends HttpServletResponseWrapper {
    /**
     * Holds the entire body in memory, so very large responses stay in the heap until they are
     * read out.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Every byte written through the stream goes straight into buffer.
     */
    private final ServletOutputStream out = new ServletOutputStream() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void write(int b) {
            buffer.write(b);
        }
    };

    /**
     * The writer buffers characters internally, so its output is only in buffer after a flush.
     */
    private final PrintWriter writer = new PrintWriter(new OutputStreamWriter(buffer, StandardCharsets.UTF_8));

    public EncryptHttpWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return out;
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        // Flushes only into the in-memory buffer; nothing is committed to the real response here.
        writer.flush();
    }

    @Override
    public void setContentLength(int len) {
        // 长度由加密后的内容决定
    }

    @Override
    public void setContentLengthLong(long len) {
        // 长度由加密后的内容决定
    }

    /**
     * Flushing first is required, otherwise text written through getWriter could still be in the
     * writer and missing from the returned bytes.
     */
    public byte[] getRespData() {
        writer.flush();
        return buffer.toByteArray();
    }
}
