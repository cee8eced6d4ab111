package com.minezo.joelibutil.util;

/**
 * Compressed bytes are meant to go back through the matching unzip method.
 */
public interface ZipTool {
    /**
     * 压缩html字符串
     */
    String compressHTML(String htmlStr);

    String compressString(String str);

    /**
     * 压缩字符串到byte[]
     * @param str zip的string对象
     * @return 压缩byte数组
     */
    byte[] zipString(String str);

    /**
     * @param byteData 将byte[]解压成 String
     */
    String unzipString(byte[] byteData);

    /**
     * 压缩任意对象到Byte[]
     * @param object 任意对象
     * @return 压缩byte数组
     */
    byte[] zipObject(Object object) ;

    /**
     * 解压缩任意对象 需要对方也引入此工具类
     * @param byteData 压缩对象byte数组
     * @param clazz 接收对象类
     */
    <T> T unzipObject(byte[] byteData, Class<T> clazz);

}
