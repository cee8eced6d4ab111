/*
 * Exposes /warn endpoints that read and change the log-warning daemon's settings and switch
 * individual scan tasks on or off. The settings are the LogWarnDaemonProperties bean injected at
 * construction, so reads and updates act on that one shared instance. The start and close
 * endpoints flip the flag returned by getOpen() on a WARN_FUNCTION constant, and because that flag
 * lives on the enum, anyone reading that constant sees the change. Every endpoint requires '**',
 * its method-specific authority or the HTTP-method wildcard.
 */
package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.daemon.LogWarnDaemonProperties;
import com.minezo.joelibutil.enums.WARN_FUNCTION;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.util.orign.BeanUtil;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/warn")
public class WarnController {

    /**
     * The shared settings instance that both the update and read endpoints use; a posted body is a
     * separate object.
     */
    private final LogWarnDaemonProperties logWarnDaemonProperties;

    public WarnController(LogWarnDaemonProperties logWarnDaemonProperties) {
        this.logWarnDaemonProperties = logWarnDaemonProperties;
    }

    @PostMapping("/update/config/properties")
    @PreAuthorize("hasAnyAuthority('**', 'POSTupdateWarnProperties', 'POST*')")
    public AjaxResult updateWarnProperties(@RequestBody LogWarnDaemonProperties logWarnDaemonProperties)
                                    throws IllegalAccessException {

        // The parameter shadows the field, so this. picks the injected bean; both objects go to
        // BeanUtil.copyIfDiff, whose reflection failures surface as IllegalAccessException.
        BeanUtil.copyIfDiff(logWarnDaemonProperties, this.logWarnDaemonProperties);

        return AjaxResult.markSuccess();
    }

    @GetMapping("/get/config/properties")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetProperties', 'GET*')")
    public AjaxResult getProperties() {

        // Returns the live bean itself, so the reply reflects any change already applied to it.
        return AjaxResult.markSuccess(logWarnDaemonProperties);
    }

    @GetMapping("/start/event/{param}/scan")
    @PreAuthorize("hasAnyAuthority('**', 'GETstartEventTaskForScanLog', 'GET*')")
    public AjaxResult startEventTaskForScanLog(@PathVariable String param) {

        // param is matched case-insensitively against nine names, each tied to one WARN_FUNCTION
        // constant; for example, /warn/start/event/ERROR/scan sets ERROR_THRESHOLD's flag to true.
        // Any other name returns an error and changes nothing.
        if (param.equalsIgnoreCase("info")) {
            WARN_FUNCTION.INFO_THRESHOLD.getOpen().set(true);
        } else if (param.equalsIgnoreCase("error")) {
            WARN_FUNCTION.ERROR_THRESHOLD.getOpen().set(true);
        } else if (param.equalsIgnoreCase("debug")) {
            WARN_FUNCTION.DEBUG_THRESHOLD.getOpen().set(true);
        } else if (param.equalsIgnoreCase("trace")) {
            WARN_FUNCTION.TRACE_THRESHOLD.getOpen().set(true);
        } else if (param.equalsIgnoreCase("warn")) {
            WARN_FUNCTION.WARN_THRESHOLD.getOpen().set(true);
        } else if (param.equalsIgnoreCase("resource")) {
            WARN_FUNCTION.IMPORTANT_RESOURCES.getOpen().set(true);
        } else if (param.equalsIgnoreCase("ips")) {
            WARN_FUNCTION.IMPORTANT_IPS.getOpen().set(true);
        } else if (param.equalsIgnoreCase("uid")) {
            WARN_FUNCTION.IMPORTANT_UID.getOpen().set(true);
        } else if (param.equalsIgnoreCase("chars")) {
            WARN_FUNCTION.IMPORTANT_CHARS.getOpen().set(true);
        } else {
            return AjaxResult.markError("参数错误");
        }

        return AjaxResult.markSuccess();
    }

    @GetMapping("/close/event/{param}/scan")
    @PreAuthorize("hasAnyAuthority('**', 'GETcloseEventTaskForScanLog', 'GET*')")
    public AjaxResult closeEventTaskForScanLog(@PathVariable String param) {

        // Uses the same name list as startEventTaskForScanLog but sets the flag to false; the two
        // chains must stay in step, or a task could be started and never stopped.
        if (param.equalsIgnoreCase("info")) {
            WARN_FUNCTION.INFO_THRESHOLD.getOpen().set(false);
        } else if (param.equalsIgnoreCase("error")) {
            WARN_FUNCTION.ERROR_THRESHOLD.getOpen().set(false);
        } else if (param.equalsIgnoreCase("debug")) {
            WARN_FUNCTION.DEBUG_THRESHOLD.getOpen().set(false);
        } else if (param.equalsIgnoreCase("trace")) {
            WARN_FUNCTION.TRACE_THRESHOLD.getOpen().set(false);
        } else if (param.equalsIgnoreCase("warn")) {
            WARN_FUNCTION.WARN_THRESHOLD.getOpen().set(false);
        } else if (param.equalsIgnoreCase("resource")) {
            WARN_FUNCTION.IMPORTANT_RESOURCES.getOpen().set(false);
        } else if (param.equalsIgnoreCase("ips")) {
            WARN_FUNCTION.IMPORTANT_IPS.getOpen().set(false);
        } else if (param.equalsIgnoreCase("uid")) {
            WARN_FUNCTION.IMPORTANT_UID.getOpen().set(false);
        } else if (param.equalsIgnoreCase("chars")) {
            WARN_FUNCTION.IMPORTANT_CHARS.getOpen().set(false);
        } else {
            return AjaxResult.markError("参数错误");
        }

        return AjaxResult.markSuccess();
    }
}
