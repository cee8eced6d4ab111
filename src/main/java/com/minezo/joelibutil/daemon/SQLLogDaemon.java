/*
 * Periodically copies the current day's SQL log records through saveAllSQLLog2ES, using the same
 * producer, queue and consumer layout as the log save daemon. eventForSaveSQLLog2ESProvider queues
 * a task each cycle while the SQL_SAVE switch is on. consumer hands each queued task to
 * BackgroundTasks.submitDaemonTask, which tracks failures and retries. Both loops occupy threads
 * of the shared qcPool.
 */
package com.minezo.joelibutil.daemon;

import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.enums.SQL_FUNCTION;
import com.minezo.joelibutil.service.SqlLogService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.async.Task;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SQLLogDaemon {

    private final BackgroundTasks backgroundTasks;

    private final SqlLogService sqlLogService;

    private final LogSaveProperties logSaveProperties;

    public SQLLogDaemon(BackgroundTasks backgroundTasks,
                        SqlLogService sqlLogService, LogSaveProperties logSaveProperties) {
        this.backgroundTasks = backgroundTasks;
        this.sqlLogService = sqlLogService;
        this.logSaveProperties = logSaveProperties;
    }

    private final BlockingQueue<Task> queue = new LinkedBlockingDeque<>();

    private static final String SAVE_SQL_2_ES_TASK = "SAVE_SQL_2_ES_TASK";

    /**
     * 消费者
     */
    public void consumer() {
        backgroundTasks.getQcPool().executeRunnable(() -> {
            try {
                while (true) {
                    Task take = queue.take();
                    // The task's own name, here SAVE_SQL_2_ES_TASK, becomes the message used in
                    // failure logs, and the retry count starts at 0.
                    backgroundTasks.submitDaemonTask(take, take.getName(), 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /*
        SQL语句提交生产者
     */
    public void eventForSaveSQLLog2ESProvider() {
        backgroundTasks.getQcPool().executeRunnable(() -> {
            while (true) {
                try {
                    // The interval is recomputed on each pass, so property changes apply after the
                    // current sleep. The first task is queued before any sleep.
                    long millis = DateUtil.getMillis(logSaveProperties.getSaveTime(), logSaveProperties.getTimeUnit());
                    // Because && stops at a false first operand, the offer is only attempted while
                    // the switch is on. A closed switch queues nothing and logs nothing.
                    if (SQL_FUNCTION.SQL_SAVE.getOpen().get() && !queue.offer(eventForSaveSQLLog2ES())) {
                        log.warn("SQL日志保存任务提交失败");
                    }
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
    }

    public Task eventForSaveSQLLog2ES() {
        return new Task() {
            @Override
            public void run() {
                // The date is read when the task runs, not when it is queued, so a retry that runs
                // on a later day collects that day's records.
                String today = DateUtil.formatDate(DateUtil.now(), "yyyy-MM-dd");
                List<SqlLog> sqlLogList = sqlLogService.getTodaySQL(today);
                // No exception is caught here, so a failure in either call reaches
                // submitDaemonTask and triggers a retry.
                sqlLogService.saveAllSQLLog2ES(sqlLogList);
            }
        }.setName(SAVE_SQL_2_ES_TASK);
    }
}
