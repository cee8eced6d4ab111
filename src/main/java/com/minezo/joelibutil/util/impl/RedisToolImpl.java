package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.RedisTool;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 使用@ConditionalOnClass注解
 * 如果没有这两个类，我们可以不注入
 * </p>
 */
@Service("redisTool")
@ConditionalOnClass({StringRedisTemplate.class, RedisTemplate.class})
@ConditionalOnProperty(prefix = "spring.redis", name = "host")
public class RedisToolImpl implements RedisTool {
    // The bean exists only when both template classes are on the classpath and spring.redis.host
    // is set, so code must cope with RedisTool being absent.
    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 仅在key不存在时写入value，并设置过期时间
     *
     * @param key      key
     * @param value    value
     * @param time     time
     * @param timeUnit timeUnit
     * @return Boolean
     */
    @Logging
    public Boolean setnx(String key, String value, Long time, TimeUnit timeUnit) {
        // time is unboxed, so a null time throws NullPointerException; the Boolean result can be
        // null inside a pipeline or transaction.
        return redisTemplate.opsForValue().setIfAbsent(key, value, time, timeUnit);
    }

    /**
     * @param key   key
     * @param value value
     * @return Boolean
     * @see RedisToolImpl#setnx(String, String, Long, TimeUnit)
     */
    @Logging
    public Boolean setnx(String key, String value) {
        // Sets no expiry, so the key stays until something deletes it.
        return redisTemplate.opsForValue().setIfAbsent(key, value);
    }
}
