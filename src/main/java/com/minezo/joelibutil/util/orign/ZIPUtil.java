package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 压缩解压缩工具类
 */
public class ZIPUtil
{
    private ZIPUtil(){}

    private static final Logger log = LoggerFactory.getLogger(ZIPUtil.class);


    /**
     * Removes every whitespace character, including those inside text, so "a b\nc" becomes "abc".
     */
    public static String compressString(String html){
        // 匹配空白字符（包括空格、制表符、回车符、换行符等）的正则表达式
        Pattern p1 = Pattern.compile("\\s+");
        Pattern p2 = Pattern.compile("\n");
        // 将字符串中的所有空白字符替换为空字符串（即去除空白字符）
        html = p1.matcher(html).replaceAll("");
        html = p2.matcher(html).replaceAll("");
        return html;
    }
    /**
     * 压缩HTML文本, 最后将其转换为xml
     */
    public static String compressHTML(String html)
    {
        if (StringUtils.isNotBlank(html))
        {
            // 匹配HTML标签之间的空格的正则表达式
            Pattern p1 = Pattern.compile(">\\s+<");
            // 匹配一个或多个空白字符的正则表达式
            Pattern p2 = Pattern.compile("\\s+");
            // 匹配给定字符串中的所有换行和空格的正则表达式
            Pattern p3 = Pattern.compile("\\s*([\\r\\n\\t])+\\s*");
            // 匹配HTML注释
            Pattern p4 = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
            // Gaps between tags go first, so ">\n  <" becomes "><" rather than "> <" after the
            // next step.
            html = p1.matcher(html).replaceAll("><");
            html = p2.matcher(html).replaceAll(" ");
            html = p3.matcher(html).replaceAll("");
            // Comments are removed last, so the whitespace around them has already been collapsed
            // to a single space.
            html = p4.matcher(html).replaceAll("");
            // 将HTML字符转换为XML
            html = handleHtmlASXml(html);
            return html.trim();
        }
        // Null, empty or whitespace-only input gives "", never null.
        return "";
    }

    public static String handleHtmlASXml(String html) {
        // XML predefines only five named entities, so &nbsp; is turned into a plain space.
        html = Pattern.compile("&nbsp;").matcher(html).replaceAll(" ");
        // The five XML entities get their ampersand escaped, so "&lt;" becomes "&amp;lt;" and
        // reads as the literal text "&lt;" once parsed. "&amp;" is handled first so the ampersands
        // added by later lines are not escaped a second time.
        html = Pattern.compile("&amp;").matcher(html).replaceAll("&amp;amp;");
        html = Pattern.compile("&gt;").matcher(html).replaceAll("&amp;gt;");
        html = Pattern.compile("&lt;").matcher(html).replaceAll("&amp;lt;");
        html = Pattern.compile("&quot;").matcher(html).replaceAll("&amp;quot;");
        html = Pattern.compile("&apos;").matcher(html).replaceAll("&amp;apos;");
        // Meta tags are dropped in any letter case.
        html = Pattern.compile("(?i)<meta[^>]*>").matcher(html).replaceAll("");
        // Only the exact lowercase "<br>" is closed; "<BR>" or "<br >" stay as they are.
        html = Pattern.compile("<br>").matcher(html).replaceAll("<br/>");
        return html;
    }


    /**
     * Null gives an empty array, which unzipObject maps back to null.
     */
    public static byte[] zipObject(Object object){
        if(object != null){
            String objString = JSON.toJSONString(object);
            return zipString(objString);
        }else {
            return new byte[0];
        }
    }

    /**
     * Null or empty bytes give null. Input must be a zlib stream as written by zipString.
     */
    public static <T> T unzipObject(byte[] objBytes, Class<T> tClass){
        if(objBytes == null || objBytes.length == 0){
            return null;
        }
        String objString = unzipString(objBytes);
        return JSON.parseObject(objString,tClass);
    }

    /**
     * Output is a zlib-wrapped deflate stream, matching the default Inflater in unzipString.
     * Whitespace-only strings give an empty array, so they come back as "" rather than the
     * original spaces.
     */
    public static byte[] zipString(String str){
        if (StringUtils.isNotBlank(str)) {
            // 将字符串转为字节数组
            byte[] data = str.getBytes(StandardCharsets.UTF_8);

            // 创建 Deflater 对象，设置压缩等级为最高
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);

            // 调用 setInput() 方法设置要压缩的数据，调用 finish() 方法表示数据已经输入完毕
            deflater.setInput(data);
            deflater.finish();

            // 创建压缩后的字节数组缓冲区
            byte[] buffer = new byte[1024];

            // 创建 ByteArrayOutputStream 对象，用于存储压缩后的数据
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // 循环读取压缩器中的数据，写入到 ByteArrayOutputStream 中
            while (!deflater.finished()) {
                // Each call yields at most 1024 bytes; looping until finished() keeps longer
                // output from being cut off.
                int len = deflater.deflate(buffer);
                bos.write(buffer, 0, len);
            }
            // 释放 Deflater 占用的本地内存
            deflater.end();
            try {
                // Closing a ByteArrayOutputStream has no effect, and toByteArray still works
                // afterwards.
                bos.close();
            } catch (IOException e) {
                log.error("压缩工具类ZipUtil.zipString发生了异常, 原因是:",e);
            }
            return bos.toByteArray();
        }
        return new byte[0];
    }

    public static String unzipString(byte[] zipString){

        if(zipString == null || zipString.length == 0){
            return "";
        }
        Inflater decompressor =new Inflater();
        decompressor.setInput(zipString);
        byte[] buffer = new byte[1024];
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            while (!decompressor.finished()){
                int inflate = decompressor.inflate(buffer);
                // Input that ends before the stream does can never finish.
                if (inflate == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                    throw new DataFormatException("数据不完整");
                }
                outputStream.write(buffer,0,inflate);
            }
            // Decoded as UTF-8 to match the encoding used in zipString.
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }catch (DataFormatException | IOException e) {
            log.error("压缩工具类ZipUtil.unzipString发生了异常, 原因是:",e);
            // Corrupt or truncated data is logged and returned as "", the same value as for empty
            // input.
            return "";
        } finally {
            // 释放 Inflater 占用的本地内存
            decompressor.end();
        }
    }

    /**
     * Writes the single source file into a new AES-encrypted zip in the temp directory and returns
     * it; the caller owns that file. The password must be non-null. A missing or non-regular
     * source throws RemoteException, which is an IOException; the temp file is then removed.
     */
    public static File fastZipFile(File zipFile, String password) throws IOException {
        // 创建临时文件
        File zip = File.createTempFile(IDUtils.getIdFromUUID(), ".zip");
        // 验证文件是否合法
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            zip.delete();
            throw new RemoteException("源文件非法");
        }
        // 创建zip文件对象
        try (ZipFile zf = new ZipFile(zip, password.toCharArray())) {
            // 创建zip参数
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.FASTEST);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            // 将源文件压缩之
            zf.addFile(zipFile, zipParameters);
        } catch (IOException | RuntimeException e) {
            // 压缩失败时删除临时文件
            zip.delete();
            throw e;
        }
        return zip;
    }

    /**
     * Same as fastZipFile except for the ULTRA compression level.
     */
    public static File deepZipFile(File zipFile, String password) throws IOException {
        // 创建临时文件
        File zip = File.createTempFile(IDUtils.getIdFromUUID(), ".zip");
        // 验证文件是否合法
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            zip.delete();
            throw new RemoteException("源文件非法");
        }
        // 创建zip文件对象
        try (ZipFile zf = new ZipFile(zip, password.toCharArray())) {
            // 创建zip参数
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.ULTRA);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            // 将源文件压缩之
            zf.addFile(zipFile, zipParameters);
        } catch (IOException | RuntimeException e) {
            // 压缩失败时删除临时文件
            zip.delete();
            throw e;
        }
        return zip;
    }
}
