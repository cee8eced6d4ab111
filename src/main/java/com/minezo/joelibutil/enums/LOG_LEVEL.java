/*
 * Log levels whose value equals the constant name, so getValue() and name() return the same text.
 */
package com.minezo.joelibutil.enums;

/**
 * 日志级别, value 与常量名一致
 */
public enum LOG_LEVEL {
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR"),
    DEBUG("DEBUG"),
    TRACE("TRACE"),
    ;

    private final String value;

    LOG_LEVEL(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
