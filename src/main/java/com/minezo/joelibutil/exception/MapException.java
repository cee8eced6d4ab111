/*
 * Unchecked exception for failures converting a map into an object. It takes either a custom
 * message or a fixed prefix, each with a cause.
 */
package com.minezo.joelibutil.exception;

public class MapException extends RuntimeException {

    public MapException(String msg,Throwable throwable) {
        super(msg,throwable);
    }

    public MapException(Throwable e) {
        super("map集合转换对象失败, 原因是:", e);
    }
}
