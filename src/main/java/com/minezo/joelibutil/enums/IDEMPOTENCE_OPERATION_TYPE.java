/*
 * Lists idempotence backend choices, including DEFAULT, as bare constants without fields.
 */
package com.minezo.joelibutil.enums;

public enum IDEMPOTENCE_OPERATION_TYPE {
    DEFAULT,
    REDIS,
    ORACLE,
    MYSQL,
    MONGODB,
    ;
}
