/*
 * Holds a JVM-wide on/off switch for each warning check. There is one per log level threshold
 * (info, error, debug, warn, trace) and one each for important resources, IPs, user ids and
 * characters. Every switch starts false, and getOpen returns the same AtomicBoolean, so a set is
 * visible to all threads.
 */
package com.minezo.joelibutil.enums;

import java.util.concurrent.atomic.AtomicBoolean;

public enum  WARN_FUNCTION {
    INFO_THRESHOLD(new AtomicBoolean(false)),
    ERROR_THRESHOLD(new AtomicBoolean(false)),
    DEBUG_THRESHOLD(new AtomicBoolean(false)),
    WARN_THRESHOLD(new AtomicBoolean(false)),
    TRACE_THRESHOLD(new AtomicBoolean(false)),
    IMPORTANT_RESOURCES(new AtomicBoolean(false)),
    IMPORTANT_IPS(new AtomicBoolean(false)),
    //重要监管用户 出现问题 的错误
    IMPORTANT_UID(new AtomicBoolean(false)),
    IMPORTANT_CHARS(new AtomicBoolean(false)),
    ;
    private final AtomicBoolean open;

    WARN_FUNCTION(AtomicBoolean open) {
        this.open = open;
    }

    public AtomicBoolean getOpen() {
        return open;
    }
}
