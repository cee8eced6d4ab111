/*
 * Renders a string as a 200×200 QR code PNG, optionally stamped with a centre logo, and returns it
 * as bytes or Base64 text. Every public entry point funnels into the three-argument
 * getQRCodeStoreURL. That method encodes the text with ZXing, paints the bit matrix pixel by
 * pixel, and passes the image to addALogo2QRCode when a logo is requested. It then writes the PNG
 * into the caller's stream, and the Base64 variants only wrap that byte result.
 */
package com.minezo.joelibutil.util.orign;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.core.io.ClassPathResource;

/**
 * @description 二维码工具类
 */
public class QRUtil {
    private QRUtil() {
        // 避免实例化
    }

    /**
     * Output size in pixels for both the ZXing matrix and the image; the pixel loop and the logo
     * geometry are all derived from these values.
     */
    private static final int DEFAULT_HEIGHT = 200;
    private static final int DEFAULT_WIDTH = 200;
    /**
     * Format name passed to ImageIO.write, so the returned bytes are PNG.
     */
    private static final String DEFAULT_SUFFIX = "png";


    /**
     * 生成二维码并以字节数组形式返回。
     *
     * @param url 二维码所指向的URL。
     * @param bos ByteArrayOutputStream实例，用于写入二维码图像数据。
     * @return 二维码图像的字节数组。
     * @throws IOException
     * @throws WriterException
     */
    public static byte[] getQRCodeStoreURL(String url, ByteArrayOutputStream bos) throws IOException, WriterException {
        // Delegates with the logo turned off.
        return getQRCodeStoreURL(url, bos, false);
    }

    /**
     * 生成二维码并以字节数组形式返回，可选择是否在中心添加图标。
     *
     * @param url 二维码所指向的字符串。
     * @param bos ByteArrayOutputStream实例，用于写入二维码图像数据。
     * @param isLogo 是否在二维码中心添加图标。
     * @return 二维码图像的字节数组。
     * @throws WriterException
     * @throws IOException
     */
    public static byte[] getQRCodeStoreURL(String url, ByteArrayOutputStream bos, boolean isLogo) throws WriterException, IOException {
        // UTF-8 lets non-ASCII text be encoded. Level H is the highest redundancy ZXing offers,
        // which matters because the logo later hides the central 40×40 square, 4% of the 200×200
        // pixels.
        Map<EncodeHintType, Object> map = new EnumMap<>(EncodeHintType.class);
        map.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // 设置纠错级别:H:30% Q:25% M:15% L:7%
        map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix bitMatrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_HEIGHT, map);
        // 按位矩阵绘制黑白像素
        BufferedImage bufferedImage = new BufferedImage(DEFAULT_WIDTH, DEFAULT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        // Covers the fixed 200×200 area: set bits become black and clear bits white, and the alpha
        // byte is ignored since TYPE_INT_RGB stores no alpha.
        for (int x = 0; x < DEFAULT_WIDTH; x++) {
            for (int y = 0; y < DEFAULT_HEIGHT; y++) {
                bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        // 生成图标
        if (isLogo) {
            // The logo is read from the classpath and copied to a temporary file because
            // addALogo2QRCode reads a File; the file is removed when the JVM exits, and a missing
            // resource makes getInputStream throw IOException out of this method.
            ClassPathResource logo = new ClassPathResource("/static/logo.png");
            InputStream inputStream = logo.getInputStream();
            File tempFile = File.createTempFile("logo", ".png");
            tempFile.deleteOnExit();
            try (OutputStream os = Files.newOutputStream(tempFile.toPath())) {
                byte[] buf = new byte[1024];
                int read;
                while ((read = inputStream.read(buf)) != -1) {
                    os.write(buf, 0, read);
                }
            }
            inputStream.close();
            addALogo2QRCode(bufferedImage, tempFile);
        }
        // toByteArray returns everything in bos, so the stream should be empty on entry or earlier
        // bytes will precede the PNG; the same bytes also remain in bos after the call.
        ImageIO.write(bufferedImage, DEFAULT_SUFFIX, bos);
        return bos.toByteArray();
    }

    /**
     * 生成二维码并以Base64编码的字符串形式返回。
     *
     * @param url 要生成二维码的字符串。
     * @param bos ByteArrayOutputStream实例，用于写入二维码图像数据。
     * @return Base64编码的二维码图像字符串。
     * @throws WriterException
     * @throws IOException
     */
    public static String getQRCodeStoreURL2BASE64(String url, ByteArrayOutputStream bos) throws WriterException, IOException {
        // Base64 of exactly the bytes the no-logo variant returns.
        return Base64.getEncoder().encodeToString(getQRCodeStoreURL(url, bos));
    }

    /**
     * 生成二维码并以Base64编码的字符串形式返回，可选择是否在中心添加图标。
     *
     * @param url 要生成二维码的字符串。
     * @param bos ByteArrayOutputStream实例，用于写入二维码图像数据。
     * @param isLogo 是否在二维码中心添加图标。
     * @return Base64编码的二维码图像字符串。
     * @throws WriterException
     * @throws IOException
     */
    public static String getQRCodeStoreURL2BASE64(String url, ByteArrayOutputStream bos, boolean isLogo) throws WriterException, IOException {
        return Base64.getEncoder().encodeToString(getQRCodeStoreURL(url, bos, isLogo));
    }

    /**
     * 在二维码图像中心添加图标。
     *
     * @param sourceImage 包含二维码的BufferedImage。
     * @param logoFile 包含图标的文件。
     */
    private static void addALogo2QRCode(BufferedImage sourceImage, File logoFile) throws IOException {
        // Drawing goes straight onto the QR image, so the caller's BufferedImage is changed in
        // place.
        Graphics2D graphics = sourceImage.createGraphics();
        int width = sourceImage.getWidth();
        int height = sourceImage.getHeight();
        BufferedImage logo = ImageIO.read(logoFile);
        // 设置 y轴、x轴 开始绘制
        int x = (width / 5) * 2;
        // For a 200×200 image the logo lands at (80, 80) scaled to 40×40, the middle fifth on each
        // axis, whatever the logo file's own size.
        int y = (height / 5) * 2;
        // 绘制图标
        graphics.drawImage(logo, x, y, width / 5, height / 5, null);
        // 设置 线条的粗细;结尾端点样式:圆形;转角样式:圆角
        BasicStroke stroke = new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        graphics.setStroke(stroke);
        // 左上角的x,y  宽度和高度  圆角的宽度和高度
        RoundRectangle2D.Float round = new RoundRectangle2D.Float(width / 5f * 2, height / 5f * 2, width / 5f, height / 5f, 20, 20);
        graphics.setColor(Color.white);
        // 绘制圆角外框
        graphics.draw(round);
        // 设置线段的宽度
        BasicStroke stroke2 = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        graphics.setStroke(stroke2);
        // 圆角内框
        RoundRectangle2D.Float round2 = new RoundRectangle2D.Float(width / 5f * 2 + 2, height / 5f * 2 + 2, width / 5f - 4, height / 5f - 4, 20, 20);
        graphics.setColor(new Color(128, 128, 128));
        // 绘制圆角内框
        graphics.draw(round2);
        sourceImage.flush();
    }
}
