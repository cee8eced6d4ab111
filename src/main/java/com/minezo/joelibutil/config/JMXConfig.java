/*
 * Supplies a default JMXClient bean; @ConditionalOnMissingBean skips it whenever the application
 * already defines its own JMXClient.
 */
package com.minezo.joelibutil.config;

import com.minezo.joelibutil.mbean.JMXClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JMXConfig {
	@Bean
	@ConditionalOnMissingBean
	public JMXClient jmxClient() {
		return new JMXClient();
	}
}
