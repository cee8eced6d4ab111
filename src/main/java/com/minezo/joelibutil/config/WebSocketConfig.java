/*
 * Registers a ServerEndpointExporter so classes annotated with @ServerEndpoint are exposed as
 * WebSocket endpoints by the embedded container.
 */
package com.minezo.joelibutil.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * @description : 配置websocket的服务端
 */
@Configuration
@EnableWebSocket // 开启websocket支持
public class WebSocketConfig {


    /**
     * 注入一个ServerEndpointExporter 用于识别 @ServerEndpoint
     *
     * @return ServerEndpointExporter
     */
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }
}
