/*
 * Runtime field annotation holding a string value, empty by default, and a class, String by
 * default.
 */
package com.minezo.joelibutil.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * excel模板相关注解, 一般放在字段上
 * <p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ExcelVal {
    String value() default "";

    Class<?> clazz() default String.class;

}
