/*
 * Unchecked exception meaning class loading failed, wrapping the cause.
 */
package com.minezo.joelibutil.exception;

public class InitialException extends RuntimeException {
    public InitialException(Throwable e) {
        super("类加载失败", e);
    }
}
