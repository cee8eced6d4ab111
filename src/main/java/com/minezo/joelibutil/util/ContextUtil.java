/*
 * Holds the Spring ApplicationContext in a static field so that objects Spring does not create can
 * still look up beans by name and type.
 */
package com.minezo.joelibutil.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 在非 Spring 管理的对象(如 websocket 端点)中获取 bean
 */
@Component
public class ContextUtil implements ApplicationContextAware {
    /**
     * Set once Spring initialises this bean; getBean called before then fails with
     * NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ContextUtil.context = applicationContext;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<?> clazz, String name) {
        // The result is cast unchecked to T, so a mismatch with the caller's variable type shows
        // up as ClassCastException at the call site.
        return (T) context.getBean(name, clazz);
    }
}
