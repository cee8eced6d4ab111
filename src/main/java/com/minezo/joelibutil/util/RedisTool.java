package com.minezo.joelibutil.util;

import com.minezo.joelibutil.exception.NoSuchMavenException;

import java.util.concurrent.TimeUnit;

/**
 * Both defaults throw NoSuchMavenException, so an implementation must override them to use Redis.
 */
public interface RedisTool {

    /**
     * 将key, value 写入到Redis中
     * 配置超时时间,从而可以完成锁机制
     * @param key 主键
     * @param value value
     * @param timeout 超时时间
     * @param tu {@link TimeUnit} 建议时/m/s
     * @return true正常运行 false写入失败
     */
    public default Boolean setnx(String key, String value, Long timeout, TimeUnit tu){
        // Never returns; the true/false contract applies only to overriding implementations.
        throw new NoSuchMavenException("Redis相关依赖");
    }

    /**  <a>SpringBoot.Data.Redis</a>
     * 将 key, value 写入到Redis中
     * @param key 主键
     * @param jsonStr value
     * @return true正常运行 false写入失败
     */
    public default Boolean setnx(String key, String jsonStr){
        throw new NoSuchMavenException("Redis相关依赖");
    }
}
