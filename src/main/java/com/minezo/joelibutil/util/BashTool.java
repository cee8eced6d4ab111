/*
 * Declares one operation that runs a BashUtil.CFRExec, returns a String and may throw any
 * Exception.
 */
package com.minezo.joelibutil.util;

import com.minezo.joelibutil.util.orign.BashUtil;

public interface BashTool {

    String execCFR(BashUtil.CFRExec cfrExec) throws Exception;
}
