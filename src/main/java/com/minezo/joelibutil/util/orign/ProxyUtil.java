package com.minezo.joelibutil.util.orign;

import org.springframework.aop.framework.AopContext;

/**
 * proxy util
 */
public class ProxyUtil {

    private ProxyUtil() {
    }

    /**
     * 获取代理对象
     *
     * @param clazz 接口类类型
     * @return {@link T}
     */
    public static <T> T getProxyObj(Class<T> clazz) {
        // clazz only fixes T and the cast is unchecked; Spring throws IllegalStateException unless
        // the proxy is exposed.
        return (T) AopContext.currentProxy();
    }

}
