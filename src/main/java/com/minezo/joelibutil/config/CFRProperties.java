/*
 * Binds properties under common.cfr into a bean registered under the name cfr, holding a file path
 * and a version string.
 */
package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("cfr")
@Data
@ConfigurationProperties(prefix = "common.cfr")
public class CFRProperties {

	/**
	 * 文件路径，cfr反编译器的完整路径
	 */
	private String cfrPath;

	private String cfrVersion;
}
