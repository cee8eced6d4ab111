/*
 * Unchecked exception naming a dependency that is missing, conflicting in version, or not
 * configured in yaml.
 */
package com.minezo.joelibutil.exception;

public class NoSuchMavenException extends RuntimeException {
    public NoSuchMavenException(String maven) {
        super("需要依赖:" + maven + ", 但是项目没有引入 或 版本冲突 或 yaml没有配置完整");
    }
}
