package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from common.alibaba. Reserved for the /alibaba/** endpoints; nothing reads it yet.
 */
@Data
@ConfigurationProperties(prefix = "common.alibaba")
public class AlibabaProperties {
}
