package com.minezo.joelibutil.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @description : SQL 慢查询的阈值
 */
@ConfigurationProperties("common.sql.slow")
@Data
public class SQLProperties {

    /**
     * 慢查询阈值
     */
    private long threshold;
}
