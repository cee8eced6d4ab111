/*
 * Serves a demo endpoint that builds one single-argument row for each number from 1 to count. It
 * hands the rows to ProcessTool together with this instance and the method name slowSquare, so the
 * tool can run the task tied to the caller's HTTP session. Each row costs 400 ms and yields its
 * square as text.
 */
package com.minezo.joelibutil.support;

import com.minezo.joelibutil.util.ProcessTool;
import com.minezo.joelibutil.util.orign.process.ProcessUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * An importing app's handler that runs a task through ProcessTool in the caller's session.
 */
@RestController
public class ProcessTaskController {
    private final ProcessTool processTool;

    public ProcessTaskController(ProcessTool processTool) {
        this.processTool = processTool;
    }

    /**
     * Reached through the method name given to Exec, not called directly; args is one data row,
     * whose first element must be an Integer.
     */
    public String slowSquare(List<?> args) throws InterruptedException {
        int i = (Integer) args.get(0);
        Thread.sleep(400L);
        return String.valueOf(i * i);
    }

    @GetMapping("/demo/process/{count}")
    public String start(@PathVariable int count, HttpSession session) {
        List<List<?>> data = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            data.add(List.of(i));
        }
        // The class, method name and target object let the tool call slowSquare on this instance,
        // so renaming slowSquare breaks the task.
        return processTool.execTask(new ProcessUtil.Exec().setClazz(ProcessTaskController.class).setMethod("slowSquare")
                .setTargetObject(this).setData(data), session);
    }
}
