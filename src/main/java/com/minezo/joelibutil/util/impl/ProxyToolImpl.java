package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.util.ProxyTool;
import com.minezo.joelibutil.util.orign.ProxyUtil;

import org.springframework.stereotype.Component;

@Component("proxyTool")
public class ProxyToolImpl implements ProxyTool {
    /**
     * The proxy comes back typed as the class passed in. This method carries no aspect: an
     * advised call would expose this tool's own proxy instead of the caller's.
     */
    public <T> T getProxyObj(Class<T> clazz) {
        return ProxyUtil.getProxyObj(clazz);
    }
}
