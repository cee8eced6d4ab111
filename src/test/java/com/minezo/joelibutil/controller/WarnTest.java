/*
 * Tests log warnings: switching the nine named scans, the level bands and warn window of the
 * threshold scan, and the scans for listed sources, IPs, users and text. Log entries are written
 * straight into the search index through LogRepository. Warnings are read back from the t_warnings
 * table with JdbcTemplate, and mails through ServiceTest's helpers. Scans run every 2 seconds
 * under the test properties, so checks poll or sleep across several passes. Each test binds its
 * own warning address in Redis, and every scan is closed after each test.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.enums.WARN_FUNCTION;
import com.minezo.joelibutil.es.LogRepository;
import com.minezo.joelibutil.support.ServiceTest;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Log warnings: the scan switches, the threshold and important-item scans and their settings (the tests run
 * with common.log.interval=2 seconds).
 */
class WarnTest extends ServiceTest {
    /**
     * The nine scan names the switch endpoints accept, in lower case; closeScans walks the same
     * list.
     */
    private static final List<String> SCANS = List.of("info", "error", "debug", "trace", "warn", "resource", "ips", "uid", "chars");

    @Autowired
    private LogRepository logRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Closes all nine scans after each test, including ones the test never opened, so a scan left
     * open cannot add warnings or mails to the next test.
     */
    @AfterEach
    void closeScans() throws Exception {
        for (String scan : SCANS) {
            get("/warn/close/event/" + scan + "/scan", admin());
        }
    }

    /**
     * Binds a fresh random address by writing it into the WARN_EMAIL_MAP hash, so its mailbox only
     * holds mails sent after this call.
     */
    private String bindWarningAddress() {
        String email = "warn" + UUID.randomUUID().toString().substring(0, 8) + "@joelib.local";
        stringRedisTemplate.opsForHash().put("WARN_EMAIL_MAP", email, "bound");
        return email;
    }

    /**
     * Indexes one log entry directly, with a snowflake id and the current time, so it falls inside
     * the scans' recent window.
     */
    private void index(String level, String source, String user, String ip, String message) {
        logRepository.save(new Log().setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setTimestamp(new Date())
                .setLevel(level).setSource(source).setUserId(user).setIpAddress(ip).setMessage(message));
    }

    /**
     * Fetches the current warning settings; tests edit this object and post it back whole.
     */
    private JSONObject settings() throws Exception {
        return get("/warn/get/config/properties", admin()).dataObject();
    }

    /**
     * Polls t_warnings for rows whose cause contains the text, four times a second for the given
     * seconds, and returns as soon as there are more than count rows. Rows are ordered by
     * timestamp, so the last one is the newest. On timeout it returns the last rows read, and the
     * caller's size check then fails.
     */
    private List<Map<String, Object>> warningsSince(long count, String cause, int seconds) throws Exception {
        List<Map<String, Object>> rows = List.of();
        for (int i = 0; i < seconds * 4; i++) {
            rows = jdbcTemplate.queryForList("SELECT * FROM t_warnings WHERE cause LIKE ? ORDER BY timestamp", "%" + cause + "%");
            if (rows.size() > count) {
                return rows;
            }
            Thread.sleep(250);
        }
        return rows;
    }

    private long warnings(String cause) {
        // LIKE with % on both sides counts every warning whose cause contains the text anywhere.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_warnings WHERE cause LIKE ?", Long.class, "%" + cause + "%");
    }

    @Test
    void scanSwitchesAcceptTheNineNamesOnly() throws Exception {
        String admin = admin();
        for (String scan : SCANS) {
            // Names are sent in upper case, so a 200 here shows the switch ignores case.
            assertEquals(200, get("/warn/start/event/" + scan.toUpperCase() + "/scan", admin).code());
        }
        // Opening all nine names sets the open flag of every WARN_FUNCTION value.
        for (WARN_FUNCTION function : WARN_FUNCTION.values()) {
            assertTrue(function.getOpen().get(), function.name());
        }
        assertEquals(200, get("/warn/close/event/chars/scan", admin).code());
        assertFalse(WARN_FUNCTION.IMPORTANT_CHARS.getOpen().get());
        // An unknown name is answered with the error message instead of changing any flag.
        assertEquals("参数错误", get("/warn/start/event/nope/scan", admin).message());
        assertEquals("参数错误", get("/warn/close/event/nope/scan", admin).message());
    }

    @Test
    void thresholdScanWarnsByBandAndOnlyInsideTheWarnWindow() throws Exception {
        String admin = admin();
        openDaemons();
        String email = bindWarningAddress();
        JSONObject settings = settings();
        // the scan counts the TRACE logs of the last interval (2 seconds, also the spacing of the passes): none
        String cause = "TRACE日志级别的日志数量大于第二阈值";
        long before = warnings(cause);
        // t3 <= size (0) < t4: the second band (HEAVY)
        settings.put("traceThresholdPerTimeLevel0", -2);
        settings.put("traceThresholdPerTimeLevel1", -1);
        settings.put("traceThresholdPerTimeLevel2", 0);
        // Levels 3 and 4 sit at the top of the long range, so no real count can reach them; the
        // saved warning's level column is expected to be 1.
        settings.put("traceThresholdPerTimeLevel3", Long.MAX_VALUE - 1);
        settings.put("traceThresholdPerTimeLevel4", Long.MAX_VALUE);
        assertEquals(200, post("/warn/update/config/properties", settings, admin).code());
        // Reading the settings back confirms the negative threshold was stored as sent.
        assertEquals(-1, settings().getLongValue("traceThresholdPerTimeLevel1"));
        assertEquals(200, get("/warn/start/event/trace/scan", admin).code());
        // Up to 10 seconds, about five passes at the 2 second interval.
        List<Map<String, Object>> rows = warningsSince(before, cause, 10);
        assertTrue(rows.size() > before, "no threshold warning");
        assertEquals(1, ((Number) rows.get(rows.size() - 1).get("level")).intValue());
        JSONArray mails = awaitMails(email, 1, 5);
        assertEquals("警告!", mails.getJSONObject(0).getString("subject"));
        assertTrue(mailText(mails.getJSONObject(0)).contains(cause));

        // the normal band saves nothing, and outside the warn window nothing runs
        settings.put("traceThresholdPerTimeLevel1", Long.MAX_VALUE - 3);
        settings.put("traceThresholdPerTimeLevel2", Long.MAX_VALUE - 2);
        post("/warn/update/config/properties", settings, admin);
        // The first sleep lets a pass under the old settings finish; after it, the count must stay
        // the same over the next 4.5 seconds, which is more than two passes.
        Thread.sleep(2500);
        long normal = warnings("TRACE日志级别");
        Thread.sleep(4500);
        assertEquals(normal, warnings("TRACE日志级别"));
        settings.put("traceThresholdPerTimeLevel1", -1);
        settings.put("traceThresholdPerTimeLevel2", 0);
        // A window that opened two hours ago and closed an hour ago leaves now outside it, so no
        // warning may be saved even though the restored bands would warn.
        settings.put("startWarnTime", System.currentTimeMillis() - 7_200_000L);
        settings.put("closeWarnTime", System.currentTimeMillis() - 3_600_000L);
        post("/warn/update/config/properties", settings, admin);
        Thread.sleep(2500);
        long closed = warnings("TRACE日志级别");
        Thread.sleep(4500);
        assertEquals(closed, warnings("TRACE日志级别"));
        // Sends null for both times so the window set above does not remain after the test.
        settings.put("startWarnTime", null);
        settings.put("closeWarnTime", null);
        post("/warn/update/config/properties", settings, admin);
    }

    @Test
    void importantItemScansReportOnlyWhatTheirListsMatch() throws Exception {
        String admin = admin();
        openDaemons();
        String email = bindWarningAddress();
        // A random word ties the first log's method name, user id and message to this run.
        String word = "kw" + UUID.randomUUID().toString().substring(0, 8);
        String source = "类名: com.demo.Important 方法名: pay" + word;
        index("ERROR", source, "vip-" + word, "10.9.9.9", "支付失败 " + word);
        // A second ERROR log that none of the lists match, so each finding must hold only the
        // first log.
        index("ERROR", "类名: com.demo.Other 方法名: other", "other-" + word, "10.9.9.8", "其他失败");
        // Gives the index time to make both entries searchable before the scans query it.
        Thread.sleep(1200);
        JSONObject settings = settings();
        settings.put("importantResources", List.of("pay" + word));
        settings.put("importantIPS", List.of("10.9.9.9"));
        // The user list names a user no log carries, so the uid scan should save nothing.
        settings.put("importantUIDS", List.of("no-such-user-" + word));
        settings.put("importantRegexChars", List.of(word));
        // With rsWarnLevel set to HEAVY, the resource warning's level is later expected to be 1.
        settings.put("rsWarnLevel", "HEAVY");
        assertEquals(200, post("/warn/update/config/properties", settings, admin).code());
        String uidCause = "重要监管用户使用时发生错误";
        long uidBefore = warnings(uidCause);
        Map<String, String> checks = Map.of("resource", "重要来源存在错误", "ips", "重要IP存在错误", "chars", "发生了特定的错误");
        Map<String, Long> before = new java.util.HashMap<>();
        // Records each cause's count before the scans open, so rows from earlier runs do not
        // matter.
        checks.forEach((scan, cause) -> before.put(scan, warnings(cause)));
        // all four open together: every open scan runs on every pass
        for (String scan : List.of("resource", "ips", "uid", "chars")) {
            assertEquals(200, get("/warn/start/event/" + scan + "/scan", admin).code());
        }
        Map<String, Map<String, Object>> latest = new java.util.HashMap<>();
        for (Map.Entry<String, String> check : checks.entrySet()) {
            // three passes each, 2 seconds apart
            List<Map<String, Object>> rows = warningsSince(before.get(check.getKey()) + 2, check.getValue(), 15);
            assertTrue(rows.size() > before.get(check.getKey()) + 2, check.getValue());
            latest.put(check.getKey(), rows.get(rows.size() - 1));
        }
        // each finding is what the list matches, the other log is left out
        Map<String, String> found = Map.of("resource", "source", "ips", "ip", "chars", "source");
        Map<String, String> expected = Map.of("resource", source, "ips", "10.9.9.9", "chars", source);
        for (String scan : checks.keySet()) {
            // metadata holds the matched log entries as JSON array text; exactly one entry shows
            // the other log was left out.
            JSONArray metadata = JSONArray.parseArray((String) latest.get(scan).get("metadata"));
            assertEquals(1, metadata.size(), scan);
            assertEquals(expected.get(scan), metadata.getJSONObject(0).getString(found.get(scan)), scan);
        }
        assertEquals(1, ((Number) latest.get("resource").get("level")).intValue());
        assertTrue(((String) latest.get("chars").get("metadata")).contains(word));
        // a list that matches no log reports nothing
        assertEquals(uidBefore, warnings(uidCause));
        // The three reporting scans each saved at least three warnings above, so at least 9 mails
        // are expected at the bound address.
        assertTrue(awaitMails(email, 9, 5).size() >= 9);
    }
}
