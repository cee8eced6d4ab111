package com.minezo.joelibutil.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 配合方法参数中包含{@link java.io.File}类型的形参使用
 * 可实现方法执行完毕后删除该file
 * <p>
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FileOperation {

    /**
     * 方法执行完毕后是否自动删除所携带的形参
     * @return
     */
    boolean isAutoDel() default true;
}
