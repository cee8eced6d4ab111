/*
 * Unchecked exception thrown when a method is wrongly called more than once.
 */
package com.minezo.joelibutil.exception;

public class MultiInvokeException extends RuntimeException {

    public MultiInvokeException() {
        super("方法错误的被多次调用");
    }
}
