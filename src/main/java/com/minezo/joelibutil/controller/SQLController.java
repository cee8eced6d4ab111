package com.minezo.joelibutil.controller;

import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.pojo.ESPageInfo;
import com.minezo.joelibutil.pojo.TODO;
import com.minezo.joelibutil.service.SqlLogService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.vo.SQLAnaVO;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 慢SQL的路由
 */
@RestController
@RequestMapping("/sql")
public class SQLController {


    private final SqlLogService sqlLogService;


    public SQLController(SqlLogService sqlLogService) {
        this.sqlLogService = sqlLogService;
    }

    /**
     * 将今天的慢SQL存入ES
     */
    @PreAuthorize("hasAnyAuthority('**', 'GETsaveSlowSQL2ESByBand', 'GET*')")
    @GetMapping("/save/slow/2es")
    public AjaxResult saveSlowSQL2ESByBand() {
        // The yyyy-MM-dd string is the only input to getTodaySQL, and the fetched list is then
        // stored as a whole.
        String today = DateUtil.formatDate(DateUtil.now(), "yyyy-MM-dd");
        List<SqlLog> sqlLogList = sqlLogService.getTodaySQL(today);
        sqlLogService.saveAllSQLLog2ES(sqlLogList);
        return AjaxResult.markSuccess();
    }

    /**
     * 分析慢SQL的信息
     */
    @PreAuthorize("hasAnyAuthority('**', 'GETanalysisSlowSQL', 'GET*')")
    @GetMapping("/analysis")
    public AjaxResult analysisSlowSQL() throws IOException, ParseException {
        SQLAnaVO sqlAnaVO = sqlLogService.analysisSlowSQL();
        return AjaxResult.markSuccess(sqlAnaVO);
    }

    /**
     * 获取具体的慢SQL信息
     */
    @PreAuthorize("hasAnyAuthority('**', 'GETgetSlowSQL', 'GET*')")
    @GetMapping("/get/slowSQL/{pageNum}/{pageSize}")
    public AjaxResult getSlowSQL(@PathVariable int pageSize, @PathVariable int pageNum) throws IOException {
        // Path variables bind by name, so pageNum and pageSize reach the service correctly even
        // though the method declares pageSize first.
        ESPageInfo esPageInfo = sqlLogService.getSlowSQL(pageNum, pageSize);
        return AjaxResult.markSuccess(esPageInfo);
    }

    /**
     * 将慢SQL加入TODO
     */
    @PreAuthorize("hasAnyAuthority('**', 'POSTaddSlow2TODO', 'POST*')")
    @PostMapping("/add/slowSQL/todo")
    public AjaxResult addSlow2TODO(@RequestBody TODO<String> todo) {
        sqlLogService.saveTodo(todo);
        return AjaxResult.markSuccess();
    }

}
