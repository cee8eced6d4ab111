/*
 * Wraps a ThreadPoolExecutor whose sizes, keep-alive, queue and rejection handler are fixed at
 * construction in final fields. initPool then builds the executor from them, so it must run before
 * any task is submitted. Tasks go in through executeRunnable, which returns nothing, or
 * executeCallable, which blocks for the result, and shutdown stops intake. Workers come from the
 * nested factory, which numbers them per pool and makes them non-daemon at normal priority. The
 * enum maps four policy names to JDK rejection handlers.
 */
package com.minezo.joelibutil.util.orign.async;

import com.minezo.joelibutil.util.orign.AssertUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncPool {
    private static final Logger log = LoggerFactory.getLogger(AsyncPool.class);

    private final int CORE_POOL_SIZE;
    private final int MAXIMUM_POOL_SIZE;
    private final long KEEPALIVE_TIME;
    private final TimeUnit TIME_UNIT;
    private final BlockingQueue<Runnable> BLOCKING_QUEUE;
    private final RejectedExecutionHandler REJECT_HANDLER;
    private ThreadPoolExecutor innerPool;

    /**
     * Defaults are 5 core threads, up to 20 threads, idle extras ending after 1 minute, a 20-slot
     * queue, and ABORT. Under ThreadPoolExecutor rules, tasks fill the 5 core threads, then the
     * queue, then extra threads, so 5 + 20 + 15 = 40 tasks can be held at once and the 41st is
     * rejected with RejectedExecutionException.
     */
    protected AsyncPool() {
        CORE_POOL_SIZE = 5;
        MAXIMUM_POOL_SIZE = 20;
        KEEPALIVE_TIME = 1L;
        TIME_UNIT = TimeUnit.MINUTES;
        // The false argument makes the queue non-fair. Each instance built by these first
        // constructors gets its own queue, while the later ones use the queue the caller passes
        // in.
        BLOCKING_QUEUE = new ArrayBlockingQueue<>(20, false);
        REJECT_HANDLER = REJECT_POLICY.ABORT.getHANDLER();
    }

    protected AsyncPool(int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE) {
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEPALIVE_TIME = 1L;
        this.TIME_UNIT = TimeUnit.MINUTES;
        BLOCKING_QUEUE = new ArrayBlockingQueue<>(20, false);
        REJECT_HANDLER = REJECT_POLICY.ABORT.getHANDLER();
    }

    public AsyncPool(int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, long KEEPALIVE_TIME, TimeUnit TIME_UNIT) {
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEPALIVE_TIME = KEEPALIVE_TIME;
        this.TIME_UNIT = TIME_UNIT;
        BLOCKING_QUEUE = new ArrayBlockingQueue<>(20, false);
        REJECT_HANDLER = REJECT_POLICY.ABORT.getHANDLER();
    }

    protected AsyncPool(int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, long KEEPALIVE_TIME, TimeUnit TIME_UNIT, BlockingQueue<Runnable> BLOCKING_QUEUE) {
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEPALIVE_TIME = KEEPALIVE_TIME;
        this.TIME_UNIT = TIME_UNIT;
        this.BLOCKING_QUEUE = BLOCKING_QUEUE;
        REJECT_HANDLER = REJECT_POLICY.ABORT.getHANDLER();
    }

    /**
     * Each enum constant holds a single handler instance, so every pool choosing the same policy
     * shares that object.
     */
    protected AsyncPool(int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, long KEEPALIVE_TIME, TimeUnit TIME_UNIT, BlockingQueue<Runnable> BLOCKING_QUEUE, REJECT_POLICY rejectPolicy) {
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEPALIVE_TIME = KEEPALIVE_TIME;
        this.TIME_UNIT = TIME_UNIT;
        this.BLOCKING_QUEUE = BLOCKING_QUEUE;
        REJECT_HANDLER = rejectPolicy.getHANDLER();
    }

    protected AsyncPool(int CORE_POOL_SIZE, int MAXIMUM_POOL_SIZE, long KEEPALIVE_TIME, TimeUnit TIME_UNIT, BlockingQueue<Runnable> BLOCKING_QUEUE, RejectedExecutionHandler rejectPolicy) {
        this.CORE_POOL_SIZE = CORE_POOL_SIZE;
        this.MAXIMUM_POOL_SIZE = MAXIMUM_POOL_SIZE;
        this.KEEPALIVE_TIME = KEEPALIVE_TIME;
        this.TIME_UNIT = TIME_UNIT;
        this.BLOCKING_QUEUE = BLOCKING_QUEUE;
        REJECT_HANDLER = rejectPolicy;
    }

    /**
     * Each call builds a new executor and a new factory and stores the executor over the previous
     * reference. The factory takes the next global pool number, so worker names differ between
     * calls.
     */
    protected AsyncPool initPool(){
        this.innerPool = new ThreadPoolExecutor(
                this.CORE_POOL_SIZE,
                this.MAXIMUM_POOL_SIZE,
                this.KEEPALIVE_TIME,
                this.TIME_UNIT,
                this.BLOCKING_QUEUE,
                new AsyncPoolThreadFactory(),
                this.REJECT_HANDLER);
        return this;
    }

    /**
     * A rejected task gets whatever the chosen handler does: ABORT throws
     * RejectedExecutionException to this caller, CALLER_RUNS runs the task on this thread, and the
     * discard policies drop a task without telling the caller.
     */
    public void executeRunnable(Runnable pattern){
        AssertUtil.assertNotNull(innerPool);
        innerPool.execute(pattern);
    }

    /**
     * Blocks the caller until the task ends. Any failure, including interruption or an exception
     * thrown by the task, is logged with its cause and returns null, so a null result cannot be
     * told apart from a failure. An interrupt stays set on the caller.
     */
    public <V> V executeCallable(Callable<V> pattern){
        // submit sits outside the try, so a rejection under ABORT reaches the caller instead of
        // being logged. Before initPool, innerPool is null and this line throws
        // NullPointerException.
        Future<V> v = innerPool.submit(pattern);
        try {
            return v.get();
        }catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("线程池执行任务失败, 无法返回有效结果", e);
            return null;
        }
    }

    /**
     * Queued and running tasks still finish, but this does not wait for them. The null check makes
     * the call harmless before initPool or when it is repeated.
     */
    public void shutdown(){
        if (this.innerPool != null && !this.innerPool.isShutdown()){
            this.innerPool.shutdown();
        }
    }

    /**
     * Returns true as soon as shutdown was requested, even while tasks still run, and throws
     * NullPointerException before initPool.
     */
    public boolean isShutDown(){
        return this.innerPool.isShutdown();
    }

    private static class AsyncPoolThreadFactory implements ThreadFactory{
        /**
         * Static, so it is shared by every factory; each factory takes the next number. Names read
         * "JoeLib-ThreadPool-worker-<pool>-thread-<n>", with n counting from 1 in each factory.
         */
        public static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);
        private final ThreadGroup THREAD_GROUP;
        private final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);
        private final String THREAD_NAME_PREFIX;

        AsyncPoolThreadFactory(){
            SecurityManager securityManager = System.getSecurityManager();
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread that built the factory, which is the thread calling initPool.
            this.THREAD_GROUP = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.THREAD_NAME_PREFIX = "JoeLib" + "-ThreadPool-" + "worker-" + POOL_NUMBER.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM use its default.
            Thread thread = new Thread(
                            this.THREAD_GROUP,
                            r,
                            this.THREAD_NAME_PREFIX + "-thread-" + THREAD_NUMBER.getAndIncrement(),
                            0L);
            // A new thread inherits daemon status and priority from the thread creating it.
            // Forcing non-daemon means live workers keep the JVM running until the pool is shut
            // down.
            if (thread.isDaemon()){
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY){
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    }

    public enum REJECT_POLICY{
        DISCARD(new ThreadPoolExecutor.DiscardPolicy()),
        DISCARD_OLDEST(new ThreadPoolExecutor.DiscardOldestPolicy()),
        ABORT(new ThreadPoolExecutor.AbortPolicy()),
        CALLER_RUNS(new ThreadPoolExecutor.CallerRunsPolicy());

        private final RejectedExecutionHandler HANDLER;

        REJECT_POLICY(final RejectedExecutionHandler HANDLER) {
            this.HANDLER = HANDLER;
        }

        public RejectedExecutionHandler getHANDLER() {
            return HANDLER;
        }
    }

    public int getCORE_POOL_SIZE() {
        return CORE_POOL_SIZE;
    }

    public int getMAXIMUM_POOL_SIZE() {
        return MAXIMUM_POOL_SIZE;
    }

    public long getKEEPALIVE_TIME() {
        return KEEPALIVE_TIME;
    }

    public TimeUnit getTIME_UNIT() {
        return TIME_UNIT;
    }

    /**
     * Returns the queue the executor works from, so changes to it affect pending tasks.
     */
    public BlockingQueue<Runnable> getBLOCKING_QUEUE() {
        return BLOCKING_QUEUE;
    }

    public RejectedExecutionHandler getREJECT_HANDLER() {
        return REJECT_HANDLER;
    }

    /**
     * Null until initPool is called.
     */
    public ThreadPoolExecutor getInnerPool() {
        return innerPool;
    }
}
