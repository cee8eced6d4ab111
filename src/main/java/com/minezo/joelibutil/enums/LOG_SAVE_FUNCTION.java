/*
 * Holds one JVM-wide on/off switch for log saving that starts off. getOpen returns the same shared
 * AtomicBoolean, so a change made through it is seen by every caller.
 */
package com.minezo.joelibutil.enums;

import java.util.concurrent.atomic.AtomicBoolean;

public enum  LOG_SAVE_FUNCTION {
    //日志记录
    LOG_SAVE(new AtomicBoolean(false)),
    ;
    private final AtomicBoolean open;

    LOG_SAVE_FUNCTION(AtomicBoolean open) {
        this.open = open;
    }

    public AtomicBoolean getOpen() {
        return open;
    }
}
