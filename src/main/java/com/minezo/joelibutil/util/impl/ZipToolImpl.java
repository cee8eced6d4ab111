/*
 * Exposes ZIPUtil through the ZipTool bean "zipTool". Each method passes its arguments unchanged
 * to the ZIPUtil static method of the same name and returns its result, adding only the @Logging
 * annotation. Any compression or format rules therefore live in ZIPUtil.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.ZipTool;
import com.minezo.joelibutil.util.orign.ZIPUtil;

import org.springframework.stereotype.Component;

@Component("zipTool")
public class ZipToolImpl implements ZipTool {
    @Logging
    @Override
    public String compressString(String str) {
        return ZIPUtil.compressString(str);
    }
    @Logging
    @Override
    public String compressHTML(String html) {
        return ZIPUtil.compressHTML(html);
    }
    @Logging
    @Override
    public byte[] zipString(String str) {
        return ZIPUtil.zipString(str);
    }
    @Logging
    @Override
    public String unzipString(byte[] compressed) {
        return ZIPUtil.unzipString(compressed);
    }
    @Logging
    @Override
    public byte[] zipObject(Object object) {
        return ZIPUtil.zipObject(object);
    }

    @Logging
    @Override
    public <T> T unzipObject(byte[] compressed, Class<T> clazz) {
        // The target class is passed through unchanged, so the type checks on the restored object
        // happen inside ZIPUtil.
        return ZIPUtil.unzipObject(compressed,clazz);
    }
}
