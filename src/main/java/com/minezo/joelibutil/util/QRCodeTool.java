/*
 * Declares QR code rendering of a content string into a caller-supplied ByteArrayOutputStream. It
 * returns raw bytes or a Base64 string, and each form has an overload with a boolean switch.
 */
package com.minezo.joelibutil.util;

import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// 最后一个参数为true 的方法会把Jpg 等其他格式转化为PNG
// 保存二维码为图片
public interface QRCodeTool {

    /**
     * Every variant may fail with ZXing's WriterException while encoding or with IOException while
     * writing.
     */
    byte[] getQRCodeStoreURL(String content, ByteArrayOutputStream outputStream) throws WriterException, IOException;

    byte[] getQRCodeStoreURL(String content, ByteArrayOutputStream outputStream,boolean toPNG) throws WriterException, IOException;

    String getQRCodeStoreURL2BASE64(String content, ByteArrayOutputStream outputStream) throws WriterException, IOException;

    String getQRCodeStoreURL2BASE64(String content, ByteArrayOutputStream outputStream, boolean toPNG) throws WriterException, IOException;

}
