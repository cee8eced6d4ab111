/*
 * Keeps one process-wide AsyncPool in a static volatile field and hands it out through a lazily
 * created factory singleton. The createAsyncPool overloads check their arguments with confirmParam
 * and then build and initialize a pool only if none exists yet, so the first successful call fixes
 * the pool's settings. The changeAsyncPool overloads read the current pool's settings through its
 * getters, swap in the one new value, and replace the stored pool, but only when the current pool
 * reports isShutDown(). Both kinds of method share the static pool field, and each changeAsyncPool
 * call needs a pool to have been created first.
 */
package com.minezo.joelibutil.util.orign.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncPoolFactory {

    /**
     * 日志输出
     */
    private final static Logger LOG = LoggerFactory.getLogger(AsyncPoolFactory.class);

    /**
     * 单例模式
     */
    private static volatile AsyncPoolFactory asyncPoolFactory;

    /**
     * 线程池
     */
    private static volatile AsyncPool asyncPool;

    /**
     * 锁
     */
    private static final Object LOCK = new Object();

    /**
     * 构造函数私有化
     */
    private AsyncPoolFactory() {
    }

    /**
     * 获取factory的单例对象
     */
    public static AsyncPoolFactory getInstance() {
        // The first null check skips the lock once the instance exists. The second check, inside
        // the lock, stops two threads that both saw null from each creating an instance. Because
        // the field is volatile, other threads see the finished object as soon as its reference is
        // set.
        if (asyncPoolFactory == null) {
            synchronized (LOCK) {
                if (asyncPoolFactory == null) {
                    asyncPoolFactory = new AsyncPoolFactory();
                }
            }
        }
        return asyncPoolFactory;
    }

    /**
     * 使用默认参数创建asyncPool
     */
    public AsyncPool createAsyncPool() {
        // Uses the same double-checked pattern as getInstance, on the shared LOCK. If a pool
        // already exists, it is returned as is and no default settings are applied.
        if (asyncPool == null) {
            synchronized (LOCK) {
                if (asyncPool == null) {
                    asyncPool = (new AsyncPool()).initPool();
                }
            }
        }
        return asyncPool;
    }

    /**
     * 指定核心线程数, 最大线程数, 其他参数使用默认值, 创建线程池
     */
    public AsyncPool createAsyncPool(final int corePoolSize, final int maximumPoolSize) {
        // Validation runs before the existing-pool check. Bad sizes therefore return null even
        // when a pool already exists. With valid sizes and an existing pool, the given sizes are
        // ignored and the stored pool is returned.
        if (!this.confirmParam(corePoolSize, maximumPoolSize, null)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool == null) {
            synchronized (LOCK) {
                if (asyncPool == null) {
                    asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize)).initPool();
                }
            }
        }
        return asyncPool;
    }

    /**
     * 指定核心线程数, 最大线程数, 线程空闲时存活时间, 存活时间单位, 其他参数使用默认值, 创建线程池
     */
    public AsyncPool createAsyncPool(final int corePoolSize, final int maximumPoolSize, final long keepAliveTime, final TimeUnit timeUnit) {
        // keepAliveTime is boxed to a Long here, so it is checked. timeUnit is not checked and
        // goes straight to the AsyncPool constructor.
        if (!this.confirmParam(corePoolSize, maximumPoolSize, keepAliveTime)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool == null) {
            synchronized (LOCK) {
                if (asyncPool == null) {
                    asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit)).initPool();
                }
            }
        }
        return asyncPool;
    }

    /**
     * 指定核心线程数, 最大线程数, 线程空闲时存活时间, 存活时间单位, 阻塞队列, 
     * 其他参数使用默认值, 创建线程池
     * @param corePoolSize 核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime 线程空闲时存活时间
     * @param timeUnit 存活时间单位
     * @param blockingQueue 阻塞队列
     */
    public AsyncPool createAsyncPool(final int corePoolSize,
                                     final int maximumPoolSize,
                                     final long keepAliveTime,
                                     final TimeUnit timeUnit,
                                     final BlockingQueue<Runnable> blockingQueue) {
        // Only the two sizes and the keep-alive time are checked. The queue is passed to AsyncPool
        // without any check.
        if (!this.confirmParam(corePoolSize, maximumPoolSize, keepAliveTime)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool == null) {
            synchronized (LOCK) {
                if (asyncPool == null) {
                    asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue)).initPool();
                }
            }
        }
        return asyncPool;
    }

    /**
     * 指定核心线程数, 最大线程数, 线程空闲时存活时间, 存活时间单位, 阻塞队列, 拒绝策略, 与其他参数使用默认值, 创建线程池
     * @param corePoolSize 核心线程数
     * @param maximumPoolSize 最大线程数
     * @param keepAliveTime 线程空闲时存活时间
     * @param timeUnit 存活时间单位
     * @param blockingQueue 阻塞队列
     * @param rejectPolicy 拒绝策略
     */
    public AsyncPool createAsyncPool(final int corePoolSize,
                                     final int maximumPoolSize,
                                     final long keepAliveTime,
                                     final TimeUnit timeUnit,
                                     final BlockingQueue<Runnable> blockingQueue,
                                     final AsyncPool.REJECT_POLICY rejectPolicy) {
        // The enum policy goes to its own AsyncPool constructor. The change methods instead pass
        // the RejectedExecutionHandler taken from the old pool.
        if (!this.confirmParam(corePoolSize, maximumPoolSize, keepAliveTime)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool == null) {
            synchronized (LOCK) {
                if (asyncPool == null) {
                    asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue, rejectPolicy)).initPool();
                }
            }
        }
        return asyncPool;
    }

    /**
     * 指定timeUnit参数, 修改线程池
     * @param newTimeUnit 存活时间单位
     */
    public AsyncPool changeAsyncPool(final TimeUnit newTimeUnit) {
        // The pool is rebuilt only when the current one reports isShutDown(). Otherwise a warning
        // is logged and the unchanged pool is returned. The new time unit is not validated.
        if (asyncPool.isShutDown()) {
            // Every other setting is read from the old pool, so only the time unit differs in the
            // replacement.
            final long keepaliveTime = asyncPool.getKEEPALIVE_TIME();
            final RejectedExecutionHandler rejectHandler = asyncPool.getREJECT_HANDLER();
            final int corePoolSize = asyncPool.getCORE_POOL_SIZE();
            final int maximumPoolSize = asyncPool.getMAXIMUM_POOL_SIZE();
            final BlockingQueue<Runnable> blockingQueue = asyncPool.getBLOCKING_QUEUE();
            // The replacement is stored in the shared static field, so later createAsyncPool calls
            // return it instead of building a new pool.
            asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepaliveTime, newTimeUnit, blockingQueue, rejectHandler)).initPool();
            return asyncPool;
        } else {
            LOG.warn("线程池仍有任务在执行, 无法修改");
            return asyncPool;
        }
    }

    /**
     * 指定keepAliveTime参数, 修改线程池
     * @param newKeepaliveTime 存活时间
     */
    public AsyncPool changeAsyncPool(final long newKeepaliveTime) {
        // Passing null for both sizes limits validation to the keep-alive time. For example, 0
        // returns null without touching the stored pool.
        if (!this.confirmParam(null, null, newKeepaliveTime)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool.isShutDown()) {
            final TimeUnit timeUnit = asyncPool.getTIME_UNIT();
            final RejectedExecutionHandler rejectHandler = asyncPool.getREJECT_HANDLER();
            final int corePoolSize = asyncPool.getCORE_POOL_SIZE();
            final int maximumPoolSize = asyncPool.getMAXIMUM_POOL_SIZE();
            final BlockingQueue<Runnable> blockingQueue = asyncPool.getBLOCKING_QUEUE();
            asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, newKeepaliveTime, timeUnit, blockingQueue, rejectHandler)).initPool();
            return asyncPool;
        } else {
            LOG.warn("线程池仍有任务在执行, 无法修改");
            return asyncPool;
        }
    }

    /**
     * 指定corePoolSize, maximumPoolSize参数, 修改线程池
     * @param newCorePoolSize 核心线程数
     * @param newMaximumPoolSize 最大线程数
     */
    public AsyncPool changeAsyncPool(final int newCorePoolSize, final int newMaximumPoolSize) {
        // The two sizes are checked against each other, so (8, 4) returns null. The old pool's
        // time settings, handler and queue carry over into the replacement.
        if (!this.confirmParam(newCorePoolSize, newMaximumPoolSize, null)) {
            LOG.error("参数错误, 创建失败");
            return null;
        }
        if (asyncPool.isShutDown()) {
            final TimeUnit timeUnit = asyncPool.getTIME_UNIT();
            final long keepaliveTime = asyncPool.getKEEPALIVE_TIME();
            final RejectedExecutionHandler rejectHandler = asyncPool.getREJECT_HANDLER();
            final BlockingQueue<Runnable> blockingQueue = asyncPool.getBLOCKING_QUEUE();
            asyncPool = (new AsyncPool(newCorePoolSize, newMaximumPoolSize, keepaliveTime, timeUnit, blockingQueue, rejectHandler)).initPool();
            return asyncPool;
        } else {
            LOG.warn("线程池仍有任务在执行, 无法修改");
            return asyncPool;
        }
    }

    /**
     * 指定rejectPolicy参数, 修改线程池
     * @param newRejectPolicy 拒绝策略
     */
    public AsyncPool changeAsyncPool(final AsyncPool.REJECT_POLICY newRejectPolicy) {
        // The enum policy takes the place of the old handler, so this overload uses the
        // REJECT_POLICY constructor instead of the handler one.
        if (asyncPool.isShutDown()) {
            final TimeUnit timeUnit = asyncPool.getTIME_UNIT();
            final long keepaliveTime = asyncPool.getKEEPALIVE_TIME();
            final int corePoolSize = asyncPool.getCORE_POOL_SIZE();
            final int maximumPoolSize = asyncPool.getMAXIMUM_POOL_SIZE();
            final BlockingQueue<Runnable> blockingQueue = asyncPool.getBLOCKING_QUEUE();
            asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepaliveTime, timeUnit, blockingQueue, newRejectPolicy)).initPool();
            return asyncPool;
        } else {
            LOG.warn("线程池仍有任务在执行, 无法修改");
            return asyncPool;
        }
    }

    /**
     * 指定blockingQueue参数, 修改线程池
     * @param newBlockingQueue 阻塞队列
     */
    public AsyncPool changeAsyncPool(final BlockingQueue<Runnable> newBlockingQueue) {
        // The new queue is not validated, and the old pool's queue is not carried over.
        if (asyncPool.isShutDown()) {
            final TimeUnit timeUnit = asyncPool.getTIME_UNIT();
            final RejectedExecutionHandler rejectHandler = asyncPool.getREJECT_HANDLER();
            final long keepaliveTime = asyncPool.getKEEPALIVE_TIME();
            final int corePoolSize = asyncPool.getCORE_POOL_SIZE();
            final int maximumPoolSize = asyncPool.getMAXIMUM_POOL_SIZE();
            asyncPool = (new AsyncPool(corePoolSize, maximumPoolSize, keepaliveTime, timeUnit, newBlockingQueue, rejectHandler)).initPool();
            return asyncPool;
        } else {
            LOG.warn("线程池仍有任务在执行, 无法修改");
            return asyncPool;
        }
    }

    /**
     * 校验参数
     */
    private boolean confirmParam(final Integer corePoolSize, final Integer maximumPoolSize, final Long keepAliveTime) {
        // A null argument means "not checked", and every non-null value must be strictly positive.
        // For example, (4, 8, 0L) fails on the keep-alive time. The core size may not exceed the
        // maximum size.
        return (corePoolSize == null || corePoolSize > 0) &&
                (maximumPoolSize == null || maximumPoolSize > 0) &&
                (corePoolSize == null || maximumPoolSize == null || corePoolSize <= maximumPoolSize) &&
                (keepAliveTime == null || keepAliveTime > 0);
    }
}
