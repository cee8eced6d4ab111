/*
 * Service bean named qrCodeTool that produces QR code output for a URL through QRUtil. It returns
 * either a byte array or a String, with or without the isLogo flag. Every method takes a
 * caller-supplied ByteArrayOutputStream, marked @AutoClosable, and the method itself is marked
 * @StartClosable and @Logging. ZXing's WriterException and IOException propagate unchanged.
 */
package com.minezo.joelibutil.util.impl;

import com.google.zxing.WriterException;
import com.minezo.joelibutil.anno.AutoClosable;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.anno.StartClosable;
import com.minezo.joelibutil.util.QRCodeTool;
import com.minezo.joelibutil.util.orign.QRUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service("qrCodeTool")
public class QRCodeToolImpl implements QRCodeTool {
    /**
     * This two-argument overload calls QRUtil's matching overload, leaving logo handling to
     * QRUtil.
     */
    @StartClosable
    @Logging
    public byte[] getQRCodeStoreURL(String url, @AutoClosable ByteArrayOutputStream bos) throws WriterException, IOException {
        return QRUtil.getQRCodeStoreURL(url, bos);
    }

    @StartClosable
    @Logging
    public byte[] getQRCodeStoreURL(String url, @AutoClosable ByteArrayOutputStream bos, boolean isLogo) throws WriterException, IOException {
        return QRUtil.getQRCodeStoreURL(url, bos, isLogo);
    }

    /**
     * Same inputs as getQRCodeStoreURL, but the result comes back as a String instead of bytes.
     */
    @StartClosable
    @Logging
    public String getQRCodeStoreURL2BASE64(String url, @AutoClosable ByteArrayOutputStream bos) throws WriterException, IOException {
        return QRUtil.getQRCodeStoreURL2BASE64(url, bos);
    }

    @StartClosable
    @Logging
    public String getQRCodeStoreURL2BASE64(String url, @AutoClosable ByteArrayOutputStream bos, boolean isLogo) throws WriterException, IOException {
        return QRUtil.getQRCodeStoreURL2BASE64(url, bos, isLogo);
    }
}
