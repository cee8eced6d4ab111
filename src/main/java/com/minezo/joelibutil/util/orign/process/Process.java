/*
 * Tracks progress of a batch of work units with a total count, a finished count and a done flag,
 * each held in an atomic holder. startTask creates a Process, stores it in the HttpSession under
 * TASK_PROCESS plus its ID, and returns it. Workers then call finish as units complete, while
 * pollers read getPercent or getFinished. getPercent computes the percentage from the two counters
 * each time it is called, so it never goes stale.
 */
package com.minezo.joelibutil.util.orign.process;

import com.minezo.joelibutil.util.orign.IDUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Process {
    private final static Logger log = LoggerFactory.getLogger(Process.class);
    /**
     * Session attribute prefix; the full key is this prefix plus the task ID, so a poller can
     * rebuild the key from the ID alone.
     */
    public static final String TASK_PROCESS = "task-process:";
    private volatile AtomicInteger task;
    private volatile AtomicInteger finishTask;
    private volatile AtomicBoolean finished;
    private volatile AtomicReference<Double> percent;
    private final String TASK_ID;

    /**
     * Puts the new process into the session before returning it, so the session entry already
     * exists by the time the caller holds the ID.
     */
    protected static Process startTask(HttpSession session, int taskSum) {
        Process process = new Process(taskSum);
        session.setAttribute(TASK_PROCESS + process.getTASK_ID(), process);
        return process;
    }

    private Process(int allTask) {
        this.task = new AtomicInteger(allTask);
        this.finishTask = new AtomicInteger(0);
        this.finished = new AtomicBoolean(false);
        this.percent = new AtomicReference<>(0d);
        this.TASK_ID = IDUtils.getIdFromSnowFlakeBaseOnSingle();
    }

    public double getPercent() {
        int finishTask = this.finishTask.get();
        int allTask = this.task.get();
        // 没有任务时返回0, 避免除以0
        if (allTask == 0) {
            return 0;
        }
        // For example, 3 of 4 done gives (3 / 4) * 100 = 75.0; the double cast keeps integer
        // division from yielding 0.
        return ((double) finishTask / allTask) * 100;
    }

    public void finish(int task) {
        this.finishTask.getAndAdd(task);
        // When more units finish than were planned, the total is raised to match, so getPercent
        // then reports exactly 100.
        if (this.finishTask.get() > this.task.get()) {
            log.error("处理了比预期多的任务, 线程执行有问题!");
            this.task.set(finishTask.get());
            this.finished.set(true);
        } else if (this.finishTask.get() == this.task.get()) {
            // 将完成设置为true
            this.finished.set(true);
        } else {
            // 当然没有全部完成, 设置百分比
            this.percent.set(this.getPercent());
        }
    }

    /**
     * Returns the live counter itself, so any change made through it also affects getPercent and
     * finish.
     */
    public AtomicInteger getTask() {
        return this.task;
    }

    public Process setTask(final AtomicInteger task) {
        this.task = task;
        return this;
    }

    public AtomicInteger getFinishTask() {
        return this.finishTask;
    }

    public AtomicBoolean getFinished() {
        return this.finished;
    }

    public String getTASK_ID() {
        return this.TASK_ID;
    }
}
