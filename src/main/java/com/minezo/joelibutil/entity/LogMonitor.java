/*
 * One monitored class and method pair, stored as a row of t_log_monitor.
 */
package com.minezo.joelibutil.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 日志监控-类方法 t_log_monitor
 */
@Data
@Accessors(chain = true)
public class LogMonitor {
    private String id;

    private String className;

    private String methodName;
}
