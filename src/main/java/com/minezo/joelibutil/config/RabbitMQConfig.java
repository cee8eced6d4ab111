/*
 * Sets JSON as the RabbitMQ message format and attaches confirm and return callbacks to the shared
 * RabbitTemplate after construction. Both callbacks are also exposed as beans, and the ones set on
 * the template are those same instances.
 */
package com.minezo.joelibutil.config;

import javax.annotation.PostConstruct;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class RabbitMQConfig {

	private final RabbitTemplate rabbitTemplate;

	@Autowired
	@Lazy // 懒加载
	public RabbitMQConfig(RabbitTemplate rabbitTemplate) {
		this.rabbitTemplate = rabbitTemplate;
	}

	/**
	 * JSON消息转换器
	 */
	@Bean
	public MessageConverter messageConverter() {
		return new Jackson2JsonMessageConverter();
	}

	@PostConstruct
	public void initRabbitTemplate() {
		// Calling the @Bean methods inside this @Configuration class returns the container's
		// singletons; RabbitTemplate accepts only one confirm callback and throws if a second one
		// is set.
		rabbitTemplate.setConfirmCallback(confirmCallback());
		rabbitTemplate.setReturnCallback(returnCallback());
	}

	/**
	 * 确认消息是否到达交换机
	 */
	@Bean
	public RabbitTemplate.ConfirmCallback confirmCallback() {
		return (correlationData, ack, cause) -> {
		};
	}

	/**
	 * 消息路由不到队列，则消息会返回
	 */
	@Bean
	public RabbitTemplate.ReturnCallback returnCallback() {
		return (message, replyCode, replyText, exchange, routingKey) -> {
		};
	}

}
