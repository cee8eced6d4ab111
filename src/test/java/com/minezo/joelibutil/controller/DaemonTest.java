/*
 * Drives the background-daemon endpoints and the BackgroundTasks pool through one ordered
 * scenario. Two concurrent open requests race, and only one may win. A task that throws is then
 * followed in t_logs until five rows appear. Three waves of tasks follow: idle threads must take
 * back-to-back hand-overs, and a task submitted while twenty blockers hold the threads must still
 * run once they are released. Finished tasks must then drop out of the private healthMap, read by
 * reflection. Every step depends on the daemons opened at the start and on the pool's state, so
 * the order matters.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minezo.joelibutil.daemon.BackgroundTasks;
import com.minezo.joelibutil.support.ServiceTest;
import com.minezo.joelibutil.util.orign.async.Task;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The background daemons: opened once, failing tasks retried and logged, idle workers take every task, the worker
 * pool shut on close.
 */
class DaemonTest extends ServiceTest {

    @Autowired
    private BackgroundTasks backgroundTasks;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void daemonsOpenOnceAndAFailingTaskIsRetriedThreeTimes() throws Exception {
        String admin = admin();
        // of two requests at once, one opens the daemons and the other is refused
        CompletableFuture<Reply> other = CompletableFuture.supplyAsync(() -> {
            try {
                return get("/daemon/open", admin);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Reply mine = get("/daemon/open", admin);
        // Exactly one of the two replies must carry code 200, and counting them works whichever
        // request won the race.
        assertEquals(1, Stream.of(mine, other.get()).filter(reply -> reply.code() == 200).count());
        // A third open after the race gets the repeat-start refusal message.
        assertEquals("不能重复启动", get("/daemon/open", admin).message());
        // A random six-character suffix keeps this task's log source distinct from rows left by
        // earlier runs against the same database.
        String name = "failing-" + UUID.randomUUID().toString().substring(0, 6);
        backgroundTasks.submitDaemonTask(new Task() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        }.setName(name), name, 0);
        // Polls up to 80 times at 250 ms, about 20 seconds, and stops as soon as five rows carry
        // this task's source.
        long logged = 0;
        for (int i = 0; i < 80 && logged < 5; i++) {
            Thread.sleep(250);
            logged = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_logs WHERE source = ?", Long.class, "后台任务:" + name);
        }
        // Of the five rows, four quote the thrown message and one does not.
        assertEquals(5, logged);
        assertEquals(4, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_logs WHERE source = ? AND message LIKE '%boom%'",
                Long.class, "后台任务:" + name));

        // once the pool holds all its threads, tasks handed over back to back all run while threads are idle
        for (int i = 0; i < 20; i++) {
            backgroundTasks.submitDaemonTask(new Task() {
                @Override
                public void run() {
                }
            }, "warm-up", 0);
        }
        // The pause lets the twenty empty tasks finish, so threads are idle before the hand-over
        // wave.
        Thread.sleep(500);
        CountDownLatch ran = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            backgroundTasks.submitDaemonTask(new Task() {
                @Override
                public void run() {
                    ran.countDown();
                }
            }, "hand-over", 0);
        }
        // On timeout the failure text reports how many of the five tasks never counted down.
        assertTrue(ran.await(5, TimeUnit.SECONDS), ran.getCount() + " tasks dropped");

        // with every thread busy a task is refused, then retried once a thread is free
        CountDownLatch release = new CountDownLatch(1);
        // Twenty tasks park on the release latch so that no thread is free when the overflow task
        // arrives.
        for (int i = 0; i < 20; i++) {
            backgroundTasks.submitDaemonTask(new Task() {
                @Override
                public void run() {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }, "busy", 0);
        }
        CountDownLatch overflow = new CountDownLatch(1);
        backgroundTasks.submitDaemonTask(new Task() {
            @Override
            public void run() {
                overflow.countDown();
            }
        }, "overflow", 0);
        // Releasing the blockers frees threads, and the overflow task must then run within ten
        // seconds.
        release.countDown();
        assertTrue(overflow.await(10, TimeUnit.SECONDS), "refused task never ran");
        // finished tasks leave the health map
        @SuppressWarnings("unchecked")
        Map<String, BackgroundTasks.Health> health = (Map<String, BackgroundTasks.Health>) ReflectionTestUtils.getField(backgroundTasks, "healthMap");
        Set<String> finished = Set.of("warm-up", "hand-over", "busy", "overflow");
        // Polls up to 40 times at 250 ms while any health entry still carries one of these task
        // messages.
        for (int i = 0; i < 40 && health.values().stream().anyMatch(h -> finished.contains(h.getTaskMsg())); i++) {
            Thread.sleep(250);
        }
        assertTrue(health.values().stream().noneMatch(h -> finished.contains(h.getTaskMsg())), "finished entries kept");
        // The scenario ends by closing the daemons it opened.
        assertEquals(200, get("/daemon/close", admin).code());
    }
}
