/*
 * Implements the class-method log monitor service by passing each call straight to
 * LogMonitorMapper, with no checks or changes of its own. The mapper is injected through the
 * constructor. The inherited MyBatis-Plus ServiceImpl methods stay available alongside these four
 * operations.
 */
package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.entity.LogMonitor;
import com.minezo.joelibutil.mapper.LogMonitorMapper;
import com.minezo.joelibutil.service.LogMonitorService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogMonitorServiceImpl extends ServiceImpl<LogMonitorMapper, LogMonitor>
implements LogMonitorService {

    private final LogMonitorMapper logMonitorMapper;

    public LogMonitorServiceImpl(LogMonitorMapper logMonitorMapper) {
        this.logMonitorMapper = logMonitorMapper;
    }


    @Override
    public List<LogMonitor> getClassMethodMonitor() {
        return logMonitorMapper.getClassMethodMonitor();
    }

    @Override
    public boolean delClassMethodMonitor(String monitorId) {
        // The boolean is whatever the mapper returns; this class does not turn an unknown id into
        // an error.
        return logMonitorMapper.delClassMethodMonitor(monitorId);
    }

    @Override
    public boolean updateClassMethodMonitor(LogMonitor logMonitor) {
        return logMonitorMapper.updateClassMethodMonitor(logMonitor);
    }

    @Override
    public boolean addClassMethodMonitor(LogMonitor logMonitor) {
        return logMonitorMapper.addClassMethodMonitor(logMonitor);
    }
}
