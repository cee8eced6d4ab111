package com.minezo.joelibutil.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 用于分页查询
 * <p>
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Page {

    /**
     * 页码字段名称
     * @return
     */
    String pageNum() default "pageNum";

    /**
     * 页容量字段名称
     * @return
     */
    String pageSize() default "pageSize";
}
