/*
 * Holds aggregated statistics for one SQL statement; Lombok's @Data generates accessors, equals,
 * hashCode and toString, and chained setters return this so calls can be strung together.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 填充慢SQL VO
 */
@Data
@Accessors(chain = true)
public class SlowSQLVO {

    /**
     * SQL id
     */
    private String id;

    /**
     * SQL 类型
     */
    private String sqlType;


    /**
     * SQL查询语句
     */
    private String sql;

    /**
     * SQL执行平均时长
     */
    private double avgExecTime;

    /**
     * SQL执行次数
     */
    private long occurSize;

    /**
     * SQL执行最大时长
     */
    private double maxExecTime;

    /**
     * Paired with maxExecTime; stays null until set.
     */
    private String maxTimeSql;

    /**
     * SQL执行最小时长
     */
    private double minExecTIme;

    /**
     * Paired with minExecTIme; stays null until set.
     */
    private String minTimeSql;
}
