/*
 * Exposes administration endpoints under /system: reading JVM runtime attributes through
 * JMXClient, downloading a heap dump either raw or passed through ZIPUtil with a caller-supplied
 * password, and adding, updating, deleting and listing class-method log monitors through
 * LogMonitorService. Every handler is gated by a Spring Security authority check. Apart from the
 * two downloads, each handler wraps its result in AjaxResult.
 */
package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.entity.LogMonitor;
import com.minezo.joelibutil.mbean.JMXClient;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.service.LogMonitorService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.HttpUtils;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.ZIPUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * <p>系统控制层</p>
 */
@RestController
@RequestMapping("/system")
public class SystemController {

    /**
     * Both collaborators are injected through the constructor and never reassigned, so every
     * request shares the same two instances.
     */
    private final JMXClient jmxClient;
    private final LogMonitorService logMonitorService;

    public SystemController(JMXClient jmxClient, LogMonitorService logMonitorService) {
        this.jmxClient = jmxClient;
        this.logMonitorService = logMonitorService;
    }

    /**
     * A caller passes if it holds any one listed authority: the catch-all '**', the verb joined to
     * the method name, or the verb wildcard such as 'GET*'. Every endpoint in this class follows
     * this three-way pattern.
     */
    @GetMapping("/jvm/runtime")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetJvmRuntimeMessage', 'GET*')")
    public AjaxResult getJvmRuntimeMessage() {
        // JMXClient.RUN_TIME selects the attribute set that getAttributes reads, and the returned
        // list goes into the success payload as is.
        List<String> runtimes = jmxClient.getAttributes(JMXClient.RUN_TIME);
        return AjaxResult.markSuccess(runtimes);
    }


    @GetMapping("/file/heapDump")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetHeapDump', 'GET*')")
    public ResponseEntity<StreamingResponseBody> getHeapDump() {
        File heapDumpFile = jmxClient.getHeapDumpFile();
        // The download name is DateUtil.now with pattern yyyy-MM-dd followed by .hprof, so two
        // dumps fetched on the same day get the same name.
        return HttpUtils.fstRespFileStream(heapDumpFile, DateUtil.now("yyyy-MM-dd") + ".hprof");
    }

    /**
     * This is the POST variant of the same path. The JSON body is read as a string map, and only
     * its "password" entry is used.
     */
    @PostMapping("/file/heapDump")
    @PreAuthorize("hasAnyAuthority('**', 'POSTgetHeapDumpWithPassword', 'POST*')")
    public ResponseEntity<StreamingResponseBody> getHeapDumpWithPassword(@RequestBody Map<String, String> map) throws IOException {
        String password = map.get("password");
        // The dump file and the password go to ZIPUtil.fastZipFile, and the file it returns, not
        // the raw dump, is streamed under a .zip name. An IOException from this step propagates
        // out of the handler.
        File file = ZIPUtil.fastZipFile(jmxClient.getHeapDumpFile(), password);
        return HttpUtils.fstRespFileStream(file, DateUtil.now("yyyy-MM-dd") + ".zip");
    }

    @PostMapping("/add/classMethodMonitor")
    @PreAuthorize("hasAnyAuthority('**', 'POSTaddClassMethodMonitor', 'POST*')")
    public AjaxResult addClassMethodMonitor(@RequestBody LogMonitor logMonitor) {
        // Class and method name must both be non-null and non-empty, since StringUtils.isEmpty
        // covers both cases. Otherwise the request ends with a "missing information" error and the
        // service is never called.
        if (
                StringUtils.isEmpty(logMonitor.getClassName()) ||
                        StringUtils.isEmpty(logMonitor.getMethodName())
        ) {
            return AjaxResult.markError("缺失信息");
        }
        // A fresh IDUtils id is set before saving and replaces any id the client sent, so the
        // echoed monitor carries the assigned id.
        logMonitor.setId(IDUtils.getIdFromSnowFlakeBaseOnMulti());
        boolean isAdded = logMonitorService.addClassMethodMonitor(logMonitor);
        // If the service returns false, the result is a generic error with no message.
        return isAdded ? AjaxResult.markSuccess(logMonitor) : AjaxResult.markError();
    }

    @PostMapping("/update/classMethodMonitor")
    @PreAuthorize("hasAnyAuthority('**', 'POSTupdateClassMethodMonitor', 'POST*')")
    public AjaxResult updateClassMethodMonitor(@RequestBody LogMonitor logMonitor) {
        // This is the same presence check as in add, but no id is generated here, so the client's
        // id reaches the service unchanged.
        if (
                StringUtils.isEmpty(logMonitor.getClassName()) ||
                        StringUtils.isEmpty(logMonitor.getMethodName())
        ) {
            return AjaxResult.markError("缺失信息");
        }
        boolean isUpdated = logMonitorService.updateClassMethodMonitor(logMonitor);
        return isUpdated ? AjaxResult.markSuccess(logMonitor) : AjaxResult.markError();
    }

    /**
     * Deletion is a GET with the id in the path, so it is gated by GET authorities, including the
     * 'GET*' wildcard.
     */
    @GetMapping("/del/classMethodMonitor/{monitorId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETdelClassMethodMonitor', 'GET*')")
    public AjaxResult delClassMethodMonitor(@PathVariable String monitorId) {
        boolean isDeleted = logMonitorService.delClassMethodMonitor(monitorId);
        return isDeleted ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    @GetMapping("/get/classMethodMonitor")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetClassMethodMonitor', 'GET*')")
    public AjaxResult getClassMethodMonitor() {
        // The handler does no filtering and returns whatever list the service gives back.
        List<LogMonitor> monitors = logMonitorService.getClassMethodMonitor();
        return AjaxResult.markSuccess(monitors);
    }
}
