/*
 * Maps each warning cause to a Chinese message template read through getCause. The below-minimum
 * cause and the four above-threshold causes carry one %s where a log level name goes, for
 * String.format. The important source, IP, user and character causes are fixed text, so an extra
 * format argument leaves them unchanged.
 */
package com.minezo.joelibutil.enums;

public enum  WARN_CAUSE {
    /**
     * 发生原因
     */
    LESS_THAN_THRESHOLD("所设置的时间段内, %s日志级别的日志数量小于最小阈值"),
    GRATER_THAN_THRESHOLD_OF_LEVEL1("所设置的时间段内, %s日志级别的日志数量大于第一阈值"),
    GRATER_THAN_THRESHOLD_OF_LEVEL2("所设置的时间段内, %s日志级别的日志数量大于第二阈值"),
    GRATER_THAN_THRESHOLD_OF_LEVEL3("所设置的时间段内, %s日志级别的日志数量大于第三阈值"),
    GRATER_THAN_THRESHOLD_OF_LEVEL4("所设置的时间段内, %s日志级别的日志数量大于第四阈值"),
    IMPORTANT_SOURCE_HAS_ERROR("重要来源存在错误"),
    IMPORTANT_IP_HAS_ERROR("重要IP存在错误"),
    IMPORTANT_UID_HAS_ERROR("重要监管用户使用时发生错误"),
    IMPORTANT_CHAR_HAS_ERROR("发生了特定的错误");

    private String cause;

    public String getCause() {
        return cause;
    }

    WARN_CAUSE(String cause) {
        this.cause = cause;
    }
}
