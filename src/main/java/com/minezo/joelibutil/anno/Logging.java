/*
 * Runtime annotation holding logging options: the log level (INFO by default), whether to persist,
 * the target database, the user id field name, and a flag that marks logs for tracing.
 */
package com.minezo.joelibutil.anno;

import com.minezo.joelibutil.enums.DB;
import com.minezo.joelibutil.enums.LOG_LEVEL;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike the other method-level annotations in this package, this one may also be placed on
 * constructors.
 */
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Logging {
    LOG_LEVEL value() default LOG_LEVEL.INFO;

    /**
     * 是否持久化日志, 默认不持久化
     *
     * @return
     */
    boolean durable() default false;

    /**
     * 持久化日志的数据库类型, 默认DEFAULT
     *
     * @return
     */
    DB db() default DB.DEFAULT;

    /**
     * 需要记录的注册用户的id字段名称, 默认userId
     *
     * @return
     */
    String userId() default "userId";

    /**
     * 是否需要标记日志用于追中, 默认不需要
     *
     * @return
     */
    boolean mark() default false;
}
