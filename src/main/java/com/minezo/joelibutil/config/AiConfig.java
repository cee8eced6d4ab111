/*
 * Binds properties under common.ai into a Spring bean; Lombok @Data generates the getters and
 * setters that Spring's property binding calls.
 */
package com.minezo.joelibutil.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "common.ai")
public class AiConfig {

    /**
     * apikey
     */
    private String apiKey;

    /**
     * securityKey
     */
    private String securityKey;
}
