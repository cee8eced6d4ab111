/*
 * Holds one JVM-wide on/off switch for SQL saving that starts off. getOpen hands out the same
 * shared AtomicBoolean to every caller.
 */
package com.minezo.joelibutil.enums;

import java.util.concurrent.atomic.AtomicBoolean;

public enum  SQL_FUNCTION {
    SQL_SAVE(new AtomicBoolean(false)),
    ;
    private final AtomicBoolean open;

    SQL_FUNCTION(AtomicBoolean open) {
        this.open = open;
    }

    public AtomicBoolean getOpen() {
        return open;
    }
}
