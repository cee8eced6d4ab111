/*
 * Service contract over MyBatis-Plus IService for class-method log monitor rules, with list, add,
 * update and delete-by-id operations that report success as a boolean.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.LogMonitor;

import java.util.List;

/**
* @description 针对表【t_log_monitor(日志监控-类方法规)】的数据库操作Service
*/
public interface LogMonitorService extends IService<LogMonitor> {

    List<LogMonitor> getClassMethodMonitor();

    boolean delClassMethodMonitor(String monitorId);

    boolean updateClassMethodMonitor(LogMonitor logMonitor);

    boolean addClassMethodMonitor(LogMonitor logMonitor);
}
