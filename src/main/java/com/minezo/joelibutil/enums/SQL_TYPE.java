package com.minezo.joelibutil.enums;

/**
 * SQL类型, val 与 MyBatis 的 SqlCommandType 一致
 */
public enum SQL_TYPE {
    SELECT("SELECT"),
    INSERT("INSERT"),
    UPDATE("UPDATE"),
    DELETE("DELETE"),
    ;

    private final String val;

    SQL_TYPE(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
