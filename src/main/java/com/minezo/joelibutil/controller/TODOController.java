package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.pojo.TODO;
import com.minezo.joelibutil.service.TODOService;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/todo")
public class TODOController {
    private final TODOService todoService;

    public TODOController(TODOService todoService) {
        this.todoService = todoService;
    }

    @GetMapping("/get/all/sql")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetUserAllSQLTodo', 'GET*')")
    public AjaxResult getUserAllSQLTodo() {
        List<TODO<?>> todos = todoService.getUserAllSQLTodo();
        return AjaxResult.markSuccess(todos);
    }

    /**
     * Both path segments are required. Status binds to int, so a non-numeric segment fails
     * conversion before the handler runs.
     */
    @GetMapping("/finish/sql/{todoId}/{status}")
    @PreAuthorize("hasAnyAuthority('**', 'GETupdateTodoWithSQL', 'GET*')")
    public AjaxResult updateTodoWithSQL(@PathVariable String todoId, @PathVariable int status) {
        todoService.finishTodoWithSQL(todoId, status);
        // The service call's outcome is not checked, so success is reported whenever it returns
        // without throwing.
        return AjaxResult.markSuccess();
    }

    @GetMapping("/remind/task/{taskId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETremindTaskAfter3Days', 'GET*')")
    public AjaxResult remindTaskAfter3Days(@PathVariable String taskId) {
        // As with finishing, the result is success unless the service throws.
        todoService.remindTaskAfter3Days(taskId);
        return AjaxResult.markSuccess();
    }
}
