package com.minezo.joelibutil.anno.enable;

import com.minezo.joelibutil.aop.FileAOP;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * 开启{@link com.minezo.joelibutil.anno.FileOperation}注解处理的切面
 * <p>
 */
@Import(FileAOP.class)
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableFileOperation {
}
