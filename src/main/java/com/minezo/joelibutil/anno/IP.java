package com.minezo.joelibutil.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * 方法参数中含有HttpServletRequest属性的情况下获取访问来源IP地址
 * 解决多层代理后常见的IP不能正常获取的问题
 * 将获取的IP放在线程本地变量里面方便后续对IP进行后续操作
 * <p>
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface IP {
    /**
     * 添加在形参中的HttpServletRequest对象的形参名,默认httpServletRequest
     * @return
     */
    String value() default "httpServletRequest";
}
