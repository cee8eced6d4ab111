/*
 * Demo bean whose methods carry the library's annotations so LibraryTest can watch the aspects
 * act: paging, persisted logging, client IP capture, repeat-call refusal, file deletion and stream
 * closing. The bodies stay trivial, so each effect the tests observe comes from an aspect. self
 * answers the bean that ProxyTool finds for DemoService.
 */
package com.minezo.demo;

import com.minezo.joelibutil.anno.AutoClosable;
import com.minezo.joelibutil.anno.FileOperation;
import com.minezo.joelibutil.anno.IP;
import com.minezo.joelibutil.anno.Idempotence;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.anno.Page;
import com.minezo.joelibutil.anno.StartClosable;
import com.minezo.joelibutil.enums.IDEMPOTENCE_OPERATION_TYPE;
import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.factory.IPFactory;
import com.minezo.joelibutil.util.ProxyTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * The importing app's own bean, annotated with the library's aspects.
 */
@Service
public class DemoService {
    private final DemoRoleMapper demoRoleMapper;

    private final ProxyTool proxyTool;

    public DemoService(DemoRoleMapper demoRoleMapper, ProxyTool proxyTool) {
        this.demoRoleMapper = demoRoleMapper;
        this.proxyTool = proxyTool;
    }

    /**
     * Logged at WARN and persisted; LibraryTest finds this call's t_logs row with level WARN.
     */
    @Logging(value = LOG_LEVEL.WARN, durable = true, mark = true)
    @Page
    public Object roles(int pageNum, int pageSize) {
        return demoRoleMapper.all();
    }

    /**
     * There are no paging parameters, so page 1 of 10 rows applies.
     */
    @Page
    public Object allRoles() {
        return demoRoleMapper.all();
    }

    @IP
    @Logging(durable = true)
    public String clientIp(HttpServletRequest httpServletRequest) {
        // The request is not read here; IPFactory answers the address captured for this call,
        // which the tests show follows the request's headers.
        return IPFactory.getInstance().getIpAddr();
    }

    @Idempotence(time = 3, timeUnit = TimeUnit.SECONDS)
    public String pay(String userId) {
        return "paid " + userId;
    }

    @Idempotence(operationType = IDEMPOTENCE_OPERATION_TYPE.MYSQL)
    public String payByMySQL(String userId) {
        return "paid " + userId;
    }

    @FileOperation
    public long size(File file) {
        return file.length();
    }

    @StartClosable
    public int firstByte(@AutoClosable InputStream in) throws IOException {
        int read = in.read();
        if (read == 'x') {
            throw new IOException("x is not allowed");
        }
        return read;
    }

    public DemoService self() {
        return proxyTool.getProxyObj(DemoService.class);
    }
}
