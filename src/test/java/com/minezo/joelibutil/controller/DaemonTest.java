package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.minezo.joelibutil.daemon.BackgroundTasks;
import com.minezo.joelibutil.support.ServiceTest;
import com.minezo.joelibutil.util.orign.async.Task;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The background daemons: opened once, failing tasks retried and logged, the worker pool shut on close.
 */
class DaemonTest extends ServiceTest {

    @Autowired
    private BackgroundTasks backgroundTasks;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void daemonsOpenOnceAndAFailingTaskIsRetriedThreeTimes() throws Exception {
        String admin = admin();
        openDaemons();
        assertEquals("不能重复启动", get("/daemon/open", admin).message());
        String name = "failing-" + UUID.randomUUID().toString().substring(0, 6);
        backgroundTasks.submitDaemonTask(new Task() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }.setName(name), name, 0);
        long logged = 0;
        for (int i = 0; i < 80 && logged < 5; i++) {
            Thread.sleep(250);
            logged = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_logs WHERE source = ?", Long.class, "后台任务:" + name);
        }
        assertEquals(5, logged);
        assertEquals(4, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_logs WHERE source = ? AND message LIKE '%boom%'",
                Long.class, "后台任务:" + name));
        assertEquals(200, get("/daemon/close", admin).code());
    }
}
