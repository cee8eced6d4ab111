package com.minezo.joelibutil.anno.enable;

import com.minezo.joelibutil.aop.LogAop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * 开启日志记录的注解{@link com.minezo.joelibutil.anno.Logging}
 * <p>
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(LogAop.class)
public @interface EnableLogging {
}
