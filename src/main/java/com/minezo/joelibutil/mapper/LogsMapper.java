/*
 * MyBatis mapper for Log entries that adds save, list, time-range and stack-trace statements on
 * top of BaseMapper.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.Log;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface LogsMapper extends BaseMapper<Log> {
    boolean saveLog(@Param("log") Log log);

    List<Log> searchAllLogs();

    List<Log> searchLogsByTime(@Param("startTime") Date startTime, @Param("endTime") Date endTime);

    String getStackTraceById(@Param("id") String id);
}
