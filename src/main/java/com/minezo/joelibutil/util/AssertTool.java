/*
 * Interface whose default text() only logs an error pointing callers to AssertUtil instead.
 */
package com.minezo.joelibutil.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 添加断言工具类
 */
public interface AssertTool {

    static final Logger log = LoggerFactory.getLogger(AssertTool.class);

    default void text() {
        // 可自行记录以下日志
        log.error("麻烦调用 AssertUtil类 这个断言工具类不需要记录日志");
    }
}
