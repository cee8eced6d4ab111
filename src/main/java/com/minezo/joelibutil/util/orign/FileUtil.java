/*
 * Deletes a single file through java.nio, so a missing file or failed delete surfaces as an
 * IOException.
 */
package com.minezo.joelibutil.util.orign;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    private FileUtil() {

    }

    /**
     * 删除单个文件
     *
     * @param file 要删除的文件
     */
    public static void cleanup(final File file) throws IOException {
        Files.delete(file.toPath());
    }
}
