package com.minezo.joelibutil.service;

import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.pojo.LogAnalysisResult;
import com.minezo.joelibutil.vo.DynamicTipMessageVO;
import com.minezo.joelibutil.vo.ErrorMsgSearchQueryVO;
import com.minezo.joelibutil.vo.SearchResVO;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public interface LogsService {

    boolean saveLog2Db(Log log);

    /**
     * pageNum and pageSize select one page of stored logs.
     */
    Object searchAllLogs(int pageNum, int pageSize);

    /** 只保存近30天的数据 */
    boolean saveLog2ES(Date startTime, Date endTime);

    /**
     * 根据时间区间获取所有横纵柱状图像数据
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param ruleScore 规则分数, 在1-100间, 数值越小表示误报率越大
     * @return 结果集
     */
    LogAnalysisResult analysisLog(Date startTime,Date endTime,int ruleScore) throws IOException, ParseException;

    /**
     * Returns tips for a partly typed error message, and may throw IOException from the search
     * index.
     */
    List<DynamicTipMessageVO> getDynamicErrorTip(String possiblyErrorMsg) throws IOException;

    /**
     * 日志搜索
     * @param vo 搜索VO
     * @param orderAscByTime 是否根据日志产生时间排序, true代表按照时间升序排列, false代表按照时间降序排列
     * @return 搜索结果
     * @throws IOException lucene异常
     * @throws ParseException 解析语法异常
     */
    SearchResVO getByQueryString(ErrorMsgSearchQueryVO vo, boolean orderAscByTime,String orderBy) throws IOException, ParseException;

    /**
     * id identifies one stored log entry, and its stack trace text is returned.
     */
    String getStackTraceById(String id);

    /**
     * Same as getDynamicErrorTip, but keyword is matched against the log source.
     */
    List<DynamicTipMessageVO> getDynamicSourceTip(String keyword) throws IOException;
}
