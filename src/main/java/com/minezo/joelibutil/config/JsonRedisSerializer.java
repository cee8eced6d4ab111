package com.minezo.joelibutil.config;

import com.alibaba.fastjson2.JSON;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * fastjson2 serializer for redis values. Read back as Object, an object comes back as a
 * JSONObject and a string as a plain String.
 */
public class JsonRedisSerializer<T> implements RedisSerializer<T> {

	private final Class<T> clazz;

	public JsonRedisSerializer(Class<T> clazz) {
		this.clazz = clazz;
	}

	@Override
	public byte[] serialize(T t) throws SerializationException {
		if (t == null) {
			return new byte[0];
		}
		return JSON.toJSONBytes(t);
	}

	@Override
	public T deserialize(byte[] bytes) throws SerializationException {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return JSON.parseObject(bytes, clazz);
	}
}
