/*
 * Ranks warning severity by the values 0 to 3, rising from NORMAL to VERY_SERIOUS.
 */
package com.minezo.joelibutil.enums;

public enum  WARN_LEVEL {
    //普通警告
    NORMAL(0),
    //沉重
    HEAVY(1),
    //严重
    SERIOUS(2),
    /**
     * Highest severity, value 3.
     */
    VERY_SERIOUS(3),
    ;

    private int val;

    public int getVal() {
        return val;
    }

    WARN_LEVEL(int val) {
        this.val = val;
    }
}
