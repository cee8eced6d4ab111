/*
 * Unchecked exception with the fixed message "执行错误" (execution error).
 */
package com.minezo.joelibutil.exception;

public class ExecuteException extends RuntimeException {
    public ExecuteException() {
        super("执行错误");
    }
}
