/*
 * Runs submitted tasks on a replaceable worker pool and tracks each run in a status map, while a
 * separate fixed pool hosts the loops that keep that map up to date. submitDaemonTask records a
 * Health entry under a fresh id, and the worker moves that entry from waiting to running, then to
 * success or failure. daemonProvider periodically queues checkHealth and then removeUselessValue
 * on a four-slot queue, which the loop from startDaemon runs one job at a time. checkHealth logs
 * and resubmits failures, and removeUselessValue drops finished entries.
 */
package com.minezo.joelibutil.daemon;

import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.async.AsyncPool;
import com.minezo.joelibutil.util.orign.async.AsyncPoolFactory;
import com.minezo.joelibutil.util.orign.async.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.stereotype.Component;

/**
 * @ClassName BackgroundTasks
 * @Description 后台异步任务管理器
 **/
@Component
public class BackgroundTasks {

    private final LogsService logsService;

    public BackgroundTasks(LogsService logsService) {
        this.logsService = logsService;
    }

    /**
     * 线程池, 执行具体的工作任务
     */
    private volatile AsyncPool pool = AsyncPoolFactory.getInstance().createAsyncPool(20,20, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), AsyncPool.REJECT_POLICY.ABORT);   // 直接交给空闲线程, 不排队; 所有线程都忙时拒绝, 任务记为失败后重试

    /**
     * 线程池, 执行后台守护工作任务, 不会因为shutDown而停止
     */
    private final AsyncPool qcPool = AsyncPoolFactory.getInstance().createAsyncPool(15, 15); // 固定大小15的线程池

    /**
     * 守护任务等待队列, 存储相关的任务
     */
    private final BlockingQueue<Runnable> qcQueue = new LinkedBlockingDeque<>(4);

    /**
     * 任务执行健康状态判定实体, Key为任务的id值
     */
    private final ConcurrentHashMap<String, Health> healthMap = new ConcurrentHashMap<>();

    /*
        开始后台任务守护
     */
    public void startDaemon() {
        // The loop takes one queued job at a time on a single qcPool thread, so when this is
        // started once, checkHealth and removeUselessValue never run at the same time. An
        // interrupt ends the loop.
        qcPool.executeRunnable(() -> {
            try {
                while (true) {
                    Runnable task = qcQueue.take();   // 该行代码阻塞了线程，忽略此风险
                    task.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /*
        定期向守护队列添加健康检测与清理任务
     */
    public void daemonProvider(long mills) {
        String taskName = "后台健康检测任务添加任务";
        // The loop sleeps first, so the first checks come one interval after the call. Each cycle
        // queues checkHealth before removeUselessValue, so failed entries are turned into DEL
        // entries before the cleanup scans the map.
        qcPool.executeRunnable(() -> {
            while (true) {
                try {
                    Thread.sleep(mills);
                } catch (InterruptedException e) {
                    // An interrupt ends this provider loop.
                    Thread.currentThread().interrupt();
                    return;
                }
                // With only four slots, an offer fails when the consumer falls behind. If the
                // first offer fails, the second is not tried, and either failure writes a warning
                // log.
                if (!(qcQueue.offer(this::checkHealth) && qcQueue.offer(this::removeUselessValue))) {
                    createAndSaveLog(taskName, new RuntimeException("添加任务失败"));
                }
            }
        });
    }

    /*
        提交任务到线程池中执行
     */
    public void submitDaemonTask(Task origin, String taskMsg, int curRetry) {
        // Each submission, retries included, gets its own entry. curRetry carries the count so
        // far, which is 0 for a fresh task.
        Health health = new Health()
                .setStatus(new AtomicInteger(Health.WAIT_STATUS))
                .setTask(new AtomicReference<>(origin))
                .setTaskMsg(taskMsg)
                .setRetryNum(new AtomicInteger(curRetry));
        String key = IDUtils.getIdFromSnowFlakeBaseOnMulti();  // id为每一个任务的唯一值
        // The entry is stored before execution so that the worker's healthMap.get(key) finds it.
        // WAIT and RUNNING entries are never removed by removeUselessValue.
        healthMap.put(key, health);
        try {
            pool.executeRunnable(() -> {
                healthMap.get(key).getStatus().set(Health.RUNNING_STATUS);
                try {
                    origin.run();
                    healthMap.get(key).getStatus().set(Health.SUCCESS_STATUS);
                } catch (Throwable e) {
                    // Any Throwable, errors included, is recorded here instead of escaping the
                    // worker, which leaves checkHealth to log it and retry.
                    healthMap.get(key).setThrowable(new AtomicReference<>(e)).getStatus().set(Health.FAIL_STATUS);
                }
            });
        } catch (RejectedExecutionException e) {
            // A refused task fails like one that threw, so checkHealth logs and retries it.
            health.setThrowable(new AtomicReference<>(e)).getStatus().set(Health.FAIL_STATUS);
        }
    }

    /*
        检测执行失败的任务, 记录日志并重试
     */
    private void checkHealth() {
        healthMap.forEach((s, health) -> {
            int healthVal = health.getStatus().get();
            if (healthVal == Health.FAIL_STATUS) {
                // Every failure is logged, including the last one, which then gets a second log
                // saying that retries are exhausted.
                createAndSaveLog(health.taskMsg, health.getThrowable().get());   // 记录日志
                // Example: a task submitted with 0 that keeps failing reaches counts 1, 2 and 3
                // and is resubmitted each time. At 4 it exceeds MAX_RETRY_NUM and is dropped, so
                // it runs four times in total.
                if (health.getRetryNum().addAndGet(1) <= Health.MAX_RETRY_NUM) {  // 重试
                    Task task = health.getTask().get();
                    submitDaemonTask(task, health.taskMsg, health.getRetryNum().get());
                } else {
                    createAndSaveLog(health.taskMsg, new RuntimeException("重试到达最大阈值, 无法重试," +
                            " 当前任务永久失效"));
                }
                // The retry lives under a new key and this entry becomes DEL, so each failure is
                // handled only once.
                health.getStatus().set(Health.DEL_STATUS);   // 等待删除
            }
        });
    }

    /*
        删除无效Value, 即Status=5的value及已成功的value
     */
    private void removeUselessValue() {
        // DEL and SUCCESS entries are removed. Keys are collected first and removed after the scan.
        ArrayList<String> removeList = new ArrayList<>();
        healthMap.forEach((s, health) -> {
            // FAIL entries are not removed here; they stay until checkHealth has turned them into
            // DEL.
            if (health.getStatus().get() == Health.DEL_STATUS || health.getStatus().get() == Health.SUCCESS_STATUS) {
                removeList.add(s);
            }
        });
        removeList.forEach(healthMap::remove);
    }

    /*
        创建并保存日志
     */
    private void createAndSaveLog(String taskMsg, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // The stack trace is flattened into the log record with one frame per line.
        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            sb.append(stackTraceElement.toString()).append("\n");
        }
        Log log = new Log()
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())    // id为默认使用雪花算法
                .setSource("后台任务:" + taskMsg)
                .setMessage(throwable.toString())
                .setLevel(LOG_LEVEL.WARN.getValue())
                .setTimestamp(new Date())
                .setUserId("后台自动化")
                .setIpAddress("0:0:0:0:0:0")
                .setStackTrace(sb.toString());
        logsService.saveLog2Db(log);
    }

    /*
        创建并保存日志
     */
    private void createAndSaveLog(String taskMsg) {
        // Unlike the other overload, this writes an INFO record with a fixed SUCCESS message and
        // no stack trace.
        Log log = new Log()
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())    // id为默认使用雪花算法
                .setSource("后台任务:" + taskMsg)
                .setMessage("SUCCESS")
                .setLevel(LOG_LEVEL.INFO.getValue())
                .setTimestamp(new Date())
                .setUserId("后台自动化")
                .setIpAddress("0:0:0:0:0:0");
        logsService.saveLog2Db(log);
    }

    /*
        关闭pool线程池中的所有线程, 相当于关闭所有任务
     */
    public synchronized void closeAllTask() {
        // Only pool is replaced; qcPool and its daemon loops keep running. The replacement is 5–50
        // threads with a queue of 10, unlike the initial 20/20 with no queue. A task refused by
        // a closed pool fails and is retried by checkHealth.
        if (!pool.isShutDown()) {
            // New submissions read the volatile field and go to the replacement pool instead of
            // the old one.
            pool.shutdown();
            pool = AsyncPoolFactory.getInstance().createAsyncPool(5, 50, 30L, TimeUnit.SECONDS,
                            new LinkedBlockingDeque<Runnable>(10), AsyncPool.REJECT_POLICY.ABORT);
        }
    }

    /**
     * Callers get whichever pool is current. After closeAllTask, a reference taken earlier still
     * points at the shut-down pool.
     */
    public AsyncPool getPool() {
        return pool;
    }

    /**
     * The other daemons run their long-lived loops on this pool and share its threads with
     * startDaemon and daemonProvider.
     */
    public AsyncPool getQcPool() {
        return qcPool;
    }

    /*
        任务执行状态实体
     */
    @Data
    @Accessors(chain = true)
    public static class Health {

        /**
         * 当前守护任务执行状态
         */
        private AtomicInteger status;

        /**
         * 重试次数
         */
        private AtomicInteger retryNum;

        /**
         * 最大重试次数
         */
        private static final int MAX_RETRY_NUM = 3;

        /**
         * 当前守护任务名称
         */
        private volatile String taskMsg;

        /**
         * 当前任务的异常
         */
        private AtomicReference<Throwable> throwable;

        /**
         * 当前任务快照引用
         */
        private AtomicReference<Task> task;

        /**
         * status值为1, 表示任务即将执行
         */
        private static final int WAIT_STATUS = 1;

        /**
         * status值为2, 表示任务执行中
         */
        private static final int RUNNING_STATUS = 2;

        /**
         * status值为3, 表示任务执行成功
         */
        private static final int SUCCESS_STATUS = 3;

        /**
         * status值为4, 表示任务执行失败
         */
        private static final int FAIL_STATUS = 4;

        /**
         * status值为5, 表示任务无效, 即需要删除
         */
        private static final int DEL_STATUS = 5;
    }
}
