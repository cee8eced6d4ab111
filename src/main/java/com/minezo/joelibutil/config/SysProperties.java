package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from common.sys. protocol/host/port address this service in mailed links and QR codes;
 * the web* values address the front end, used as the link in warning mails.
 */
@Data
@ConfigurationProperties(prefix = "common.sys")
public class SysProperties {

	private String protocol = "http";

	private String host = "127.0.0.1";

	private String port = "8080";

	private String webProtocol = "http";

	private String webHost = "127.0.0.1";

	private String webPort = "80";
}
