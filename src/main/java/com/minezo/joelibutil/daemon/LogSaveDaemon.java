/*
 * Periodically saves logs through saveLog2ES, using the shared background task machinery for
 * tracking and retries. provider queues a fresh save task each cycle while the LOG_SAVE switch is
 * on, and consumer moves queued tasks into BackgroundTasks.submitDaemonTask. Both loops occupy
 * threads of the shared qcPool, so both must be started for any save to happen.
 */
package com.minezo.joelibutil.daemon;

import com.minezo.joelibutil.enums.LOG_SAVE_FUNCTION;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.async.Task;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class LogSaveDaemon {

    private final BackgroundTasks backgroundTasks;

    private final LogsService logsService;

    private final LogSaveProperties logSaveProperties;

    private final BlockingQueue<Task> queue = new LinkedBlockingDeque<>();

    private static final String TASK_NAME = "定期保存日志数据";

    /*
        消费者
     */
    public void consumer() {
        // Each task enters with retry count 0 under the fixed task name, so its failures are
        // logged and retried by BackgroundTasks.
        backgroundTasks.getQcPool().executeRunnable(() -> {
            try {
                while (true) {
                    Task take = queue.take();
                    backgroundTasks.submitDaemonTask(take, TASK_NAME, 0);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /*
        生产者
     */
    public void provider() {
        backgroundTasks.getQcPool().executeRunnable(() -> {
            while (true) {
                try {
                    // The interval is reread every cycle, so a changed saveTime or timeUnit takes
                    // effect after the current sleep. The offer comes before the sleep, so the
                    // first save is queued immediately.
                    long millis = DateUtil.getMillis(logSaveProperties.getSaveTime(), logSaveProperties.getTimeUnit());
                    // When the switch is off, the loop keeps ticking without queuing anything, so
                    // turning the switch back on resumes saving at the next cycle.
                    if (LOG_SAVE_FUNCTION.LOG_SAVE.getOpen().get()) {
                        if (!queue.offer(saveLogtask())) {
                            log.warn("提交日志保存任务失败");
                        }
                    }
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        });
    }

    public Task saveLogtask() {
        return new Task() {
            @Override
            public void run() {
                try {
                    logsService.saveLog2ES(logSaveProperties.getStartTime(), logSaveProperties.getEndTime());
                } catch (Exception e) {
                    log.error(e.getMessage());
                    throw e;
                }
            }
        }.setName(TASK_NAME);
    }
}
