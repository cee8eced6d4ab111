package com.minezo.joelibutil.daemon;

import com.minezo.joelibutil.enums.WARN_LEVEL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 日志预警阀值配置
 *
 */
@Data
@ConfigurationProperties("common.log")
@Component
public class LogWarnDaemonProperties {
    /**
     * 间隔 单位见timeUnit
     */
    private long interval=60;

    /**
     * 时间 默认 秒
     */
    private TimeUnit timeUnit=TimeUnit.SECONDS;
    /**
     * 启动监控时间 默认为null
     */
    private Date startWarnTime=null;
    /**
     * 关闭监控时间 默认为null
     */
    private Date closeWarnTime=null;


    /**
     * info阀值 0-Long.MAX_VALUE 级别0
     */
    private long infoThresholdPerTimeLevel0 = 0;
    /**
     * info阀值 0-Long.MAX_VALUE 级别1
     */
    private long infoThresholdPerTimeLevel1 = Long.MAX_VALUE;
    /**
     * info阀值 0-Long.MAX_VALUE 级别2
     */
    private long infoThresholdPerTimeLevel2 = Long.MAX_VALUE;
    /**
     * info阀值 0-Long.MAX_VALUE 级别3
     */
    private long infoThresholdPerTimeLevel3 = Long.MAX_VALUE;
    /**
     * info阀值 0-Long.MAX_VALUE 级别4
     */
    private long infoThresholdPerTimeLevel4 = Long.MAX_VALUE;

    /**
     * warn阀值 0-Long.MAX_VALUE 级别0
     */
    private long warnThresholdPerTimeLevel0 = 0;
    /**
     * warn阀值 0-Long.MAX_VALUE 级别1
     */
    private long warnThresholdPerTimeLevel1 = Long.MAX_VALUE;

    /**
     * warn阀值 0-Long.MAX_VALUE 级别2
     */
    private long warnThresholdPerTimeLevel2 = Long.MAX_VALUE;

    /**
     * warn阀值 0-Long.MAX_VALUE 级别3
     */
    private long warnThresholdPerTimeLevel3 = Long.MAX_VALUE;

    /**
     * warn阀值 0-Long.MAX_VALUE 级别4
     */
    private long warnThresholdPerTimeLevel4 = Long.MAX_VALUE;

    /**
     * error阀值 0-Long.MAX_VALUE 级别0
     */
    private long errorThresholdPerTimeLevel0 = 0;
    /**
     * error阀值 0-Long.MAX_VALUE 级别1
     */
    private long errorThresholdPerTimeLevel1 = Long.MAX_VALUE;

    /**
     * error阀值 0-Long.MAX_VALUE 级别2
     */
    private long errorThresholdPerTimeLevel2 = Long.MAX_VALUE;

    /**
     * error阀值 0-Long.MAX_VALUE 级别3
     */
    private long errorThresholdPerTimeLevel3 = Long.MAX_VALUE;

    /**
     * error阀值 0-Long.MAX_VALUE 级别4
     */
    private long errorThresholdPerTimeLevel4 = Long.MAX_VALUE;
    /**
     * debug阀值 0-Long.MAX_VALUE 级别0
     */
    private long debugThresholdPerTimeLevel0 = 0;
    /**
     * debug阀值 0-Long.MAX_VALUE 级别1
     */
    private long debugThresholdPerTimeLevel1 = Long.MAX_VALUE;

    /**
     * debug阀值 0-Long.MAX_VALUE 级别2
     */
    private long debugThresholdPerTimeLevel2 = Long.MAX_VALUE;

    /**
     * debug阀值 0-Long.MAX_VALUE 级别3
     */
    private long debugThresholdPerTimeLevel3 = Long.MAX_VALUE;

    /**
     * debug阀值 0-Long.MAX_VALUE 级别4
     */
    private long debugThresholdPerTimeLevel4 = Long.MAX_VALUE;
    /**
     * trace阀值 0-Long.MAX_VALUE 级别0
     */
    private long traceThresholdPerTimeLevel0 = 0;
    /**
     * trace阀值 0-Long.MAX_VALUE 级别1
     */
    private long traceThresholdPerTimeLevel1 = Long.MAX_VALUE;

    /**
     * trace阀值 0-Long.MAX_VALUE 级别2
     */
    private long traceThresholdPerTimeLevel2 = Long.MAX_VALUE;

    /**
     * trace阀值 0-Long.MAX_VALUE 级别3
     */
    private long traceThresholdPerTimeLevel3 = Long.MAX_VALUE;

    /**
     * trace阀值 0-Long.MAX_VALUE 级别4
     */
    private long traceThresholdPerTimeLevel4 = Long.MAX_VALUE;

    /**
     * 重要资源集合
     */
    private List<String> importantResources = new ArrayList<>();
    /**
     * Level paired with importantResources, bound from common.log.rs-warn-level. If that key is
     * unset it stays VERY_SERIOUS, even while the list is empty. Spring binds the value by enum
     * constant name, and a name that matches no WARN_LEVEL constant fails binding at startup.
     */
    private WARN_LEVEL rsWarnLevel = WARN_LEVEL.VERY_SERIOUS;


    /**
     * 重要ip集合
     */
    private List<String> importantIPS = new ArrayList<>();
    /**
     * Level paired with importantIPS, bound from common.log.ip-warn-level. It defaults to
     * VERY_SERIOUS, the same as the other three levels, so leaving every key unset gives all four
     * lists one level.
     */
    private WARN_LEVEL ipWarnLevel = WARN_LEVEL.VERY_SERIOUS;


    /**
     * 重要UIDS集合
     */
    private List<String> importantUIDS = new ArrayList<>();
    /**
     * Level paired with importantUIDS, bound from common.log.uid-warn-level. It defaults to
     * VERY_SERIOUS.
     */
    private WARN_LEVEL uidWarnLevel = WARN_LEVEL.VERY_SERIOUS;


    /**
     * 重要正则特殊字符集合
     */
    private List<String> importantRegexChars = new ArrayList<>();
    /**
     * Level paired with importantRegexChars, bound from common.log.char-warn-level. It defaults to
     * VERY_SERIOUS.
     */
    private WARN_LEVEL charWarnLevel = WARN_LEVEL.VERY_SERIOUS;



}
