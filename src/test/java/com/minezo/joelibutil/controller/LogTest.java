/*
 * Checks the log pipeline end to end. A method marked for logging writes INFO and ERROR rows with
 * stack traces and bumps the JMX log counters. Rows stored through LogsService are shipped to
 * Elasticsearch, then searched, highlighted, aggregated and exported to an Excel sheet. The save
 * daemon must ship on its configured interval, and a method's source text is returned in a fenced
 * block. Each test seeds rows with a fresh random keyword, so searches match only that test's own
 * logs even when earlier data stays in the stores.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.github.pagehelper.PageInfo;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.mbean.JMXClient;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.support.ServiceTest;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.io.ByteArrayInputStream;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Method logging, logs in Elasticsearch, their search, analysis and export, and method source.
 */
class LogTest extends ServiceTest {

    @Autowired
    private LogsService logsService;

    /**
     * Each call yields "kw" plus ten characters of a dashless random UUID, a twelve-character word
     * unique to the run.
     */
    private String keyword() {
        return "kw" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** A long message that carries markup, as a failure text quoting user input may. */
    private static final String DETAIL = " <i>input</i> " + "trace ".repeat(100) + "end";

    /** Stores logs as LogAop writes them: source "类名: .. 方法名: .. 参数列表: ..". */
    private void store(String level, String clazz, String word, String user, String ip) {
        // The message is the failure prefix plus the keyword and DETAIL, and the source joins
        // class, method and a JSON parameter list; the search and analysis endpoints split these
        // parts apart later.
        logsService.saveLog2Db(new Log().setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setTimestamp(new Date())
                .setLevel(level).setMessage("执行失败, 原因是 " + word + DETAIL)
                .setSource("类名: " + clazz + " 方法名: run 参数列表: {\"a\":1}").setUserId(user).setIpAddress(ip)
                .setStackTrace("at " + clazz));
    }

    @Test
    void loggingAspectStoresFailuresWithStackTraceAndCountsTheMinute() throws Exception {
        String admin = admin();
        // Reads the counter straight from the platform MBean server as a baseline for the check
        // after the two calls.
        long before = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "TotalLogCount");
        // durable = 0 makes Elasticsearch refuse the histogram: the @Logging(durable = true) method fails
        assertEquals(500, get("/log/es/analysis?durable=0", admin).code());
        get("/log/es/analysis?durable=60", admin);
        // The failing and the succeeding call add at least two to the total; other activity may
        // add more, hence >=.
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "TotalLogCount") >= before + 2);
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "CurLogCount") >= 2);

        @SuppressWarnings("unchecked")
        PageInfo<Log> page = (PageInfo<Log>) logsService.searchAllLogs(1, 2);
        assertEquals(2, page.getList().size());
        assertTrue(page.getTotal() >= 2);
        // Looks among the first 50 rows for the ERROR entry left by the failed analysisLog call.
        Log failure = ((PageInfo<Log>) logsService.searchAllLogs(1, 50)).getList().stream()
                .filter(l -> "ERROR".equals(l.getLevel()) && l.getSource().contains("方法名: analysisLog")).findFirst().orElseThrow();
        assertTrue(failure.getMessage().startsWith("执行失败, 原因是 java.lang.IllegalArgumentException"));
        assertEquals(ADMIN_ID, failure.getUserId());
        // The stack trace is fetched by id through its own endpoint and must name the service
        // method that threw.
        String stackTrace = (String) get("/log/db/stackTrace/" + failure.getId(), admin).data();
        assertTrue(stackTrace.contains("LogsServiceImpl.analysisLog"), stackTrace);
        // The successful call is logged at INFO with its parameters serialised as JSON inside the
        // source.
        assertTrue(((PageInfo<Log>) logsService.searchAllLogs(1, 50)).getList().stream()
                .anyMatch(l -> "INFO".equals(l.getLevel()) && l.getSource().contains("方法名: analysisLog 参数列表: {\"durable\":60}")));
    }

    @Test
    void logsShippedToElasticsearchAreSearchedAnalysedAndExported() throws Exception {
        String admin = admin();
        String word = keyword();
        String clazz = "com.demo." + word;
        // Three ERROR rows and one INFO row share the keyword. Two ERROR rows and the INFO row use
        // clazz, while the third ERROR uses a distinct class. Users and IPs are split two and two.
        store("ERROR", clazz, word, "u1", "10.0.0.1");
        store("ERROR", clazz, word, "u1", "10.0.0.1");
        store("ERROR", clazz + "Other", word, "u2", "10.0.0.2");
        store("INFO", clazz, word, "u2", "10.0.0.2");
        // Ships the stored rows to Elasticsearch at once; the sleep gives the documents time to
        // become searchable.
        assertEquals(200, get("/log/es/store/log/by/hand", admin).code());
        Thread.sleep(1200);

        JSONObject found = post("/log/es/get/error", Map.of("queryString", word, "from", 0, "size", 10, "sortField", "timestamp", "asc", 1), admin).dataObject();
        JSONArray logs = found.getJSONArray("logs");
        // Only the three ERROR rows match the error search, though four rows carry the keyword.
        assertEquals(3, logs.size());
        // the whole message comes back, escaped around the highlight tags
        assertEquals("执行失败, 原因是 <strong style=\"color:red\">" + word + "</strong>" + DETAIL.replace("<", "&lt;").replace(">", "&gt;").replace("/", "&#x2F;"),
                logs.getJSONObject(0).getString("message"));
        // The parameter list comes back as its own field. occurMaxSource keeps only class and
        // method: clazz appears in two of the three errors, the Other class in one.
        assertEquals("{\"a\":1}", logs.getJSONObject(0).getString("param"));
        assertEquals("类名: " + clazz + " 方法名: run", found.getString("occurMaxSource"));
        assertNotNull(found.get("lastOccur"));
        // size caps the returned logs at one.
        assertEquals(1, post("/log/es/get/error", Map.of("queryString", word, "from", 0, "size", 1), admin).dataObject().getJSONArray("logs").size());
        assertEquals(2, post("/log/es/get/source", Map.of("queryString", clazz), admin).dataObject().getJSONArray("logs").size());

        JSONArray tips = get("/log/es/dynamic/get/error?queryString=" + word, admin).dataArray();
        // The dynamic tips give one entry per matching error, three here.
        assertEquals(3, tips.size());
        assertEquals("类名: " + clazz + "Other 方法名: run",
                get("/log/es/dynamic/get/source?queryString=" + clazz + "Other", admin).dataArray().getJSONObject(0).getString("tip"));

        // The wide date range covers the stored rows whatever day the test runs.
        JSONObject analysis = get("/log/es/analysis?durable=60&startTime=2000-01-01&endTime=2099-01-01", admin).dataObject();
        JSONObject source = analysis.getJSONArray("sourceAggs").stream().map(JSONObject.class::cast)
                .filter(s -> ("类名: " + clazz + " 方法名: run").equals(s.getString("source"))).findFirst().orElseThrow();
        // For the clazz source there are three rows in all, two ERROR and one INFO, as seeded
        // above.
        assertEquals(3, source.getIntValue("sumOfLog"));
        assertEquals(2, source.getIntValue("errorOfLog"));
        assertEquals(1, source.getIntValue("infoOfLog"));
        JSONObject ip = analysis.getJSONArray("ipAggs").stream().map(JSONObject.class::cast)
                .filter(s -> "10.0.0.2".equals(s.getString("ip"))).findFirst().orElseThrow();
        assertTrue(ip.getIntValue("errorOfLog") >= 1 && ip.getIntValue("infoOfLog") >= 1);
        assertTrue(analysis.getJSONArray("timeAggs").size() >= 1);

        // the export matches the source field and ignores paging
        Reply export = post("/log/es/file/export", Map.of("queryString", clazz, "from", 0, "size", 1), admin);
        assertTrue(export.headers.firstValue("Content-Disposition").orElseThrow().endsWith("log.xls\""));
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(export.bytes))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The header plus two log rows make three, more than the requested page size of one.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            Row head = sheet.getRow(0);
            assertEquals("日志ID", head.getCell(0).getStringCellValue());
            assertEquals("ERROR", sheet.getRow(1).getCell(2).getStringCellValue());
        }
    }

    @Test
    void saveDaemonShipsNewLogsOnItsSchedule() throws Exception {
        String admin = admin();
        // Sets the save interval to two seconds and starts the save job before the daemons that
        // run it are opened.
        assertEquals(200, post("/log/es/update/save/properties", Map.of("saveTime", 2, "timeUnit", "SECONDS"), admin).code());
        assertEquals(200, get("/log/es/start/save", admin).code());
        openDaemons();
        String word = keyword();
        store("ERROR", "com.demo.Daemon", word, "u3", "10.0.0.3");
        List<?> tips = List.of();
        // Polls up to 40 times at 250 ms, about ten seconds, until the daemon has shipped the new
        // row and the tip search finds it.
        for (int i = 0; i < 40 && tips.isEmpty(); i++) {
            Thread.sleep(250);
            tips = get("/log/es/dynamic/get/error?queryString=" + word, admin).dataArray();
        }
        assertEquals(1, tips.size());

        // a changed interval reaches the running daemon from its next round on
        assertEquals(200, post("/log/es/update/save/properties", Map.of("saveTime", 1, "timeUnit", "HOURS"), admin).code());
        // The four-second wait lets any round still scheduled on the two-second interval pass
        // before the new row is stored.
        Thread.sleep(4000);
        String later = keyword();
        store("ERROR", "com.demo.Daemon", later, "u3", "10.0.0.3");
        Thread.sleep(5000);
        // With the interval now one hour, the row stored after the change must still be unshipped
        // five seconds later.
        assertTrue(get("/log/es/dynamic/get/error?queryString=" + later, admin).dataArray().isEmpty());
    }

    @Test
    void methodSourceIsDecompiledAndCutOut() throws Exception {
        String admin = admin();
        // Asks for one service method's source by class, method name and parameter names; the
        // reply is Markdown opening with a java fence and the signature.
        String source = (String) post("/log/get/source", Map.of("clazz", "com.minezo.joelibutil.service.impl.LogsServiceImpl",
                "methodName", "getStackTraceById", "methodArgs", List.of("id")), admin).data();
        assertTrue(source.startsWith("```java\npublic String getStackTraceById(String id)"), source);
        assertTrue(source.contains("logsMapper.getStackTraceById(id)"));
        // An unknown class yields a Markdown heading message instead of code.
        assertTrue(((String) post("/log/get/source", Map.of("clazz", "com.minezo.joelibutil.Missing",
                "methodName", "x", "methodArgs", List.of()), admin).data()).startsWith("# 错误发生在更新前的源码"));
    }
}
