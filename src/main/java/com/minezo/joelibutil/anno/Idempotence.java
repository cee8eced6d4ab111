/*
 * Runtime method annotation read by IdempotenceAOP. The value names the parameter whose argument
 * goes into the key, time and timeUnit set the key's expiry (one day by default), and
 * operationType chooses the storage.
 */
package com.minezo.joelibutil.anno;

import com.minezo.joelibutil.enums.IDEMPOTENCE_OPERATION_TYPE;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * 保证方法调用是幂等的,防止错误调用和恶意调用
 * <p>
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Idempotence {

    /**
     * 需要拼接key的字段名称对应的形参参数
     *
     * @return
     */
    String value() default "userId";

    /**
     * 幂等性规定的过期时间
     *
     * @return
     */
    long time() default 1;

    /**
     * 幂等性规定过期时间设置的的时间单位
     *
     * @return
     */
    TimeUnit timeUnit() default TimeUnit.DAYS;


    // DEFAULT and REDIS both go through Redis setnx, while MYSQL, ORACLE and MONGODB only log a
    // warning.
    IDEMPOTENCE_OPERATION_TYPE operationType() default IDEMPOTENCE_OPERATION_TYPE.DEFAULT;
}
