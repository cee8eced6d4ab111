/*
 * Binds common.email settings for sending mail: server host, sender login and authorization code,
 * and whether to use SSL, which defaults to true.
 */
package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "common.email")
public class EmailProperties {

	/**
	 * 邮件服务器
	 */
	private String hostName;

	/**
	 * 发邮件用户名
	 */
	private String emailSenderUserName;

	/**
	 * 发邮件授权码
	 */
	private String emailSenderAuth;

	/**
	 * 是否使用ssl连接
	 */
	private boolean useSSLConnection = true;

}
