/*
 * Binds common.security keys: this system's private key and the public key supplied by the web
 * front end.
 */
package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@ConfigurationProperties(prefix = "common.security")
@Component
public class EncryptProperties {

	/**
	 * 系统私钥
	 */
	private String systemPrivateKey;

	/**
	 * 前端的公钥
	 */
	private String webPublicKey;
}
