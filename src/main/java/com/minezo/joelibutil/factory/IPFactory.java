/*
 * Returns the client IP that IPAop stored for the current thread, or an empty string when it is
 * null or empty.
 */
package com.minezo.joelibutil.factory;

import com.minezo.joelibutil.aop.IPAop;

import org.apache.commons.lang3.StringUtils;

public class IPFactory {
    private IPFactory() {
    }

    /**
     * Builds a new instance on every call; the class holds no state of its own.
     */
    public static IPFactory getInstance() {
        return new IPFactory();
    }

    public String getIpAddr() {
        String ipAddr = IPAop.THREAD_LOCAL_IP.get();
        if (StringUtils.isEmpty(ipAddr)) {
            return "";
        }
        return ipAddr;
    }
}
