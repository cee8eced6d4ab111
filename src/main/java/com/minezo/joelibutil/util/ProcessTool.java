/*
 * Declares running a ProcessUtil.Exec with an HttpSession at hand, returning a String result.
 */
package com.minezo.joelibutil.util;

import com.minezo.joelibutil.util.orign.process.ProcessUtil;

import javax.servlet.http.HttpSession;

public interface ProcessTool {

    String execTask(ProcessUtil.Exec exec, HttpSession session);
}
