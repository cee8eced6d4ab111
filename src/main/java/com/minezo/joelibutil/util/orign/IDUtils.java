package com.minezo.joelibutil.util.orign;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.lang.generator.SnowflakeGenerator;
import cn.hutool.core.util.IdUtil;

import java.util.UUID;

/**
 * the id utils
 */
public class IDUtils {
    private static Long workerId;
    private static Long dataCenterId;
    private static Boolean isUsedSystemClock;

    /**
     * private constructor
     */
    private IDUtils() {
    }

    /**
     * 生成snowflake雪花基于静态类使用, 单台服务使用
     */
    private static final SnowflakeGenerator SNOWFLAKE_GENERATOR = new SnowflakeGenerator();

    /**
     * 多服务 snowflake 懒加载单例所用的锁
     */
    private static final Object LOCK = new Object();
    private static Snowflake snowflake = null;

    /**
     * 通过 snowflake 生成 id
     *
     * @return {@link String}
     */
    public static String getIdFromSnowFlakeBaseOnSingle() {
        // Single-process generator; IDs from two processes can collide.
        return String.valueOf(SNOWFLAKE_GENERATOR.next());
    }

    /**
     * snowflake生成ID, 多服务使用
     *
     * @return {@link String}
     */
    public static String getIdFromSnowFlakeBaseOnMulti() {
        // Worker, data center and clock settings are read only on the first call; the instance is
        // never rebuilt afterwards.
        if (snowflake == null) {
            synchronized (LOCK) {
                if (snowflake == null) {
                    // Unset ids fall back to ones taken from this machine (data center) and process
                    // (worker), so two services do not both use 0; the system clock stays off.
                    long machineDataCenterId = IdUtil.getDataCenterId(31L);
                    snowflake = new Snowflake(workerId == null ? IdUtil.getWorkerId(machineDataCenterId, 31L) : workerId,
                            dataCenterId == null ? machineDataCenterId : dataCenterId,
                            isUsedSystemClock != null && isUsedSystemClock);
                }
            }
        }
        return snowflake.nextIdStr();
    }

    /**
     * 获取随机key从uuid
     *
     * @return {@link String}
     */
    public static String getRandomKeyFromUUID() {
        // The first 6 hex characters of a UUID, so only 16^6 = 16,777,216 distinct values.
        return getIdFromUUID().substring(0, 6);
    }

    /**
     * 获取去掉横线的 uuid
     *
     * @return {@link String}
     */
    public static String getIdFromUUID() {
        // 32 lowercase hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
