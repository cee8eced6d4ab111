package com.minezo.joelibutil.daemon;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 日志定期保存到ES的配置
 */
@Data
@ConfigurationProperties("common.log-save")
public class LogSaveProperties {
    /**
     * 间隔 单位见timeUnit
     */
    private long saveTime = 1;

    /**
     * 时间单位 默认 天
     */
    private TimeUnit timeUnit = TimeUnit.DAYS;

    /**
     * 保存的日志开始时间, 为null时不限
     */
    private Date startTime;

    /**
     * 保存的日志结束时间, 为null时不限
     */
    private Date endTime;
}
