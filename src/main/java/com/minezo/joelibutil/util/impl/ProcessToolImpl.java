/*
 * Spring bean that passes a ProcessUtil.Exec task and the caller's HttpSession to
 * ProcessUtil.execTask and returns its String result.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.ProcessTool;
import com.minezo.joelibutil.util.orign.process.ProcessUtil;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * The bean name is processToolImpl, not a short name like the other tools use, so lookups by name
 * must use it.
 */
@Component("processToolImpl")
public class ProcessToolImpl implements ProcessTool {
    /**
     * 执行一个需要能够实时获取执行进度的任务
     *
     * @param exec     exec
     * @param session  session
     * @return String
     */
    @Logging
    public String execTask(ProcessUtil.Exec exec, HttpSession session) {
        return ProcessUtil.execTask(exec,session);
    }
}
