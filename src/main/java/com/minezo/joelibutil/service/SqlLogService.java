package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.pojo.ESPageInfo;
import com.minezo.joelibutil.pojo.TODO;
import com.minezo.joelibutil.vo.SQLAnaVO;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

/**
* @description 针对表【t_sql_log(SQL日志表)】的数据库操作Service
*/
public interface SqlLogService extends IService<SqlLog> {

    void saveLog(SqlLog sqlLog);

    /**
     * now selects which day's SQL log rows are returned.
     */
    List<SqlLog> getTodaySQL(String now);

    /**
     * Bulk form for a list of rows, such as the result of getTodaySQL.
     */
    void saveAllSQLLog2ES(List<SqlLog> sqlLogs);

    SQLAnaVO analysisSlowSQL() throws IOException, ParseException;

    /**
     * pageNum and pageSize page over the slow SQL entries in the search index.
     */
    ESPageInfo getSlowSQL(int pageNum, int pageSize) throws IOException;

    void saveTodo(TODO<String> todo);
}
