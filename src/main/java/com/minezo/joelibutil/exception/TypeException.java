/*
 * Unchecked exception for type problems, carrying the caller's message.
 */
package com.minezo.joelibutil.exception;

public class TypeException extends RuntimeException {
    public TypeException(String msg) {
        super(msg);
    }
}
