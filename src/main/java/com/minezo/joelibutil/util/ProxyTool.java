/*
 * Declares one generic factory that returns an object typed as the requested class T.
 */
package com.minezo.joelibutil.util;

public interface ProxyTool {

    <T> T getProxyObj(Class<T> clazz);
}
