package com.minezo.joelibutil.util.orign;

import com.minezo.joelibutil.exception.ExecuteException;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 执行bash
 */
public class BashUtil {

    private BashUtil() {
    }

    /**
     * The chained setters return this, so a request can be built in one expression.
     */
    @Data
    @Accessors(chain = true)
    public static class CFRExec {
        private String cfrPath;
        private String cfrVersion;
        private String clazzPath;
    }

    /**
     * 执行命令
     *
     * @param command 传入的命令
     * @return 执行成功后的返回值
     * @throws IOException      执行中的IO异常
     * @throws ExecuteException 执行报错
     */
    protected static InputStream execBash(String... command) throws Exception {
        // The command is started directly with no shell, so each element is passed as one argument
        // without expansion or quoting.
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // The error stream goes to a file, so the child never blocks on it.
        File errorFile = File.createTempFile("bash", ".err");
        processBuilder.redirectError(errorFile);
        Process process = null;
        try {
            process = processBuilder.start();
            // stdout is read to its end before the child is waited for.
            byte[] output = process.getInputStream().readAllBytes();

            /*
             * 执行完成后应该在错误流中是空的, 退出码为0
             * 否则说明报错了
             */
            if (process.waitFor() != 0 || errorFile.length() != 0) {
                throw new ExecuteException();
            }

            return new ByteArrayInputStream(output);
        } finally {
            if (process != null) {
                process.destroy();
            }
            errorFile.delete();
        }
    }

    /**
     * 使用CFR反编译指定类
     *
     * @param cfrPath    CFR路径
     * @param cfrVersion CFR版本号
     * @param clazz      指定类
     * @return 反编译后的结果
     * @throws Exception 执行异常
     */
    protected static String execCFR(String cfrPath, String cfrVersion, File clazz) throws Exception {

        ArrayList<String> commands = new ArrayList<>();
        commands.add("java");
        commands.add("-jar");
        // For example, a cfrPath of "lib" and a cfrVersion of "1" give "lib/cfr-1.jar".
        commands.add(cfrPath + "/cfr-" + cfrVersion + ".jar");
        // An absolute path keeps the argument independent of the child's working directory.
        commands.add(clazz.getAbsolutePath());

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            InputStream is = execBash(commands.toArray(new String[0]));

            // 读取反编译后的源码
            byte[] buf = new byte[1024];
            int bufRead;
            // This reads the finished process's whole stdout.
            while ((bufRead = is.read(buf)) != -1) {
                bos.write(buf, 0, bufRead);
            }
            // The output is decoded as UTF-8 whatever the platform charset is.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 使用CFR反编译指定类
     *
     * @param cfrExec CFR路径、版本号与指定类路径
     * @return 反编译后的结果
     * @throws Exception 执行异常
     */
    public static String execCFR(CFRExec cfrExec) throws Exception {
        // A null clazzPath makes new File throw NullPointerException.
        return execCFR(cfrExec.getCfrPath(), cfrExec.getCfrVersion(), new File(cfrExec.getClazzPath()));
    }
}
