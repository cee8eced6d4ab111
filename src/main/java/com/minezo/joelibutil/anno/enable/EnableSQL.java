package com.minezo.joelibutil.anno.enable;

import com.minezo.joelibutil.filter.intercept.SQLInterceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * 开启{@link com.minezo.joelibutil.filter.intercept.SQLInterceptor}拦截器
 * <p>
 */
@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(SQLInterceptor.class)
public @interface EnableSQL {
}
