/*
 * Starts and stops the background daemons through two endpoints. Opening gives backgroundTasks its
 * period, then starts its daemon, the log warning daemon, the log saving consumer and provider,
 * and the SQL log consumer and provider, in that order. A static flag lets this happen once for
 * the life of the class. Closing calls only backgroundTasks.closeAllTask and leaves the flag set.
 */
package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.config.DaemonProperties;
import com.minezo.joelibutil.daemon.BackgroundTasks;
import com.minezo.joelibutil.daemon.LogSaveDaemon;
import com.minezo.joelibutil.daemon.LogWarnDaemon;
import com.minezo.joelibutil.daemon.SQLLogDaemon;
import com.minezo.joelibutil.pojo.AjaxResult;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description : 后台所有的守护线程
 */
@RestController
@RequestMapping("/daemon")
public class DaemonController {

    private final BackgroundTasks backgroundTasks;
    private final LogWarnDaemon logWarnDaemon;
    private final DaemonProperties daemonProperties;
    private final LogSaveDaemon logSaveDaemon;
    private final SQLLogDaemon sqlLogDaemon;

    public DaemonController(BackgroundTasks backgroundTasks, LogWarnDaemon logWarnDaemon,
                            DaemonProperties daemonProperties, LogSaveDaemon logSaveDaemon,
                            SQLLogDaemon sqlLogDaemon) {
        this.backgroundTasks = backgroundTasks;
        this.logWarnDaemon = logWarnDaemon;
        this.daemonProperties = daemonProperties;
        this.logSaveDaemon = logSaveDaemon;
        this.sqlLogDaemon = sqlLogDaemon;
    }

    /**
     * 只能点击一次开启
     */
    private static final AtomicBoolean isOpen = new AtomicBoolean(false);

    /**
     * 开启服务的后台任务
     * 只能开启一次, 无法重复开启(即使被关闭)
     *
     * @return 状态码
     */
    @GetMapping("/open")
    @PreAuthorize("hasAnyAuthority('**', 'GETstartBackgroundTask', 'GET*')")
    public AjaxResult startBackgroundTask(@RequestParam(required = false) Long daemonMillis) {
        // The flag is taken at once, so concurrent requests cannot both start the daemons.
        if (isOpen.compareAndSet(false, true)) {
            // 提前配置好守护任务的时间
            backgroundTasks.daemonProvider(daemonMillis != null ? daemonMillis : daemonProperties.getDaemonMills());
            // startDaemon runs after daemonProvider, which got the request's daemonMillis or, when
            // that parameter is absent, daemonMills from DaemonProperties.
            backgroundTasks.startDaemon();
            logWarnDaemon.startWarn();
            logWarnDaemon.allProvider();

            // Consumers are started before their providers, here and for the SQL log daemon below.
            logSaveDaemon.consumer();
            logSaveDaemon.provider();

            // 启动 SQL 日志任务
            sqlLogDaemon.consumer();
            sqlLogDaemon.eventForSaveSQLLog2ESProvider();

            return AjaxResult.markSuccess();
        }
        // Every later caller gets this, and the daemons keep the settings of the first call, so a
        // different daemonMillis has no effect.
        return AjaxResult.markError("不能重复启动");
    }

    /**
     * 关闭定时任务
     *
     * @return 状态码
     */
    @GetMapping("/close")
    @PreAuthorize("hasAnyAuthority('**', 'GETclose', 'GET*')")
    public AjaxResult stopBackgroundTask() {
        // Only backgroundTasks is told to close; isOpen stays true, and the log warn, log save and
        // SQL log daemons receive no call here.
        backgroundTasks.closeAllTask();
        return AjaxResult.markSuccess();
    }
}
