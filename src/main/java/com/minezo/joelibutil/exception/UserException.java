/*
 * Unchecked exception with the fixed message meaning a wrong username or password.
 */
package com.minezo.joelibutil.exception;

public class UserException extends RuntimeException {
    public UserException() {
        super("用户名或密码错误");
    }
}
