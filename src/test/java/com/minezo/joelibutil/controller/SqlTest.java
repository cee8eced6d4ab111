/*
 * Checks slow-statement capture end to end. A REST call, or a message published straight to the
 * SQL log exchange, produces SqlLog rows, which the tests poll for through SqlLogService's listing
 * for today. The tests then read those rows back through the analysis, paging and to-do endpoints.
 * Capture, storage and shipping all run asynchronously, so each check is reached by polling with
 * short sleeps rather than by one read. Random markers keep this run's rows apart from rows left
 * by earlier runs.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.mbean.JMXClient;
import com.minezo.joelibutil.service.SqlLogService;
import com.minezo.joelibutil.support.ServiceTest;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Slow SQL capture (the tests run with common.sql.slow.threshold=0), its analysis, to-dos and the delayed
 * reminder.
 */
class SqlTest extends ServiceTest {

    @Autowired
    private SqlLogService sqlLogService;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Formats the current date as year-month-day and asks the service for that day's stored
     * statements; every call queries again, so rows stored since the last call show up.
     */
    private List<SqlLog> today() {
        return sqlLogService.getTodaySQL(DateUtil.formatDate(DateUtil.now(), "yyyy-MM-dd"));
    }

    /**
     * Polls up to 40 times at 250 ms, about 10 seconds in all, and returns the first row whose
     * rendered SQL contains the text. Since the first match wins, callers pass text unique to
     * their own statement. When the limit is reached it throws AssertionError, so the test fails
     * and reports the missing text.
     */
    private SqlLog awaitSql(String text) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            SqlLog found = today().stream().filter(s -> s.getSql().contains(text)).findFirst().orElse(null);
            if (found != null) {
                return found;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("not captured: " + text);
    }

    @Test
    void mapperStatementsAreTimedFilledInAndStoredOnceThroughRabbitMQ() throws Exception {
        String admin = admin();
        // Reads the cumulative slow-statement counter from the platform MBean server before the
        // request, so the later check only needs the counter to grow, whatever earlier tests
        // added.
        long before = (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "TotalSlowSqlLogCount");
        // A random role id that matches no role makes the rendered statement unique to this run;
        // with the threshold at 0, even a fast query counts as slow.
        String roleId = "missing" + UUID.randomUUID().toString().substring(0, 6);
        get("/user/get/permission/byRoleId/" + roleId, admin);
        // The captured SQL has the parameter filled in as a quoted literal, while the origin
        // checked below keeps the placeholder.
        SqlLog captured = awaitSql("WHERE role_id = '" + roleId + "'");
        assertEquals("SELECT", captured.getSqlType());
        assertEquals("jdbc:mariadb://127.0.0.1:3306/joelib?useUnicode=true&characterEncoding=utf8", captured.getJdbcUrl());
        assertEquals("joelib", captured.getUsername());
        assertTrue(captured.getOrigin().contains("role_id = ?"));
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "TotalSlowSqlLogCount") > before);
        // After at least one capture, the current count must also be above zero.
        assertTrue((Long) ManagementFactory.getPlatformMBeanServer().getAttribute(JMXClient.LOG, "CurSlowSqlLogCount") > 0);

        // a redelivered message with a stored id is rejected, not stored twice
        String marker = "marker" + UUID.randomUUID().toString().substring(0, 6);
        // One message with a fixed id is sent twice, so the second delivery carries an id that is
        // already stored.
        SqlLog log = new SqlLog().setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setSqlType("DELETE").setSql("DELETE FROM " + marker)
                .setOrigin("DELETE FROM " + marker).setCreateTime(DateUtil.now()).setDurable(7L);
        rabbitTemplate.convertAndSend("LOG_EXCHANGE", "SQL_LOG_QUEUE_2_LOG_EXCHANGE", log);
        rabbitTemplate.convertAndSend("LOG_EXCHANGE", "SQL_LOG_QUEUE_2_LOG_EXCHANGE", log);
        // Waits for the first copy, then gives the second delivery another half second before
        // counting, so a late duplicate would show up as a count of 2.
        awaitSql(marker);
        Thread.sleep(500);
        assertEquals(1, today().stream().filter(s -> s.getSql().contains(marker)).count());
    }

    @Test
    void slowSqlIsShippedAnalysedAndPagedByStatement() throws Exception {
        String admin = admin();
        String marker = "t" + UUID.randomUUID().toString().substring(0, 6);
        // Sends two messages of the same statement shape with durations 120 and 480. They share
        // one origin text, so the paging below groups them as one statement with two occurrences.
        for (long durable : new long[]{120, 480}) {
            rabbitTemplate.convertAndSend("LOG_EXCHANGE", "SQL_LOG_QUEUE_2_LOG_EXCHANGE", new SqlLog()
                    .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setSqlType("UPDATE").setUsername("reporter")
                    .setJdbcUrl("jdbc:mariadb://127.0.0.1:3306/" + marker).setSql("UPDATE " + marker + " SET a = '" + durable + "'")
                    .setOrigin("UPDATE " + marker + " SET a = ?").setCreateTime(DateUtil.now()).setDurable(durable));
        }
        // Waits for the 480 row, which is sent last, before asking for the shipping.
        awaitSql("UPDATE " + marker + " SET a = '480'");
        // Asks the service to ship the stored statements for analysis; the 1.2 second sleep leaves
        // room for the asynchronous copy before the analysis reads it.
        assertEquals(200, get("/sql/save/slow/2es", admin).code());
        Thread.sleep(1200);

        JSONObject analysis = get("/sql/analysis", admin).dataObject();
        JSONObject overview = analysis.getJSONObject("slowSQLInterView");
        // Lower bounds allow for rows from other tests: threshold 0 turns the service's own
        // ordinary queries into slow SELECTs, and the two UPDATEs come from this test.
        assertTrue(overview.getLongValue("updateSlowSQLCount") >= 2 && overview.getLongValue("selectSlowSQLCount") >= 1);
        assertTrue(analysis.getJSONArray("userAggs").stream().map(JSONObject.class::cast)
                .anyMatch(u -> "reporter".equals(u.getString("username")) && u.getJSONObject("slowSQLInterView").getLongValue("totalSlowSQLCount") >= 2));
        // The marker is the database name at the end of the JDBC URL, so this bucket holds only
        // this test's two rows.
        JSONObject url = analysis.getJSONArray("urlAggs").stream().map(JSONObject.class::cast)
                .filter(u -> u.getString("jdbcUrl").endsWith(marker)).findFirst().orElseThrow();
        assertEquals(2, url.getJSONObject("slowSQLInterView").getLongValue("updateSlowSQLCount"));
        // Every time bucket must start on a whole hour. One hour is 3,600,000 ms, so a bucket at
        // 10:00 leaves remainder 0 and one at 10:30 leaves 1,800,000.
        assertTrue(analysis.getJSONArray("timeAggs").stream().map(JSONObject.class::cast)
                .allMatch(t -> t.getDate("curTime").getTime() % 3_600_000 == 0), "hourly buckets");
        // At least one duration bucket must carry the label 400.0, the bucket the 480 ms statement
        // is expected to land in.
        assertTrue(analysis.getJSONArray("durationAggs").stream().anyMatch(d -> "400.0".equals(((JSONObject) d).getString("duration"))));

        JSONObject page = get("/sql/get/slowSQL/1/1000", admin).dataObject();
        JSONObject statement = page.getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(s -> s.getString("sql").contains(marker)).findFirst().orElseThrow();
        assertEquals(2, statement.getIntValue("occurSize"));
        // Two occurrences average (120 + 480) / 2 = 300.0.
        assertEquals(300.0, statement.getDoubleValue("avgExecTime"));
        // The slowest occurrence comes back as a fenced sql block holding its literal '480'; the
        // fastest holds '120'.
        assertTrue(statement.getString("maxTimeSql").startsWith("```sql") && statement.getString("maxTimeSql").contains("'480'"));
        assertTrue(statement.getString("minTimeSql").contains("'120'"));
        assertEquals("UPDATE", statement.getString("sqlType"));
        // With a page size of 1, each statement is its own page. So total equals pages, and page 1
        // has a next page but no previous one.
        JSONObject first = get("/sql/get/slowSQL/1/1", admin).dataObject();
        assertEquals(1, first.getJSONArray("data").size());
        assertTrue(first.getBooleanValue("firstPage") && first.getBooleanValue("hasNextPage") && !first.getBooleanValue("hasPrevPage"));
        assertTrue(first.getLongValue("total") >= 2);
        assertEquals(first.getLongValue("total"), first.getLongValue("pages"));
    }

    @Test
    void sqlDaemonShipsTodaysStatementsOnItsSchedule() throws Exception {
        String admin = admin();
        // Switches on saving to the index, then opens the daemons; the test properties set the
        // save period to 2 seconds, so a new row should reach the paging within the 10 second
        // poll.
        assertEquals(200, get("/log/es/start/save", admin).code());
        openDaemons();
        String marker = "d" + UUID.randomUUID().toString().substring(0, 6);
        rabbitTemplate.convertAndSend("LOG_EXCHANGE", "SQL_LOG_QUEUE_2_LOG_EXCHANGE", new SqlLog()
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setSqlType("INSERT").setSql("INSERT INTO " + marker)
                .setOrigin("INSERT INTO " + marker).setCreateTime(DateUtil.now()).setDurable(5L));
        // Polls the paged listing, which only shows shipped statements, up to 40 times at 250 ms.
        boolean shipped = false;
        for (int i = 0; i < 40 && !shipped; i++) {
            Thread.sleep(250);
            shipped = get("/sql/get/slowSQL/1/1000", admin).dataObject().getJSONArray("data").stream()
                    .anyMatch(s -> ((JSONObject) s).getString("sql").contains(marker));
        }
        assertTrue(shipped);
    }

    @Test
    void todosAndTheDelayedReminderMail() throws Exception {
        String admin = admin();
        String content = "SELECT " + UUID.randomUUID();
        // Creates a to-do from a statement text; the random content then finds it among all SQL
        // to-dos.
        assertEquals(200, post("/sql/add/slowSQL/todo", Map.of("title", "优化", "content", content), admin).code());
        JSONObject todo = get("/todo/get/all/sql", admin).dataArray().stream().map(JSONObject.class::cast)
                .filter(t -> content.equals(t.getString("content"))).findFirst().orElseThrow();
        // A new to-do starts with status 0 and records the signed-in admin's id as provider.
        assertEquals(0, todo.getIntValue("status"));
        assertEquals(ADMIN_ID, todo.getString("provider"));
        String todoId = todo.getString("id");
        // The last path segment sets the new status, here 1.
        assertEquals(200, get("/todo/finish/sql/" + todoId + "/1", admin).code());
        assertEquals(1, get("/todo/get/all/sql", admin).dataArray().stream().map(JSONObject.class::cast)
                .filter(t -> todoId.equals(t.getString("id"))).findFirst().orElseThrow().getIntValue("status"));

        // Counts the admin's mails before asking for a reminder, so the check holds however many
        // mails earlier tests left.
        int before = mails("admin@joelib.local").size();
        assertEquals(200, get("/todo/remind/task/" + todoId, admin).code());
        // The reminder is delayed: 1.5 seconds after the request no new mail may have arrived yet,
        // and up to 10 more seconds are then allowed for one more mail, read as the newest.
        Thread.sleep(1500);
        assertEquals(before, mails("admin@joelib.local").size());
        JSONArray after = awaitMails("admin@joelib.local", before + 1, 10);
        JSONObject reminder = after.getJSONObject(after.size() - 1);
        assertEquals("任务提醒", reminder.getString("subject"));
        assertTrue(mailText(reminder).contains(todoId));
    }
}
