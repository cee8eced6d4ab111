/*
 * Returns the Process object stored in the caller's HTTP session under "task-process:" followed by
 * the task id. Nothing in this class writes that attribute.
 */
package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.util.orign.process.Process;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task")
public class TaskProcessController {
    @GetMapping("/process/{taskId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetTask', 'GET*')")
    public Object getTask(@PathVariable String taskId, HttpSession session) {
        // Only the requesting session is searched. With no such attribute, the null cast succeeds
        // and the response is a success carrying null. An attribute of another type throws
        // ClassCastException.
        Process process = (Process) session.getAttribute("task-process:" + taskId);
        return AjaxResult.markSuccess(process);
    }
}
