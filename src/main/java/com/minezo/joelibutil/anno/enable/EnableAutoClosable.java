package com.minezo.joelibutil.anno.enable;

import com.minezo.joelibutil.aop.CloseableAOP;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * 开启
 * {@link com.minezo.joelibutil.anno.StartClosable}
 * {@link com.minezo.joelibutil.anno.AutoClosable}
 * 注解处理的切面
 * <p>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(CloseableAOP.class)
public @interface EnableAutoClosable {
}
