/*
 * Names database kinds as bare constants, including DEFAULT, with no fields or behaviour.
 */
package com.minezo.joelibutil.enums;

public enum  DB {
    DEFAULT,
    MYSQL,
    ORACLE,
    MONGODB,
    ;
}
