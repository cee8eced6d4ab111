/*
 * Exposes log analysis, search, export and source lookup, mostly passing request values to
 * LogsService and wrapping the answer in AjaxResult. The search and export endpoints all call
 * getByQueryString, differing only in the boolean flag and the Log field they pass. Two endpoints
 * change shared state: startSaveLog sets the flags held by the SQL_FUNCTION and LOG_SAVE_FUNCTION
 * enums, and updateLogSaveProperties hands the injected LogSaveProperties bean to BeanUtil.
 * getMethodSource locates a class file, runs the CFR tool configured in CFRProperties through
 * BashUtil, cuts out one method and returns it as a Markdown Java block.
 */
package com.minezo.joelibutil.controller;

import com.github.javaparser.utils.StringEscapeUtils;
import com.minezo.joelibutil.config.CFRProperties;
import com.minezo.joelibutil.daemon.LogSaveProperties;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.enums.LOG_SAVE_FUNCTION;
import com.minezo.joelibutil.enums.SQL_FUNCTION;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.pojo.LogAnalysisResult;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.util.orign.BashUtil;
import com.minezo.joelibutil.util.orign.BeanUtil;
import com.minezo.joelibutil.util.orign.ClazzUtil;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.ExcelUtils;
import com.minezo.joelibutil.util.orign.FileUtil;
import com.minezo.joelibutil.util.orign.HttpUtils;
import com.minezo.joelibutil.vo.DynamicTipMessageVO;
import com.minezo.joelibutil.vo.ErrorMsgSearchQueryVO;
import com.minezo.joelibutil.vo.SearchResVO;
import com.minezo.joelibutil.vo.SourceVO;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 日志相关的路由
 */
@RestController
@RequestMapping("/log")
public class LogController {

    private final LogsService logsService;
    private final LogSaveProperties logSaveProperties;
    private final CFRProperties cfr;


    public LogController(LogsService logsService, LogSaveProperties logSaveProperties, CFRProperties cfr) {
        this.logsService = logsService;
        this.logSaveProperties = logSaveProperties;
        this.cfr = cfr;
    }


    /**
     * 日志统计分析
     */
    @GetMapping("/es/analysis")
    @PreAuthorize("hasAnyAuthority('**', 'GETanalysis', 'GET*')")
    public AjaxResult analysis(@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                               @RequestParam(value = "startTime", required = false) Date startTime,
                               @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                               @RequestParam(value = "endTime", required = false) Date endTime,
                               @RequestParam(value = "durable", defaultValue = "15") int durable
    ) throws IOException, ParseException {

        // Both dates are optional ISO yyyy-MM-dd values; durable defaults to 15 and is passed on
        // unchanged.
        LogAnalysisResult logAnalysisResult = logsService.analysisLog(startTime, endTime, durable);
        return AjaxResult.markSuccess(logAnalysisResult);
    }

    /**
     * 获取一个动态的提示信息
     */
    @GetMapping("/es/dynamic/get/error")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetDynamicErrorTip', 'GET*')")
    public AjaxResult getDynamicErrorTip(@RequestParam(required = true) String queryString) throws IOException {
        List<DynamicTipMessageVO> vos = logsService.getDynamicErrorTip(queryString);
        return AjaxResult.markSuccess(vos);
    }

    /**
     * 获取异常源码的动态提示信息
     */
    @GetMapping("/es/dynamic/get/source")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetDynamicSourceTip', 'GET*')")
    public AjaxResult getDynamicSourceTip(@RequestParam(required = true) String queryString) throws IOException {
        List<DynamicTipMessageVO> vos = logsService.getDynamicSourceTip(queryString);
        return AjaxResult.markSuccess(vos);
    }

    /**
     * 日志统计搜索
     */
    @PostMapping("/es/get/error")
    @PreAuthorize("hasAnyAuthority('**', 'POSTgetError', 'POST*')")
    public AjaxResult getError(@RequestBody ErrorMsgSearchQueryVO queryVO) throws IOException, ParseException {
        // getError searches the message field and getSource the source field; both pass true,
        // while the export below passes false.
        SearchResVO vo = logsService.getByQueryString(queryVO, true, Log.Fields.message);
        return AjaxResult.markSuccess(vo);
    }

    /**
     * 源码搜索
     */
    @PostMapping("/es/get/source")
    @PreAuthorize("hasAnyAuthority('**', 'POSTgetSource', 'POST*')")
    public AjaxResult getSource(@RequestBody ErrorMsgSearchQueryVO queryVO) throws IOException, ParseException {
        SearchResVO vo = logsService.getByQueryString(queryVO, true, Log.Fields.source);
        return AjaxResult.markSuccess(vo);
    }

    /**
     * 日志导出
     */
    @PostMapping("/es/file/export")
    @PreAuthorize("hasAnyAuthority('**', 'POSTexportErrorLog', 'POST*')")
    public ResponseEntity<StreamingResponseBody> exportErrorLog(@RequestBody ErrorMsgSearchQueryVO queryVO) throws IOException, ParseException, IllegalAccessException {
        // 必须把size和from置空, 导出的时候, 需要全部
        if (queryVO.getFrom() != null || queryVO.getSize() != null) {
            // setFrom returns the query object, which is what allows the chained setSize call.
            queryVO.setFrom(null).setSize(null);
        }

        // With from and size cleared and false passed, the source-field matches become the rows of
        // the exported sheet.
        SearchResVO vo = logsService.getByQueryString(queryVO, false, Log.Fields.source);
        List<Log> logs = vo.getLogs();

        // The whole workbook is built in memory as a byte array and then streamed back as a file
        // download.
        byte[] bts = ExcelUtils.javaObjects2ExcelByte(logs);
        // The file name is the current date as yyyy-MM-dd followed directly by "log.xls" (the
        // workbook is HSSF), with no separator.
        return HttpUtils.fstRespFileStream(bts, DateUtil.now("yyyy-MM-dd") + "log.xls");
    }

    /**
     * 根据id获取堆栈异常信息
     */
    @PreAuthorize("hasAnyAuthority('**', 'GETgetStackTrace', 'GET*')")
    @GetMapping("/db/stackTrace/{id}")
    public AjaxResult getStackTrace(@PathVariable(required = true) String id) {

        // The id arrives as a path segment and the service's stack trace text is returned
        // unchanged.
        String stackTraceById = logsService.getStackTraceById(id);

        return AjaxResult.markSuccess(stackTraceById);
    }

    @PreAuthorize("hasAnyAuthority('**', 'GETstartSaveLog', 'GET*')")
    @GetMapping("/es/start/save")
    public AjaxResult startSaveLog() {
        // Both flags are process-wide and read through the enum constants; no endpoint in this
        // controller sets them back to false.
        SQL_FUNCTION.SQL_SAVE.getOpen().set(true);
        LOG_SAVE_FUNCTION.LOG_SAVE.getOpen().set(true);
        return AjaxResult.markSuccess();
    }


    @PostMapping("/es/update/save/properties")
    @PreAuthorize("hasAnyAuthority('**', 'POSTupdateLogSaveProperties', 'POST*')")
    public AjaxResult updateLogSaveProperties(@RequestBody LogSaveProperties logSaveProperties) throws IllegalAccessException {
        // The parameter shadows the field, so this.logSaveProperties is needed to reach the
        // injected bean; it goes to BeanUtil.copyIfDiff as the second argument, with the request
        // body as the first.
        BeanUtil.copyIfDiff(logSaveProperties, this.logSaveProperties);
        return AjaxResult.markSuccess();
    }


    /**
     * 手动导入日志到ES
     */
    @GetMapping("/es/store/log/by/hand")
    @PreAuthorize("hasAnyAuthority('**', 'GETstoreLogByHand', 'GET*')")
    public AjaxResult storeLogByHand(@RequestParam(required = false, defaultValue = "1970-01-01")
                                     @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date startTime,
                                     @RequestParam(required = false, defaultValue = "2099-12-30")
                                     @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date endTime) {

        // The default dates give a range wide enough to include all stored logs when none are
        // sent; a false result from the service becomes an error message.
        return logsService.saveLog2ES(startTime, endTime) ?
                AjaxResult.markSuccess() :
                AjaxResult.markError("导入日志到ES时发生错误");
    }

    @PostMapping("/get/source")
    @PreAuthorize("hasAnyAuthority('**', 'POSTgetMethodSource', 'POST*')")
    public AjaxResult getMethodSource(@RequestBody SourceVO sourceVO) {
        try {

            // The class name is turned into a class file whose absolute path replaces the name in
            // the VO, and CFR runs on that path.
            File clazzFile = ClazzUtil.getClazzPath(sourceVO.getClazz());
            sourceVO.setClazz(clazzFile.getAbsolutePath());
            String source = BashUtil.execCFR(new BashUtil.CFRExec()
                    .setCfrPath(cfr.getCfrPath())
                    .setCfrVersion(cfr.getCfrVersion())
                    .setClazzPath(sourceVO.getClazz()));
            // 清理掉临时文件
            FileUtil.cleanup(clazzFile);
            // 格式化源码
            source = ClazzUtil.filterMethodSource(source, sourceVO.getMethodName(), sourceVO.getMethodArgs());
            // An empty result from filterMethodSource returns the ClazzUtil.OLD_SOURCE text, still
            // marked as a success.
            if (StringUtils.isEmpty(source)) {
                return AjaxResult.markSuccess(ClazzUtil.OLD_SOURCE);
            }

            // 返回字符串
            source = StringEscapeUtils.unescapeJava(source);
            // The text is wrapped in a Markdown java fence: for source "int a;" the result is
            // three backticks and java, a newline, int a;, a newline and three backticks.
            source = String.format("```java\n%s\n```", source);
            return AjaxResult.markSuccess(source);
        } catch (Exception e) {
            // Any exception also yields OLD_SOURCE as a success, the same answer as an empty
            // match.
            return AjaxResult.markSuccess(ClazzUtil.OLD_SOURCE);
        }
    }
}
