/*
 * Base for Runnable tasks that carry a name for background task logs; setName returns this, so it
 * chains.
 */
package com.minezo.joelibutil.util.orign.async;

/**
 * 带名称的任务, 名称用于记录后台任务日志
 */
public abstract class Task implements Runnable {
    private String name;

    public String getName() {
        return name;
    }

    public Task setName(String name) {
        this.name = name;
        return this;
    }
}
