/*
 * MyBatis mapper for SqlLog records. getTodaySQL takes the day as a String, so its format must
 * match what the statement compares against.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.entity.SqlLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SqlLogMapper extends BaseMapper<SqlLog> {
    void saveLog(@Param("sqlLog") SqlLog sqlLog);

    List<SqlLog> getTodaySQL(@Param("today") String today);
}
