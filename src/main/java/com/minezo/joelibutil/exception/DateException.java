/*
 * Unchecked exception for date problems, carrying the caller's message.
 */
package com.minezo.joelibutil.exception;

public class DateException extends RuntimeException {
    public DateException(String msg) {
        super(msg);
    }
}
