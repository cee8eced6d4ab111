/*
 * MyBatis mapper for LogMonitor records, adding add, update, delete and list statements beside
 * BaseMapper's CRUD.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.LogMonitor;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface LogMonitorMapper extends BaseMapper<LogMonitor> {
    boolean addClassMethodMonitor(LogMonitor logMonitor);

    boolean updateClassMethodMonitor(LogMonitor logMonitor);

    boolean delClassMethodMonitor(@Param("monitorId") String monitorId);

    List<LogMonitor> getClassMethodMonitor();
}
