/*
 * Binds common.daemon settings; the scan interval is in milliseconds and defaults to 1000.
 */
package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "common.daemon")
public class DaemonProperties {

	/**
	 * 	扫描间隔（毫秒）
	 */
	private long daemonMills = 1000;
}
