/*
 * Exposes BashUtil's CFR execution as a Spring service bean. It passes the CFRExec request
 * straight through and returns the String result.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.BashTool;
import com.minezo.joelibutil.util.orign.BashUtil;

import org.springframework.stereotype.Service;

@Service
public class BashToolImpl implements BashTool {
    /**
     * Any exception from BashUtil.execCFR reaches the caller unchanged. In this document, this is
     * the only method whose annotation sets durable = true.
     */
    @Logging(durable = true)
    public String execCFR(BashUtil.CFRExec cfrExec) throws Exception {
        return BashUtil.execCFR(cfrExec);
    }
}
