package com.minezo.joelibutil.service;

import com.minezo.joelibutil.pojo.TODO;

import java.util.List;

/**
 * userId selects whose to-do items are read or whose reminders are sent.
 */
public interface TODOService {

    /** 获取用户的SQL待办事项 */
    List<TODO<?>> getUserAllSQLTodo();

    /** 使用用户的SQL待办事项调用websocket */
    void finishTodoWithSQL(String userId,int used);

    /** 向GIT查询当前人的提交日期是否在当前日期前3天, 如是则调用websocket提醒 */
    void remindTaskAfter3Days(String userId);
}
