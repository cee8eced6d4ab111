/*
 * Unchecked exception with the fixed message meaning an illegal role creation.
 */
package com.minezo.joelibutil.exception;

public class RoleException extends RuntimeException {
    public RoleException() {
        super("违规创建角色");
    }
}
