/*
 * Replaces the default redisTemplate bean with one that stores keys and hash keys as plain strings
 * and values and hash values through JsonRedisSerializer. The same serializer instance is shared
 * by values and hash values.
 */
package com.minezo.joelibutil.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisConfig {

	@Bean
	public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
		RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
		initRedisTemplate(redisConnectionFactory, redisTemplate);

		return redisTemplate;
	}

	/**
	 * 初始化redis模板体
	 *
	 */
	private void initRedisTemplate(RedisConnectionFactory redisConnectionFactory, RedisTemplate<?, ?> redisTemplate) {
		// 设置连接工厂
		redisTemplate.setConnectionFactory(redisConnectionFactory);

		// Built with Object.class, so this one instance handles values of any type.
		JsonRedisSerializer<Object> serializer = new JsonRedisSerializer<>(Object.class);

		// 设置key 序列化器
		redisTemplate.setKeySerializer(new StringRedisSerializer());
		// 设置Value 序列化器
		redisTemplate.setValueSerializer(serializer);

		// 设置hashKey 序列化器
		redisTemplate.setHashKeySerializer(new StringRedisSerializer());

		// 设置hashValue 序列化器
		redisTemplate.setHashValueSerializer(serializer);

		// Finalizes the template after the serializers are set; any serializer left unset falls
		// back to the template default.
		redisTemplate.afterPropertiesSet();
	}
}
