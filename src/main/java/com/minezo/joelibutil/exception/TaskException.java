/*
 * Unchecked exception meaning a task failed to process, wrapping the cause.
 */
package com.minezo.joelibutil.exception;

public class TaskException extends RuntimeException {
    public TaskException(Throwable e) {
        super("任务处理失败", e);
    }
}
