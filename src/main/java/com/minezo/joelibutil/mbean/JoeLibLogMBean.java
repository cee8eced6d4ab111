/*
 * Publishes logging statistics as a Spring-exported JMX resource whose getters only read
 * process-wide static state held in the nested LogMBean holder. Running totals are plain atomic
 * longs. Per-minute figures live in maps keyed by the current time text at minute precision, so
 * every read rebuilds a key from the clock and looks up the matching entry. CacheKey and
 * CacheMethodValue define equality by content, which lets a freshly built key or method record
 * find an entry stored earlier.
 */
package com.minezo.joelibutil.mbean;

import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.util.orign.DateUtil;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@ManagedResource(objectName = "com.minezo.joelibutil:type=Log,name=JoeLibLogMBean")
@Component
public class JoeLibLogMBean {
    public static final Object LOG_COUNT_LOCK = new Object();
    public static final Object METHOD_COUNT_LOCK = new Object();
    public static final Object SLOW_SQL_COUNT_LOCK = new Object();
    public static final Object METHOD_VALUE_LOCK = new Object();

    /**
     * Soft-reference wrapper used as a map key; equality and hash come from the wrapped value, so
     * two keys made from equal strings such as the same minute text select the same map entry.
     */
    public static final class CacheKey<T> extends SoftReference<T> {
        /**
         * Kept as a strong field so equals and hashCode can always read the value without going
         * through get().
         */
        private final T referent;

        public CacheKey(T referent) {
            super(referent);
            this.referent = referent;
        }

        public CacheKey(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
            this.referent = referent;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null)
                return false;
            if (!(other instanceof CacheKey))
                return false;
            // Compares this key's value against the other key's get(), so a mismatch in value, not
            // identity, decides equality.
            return referent.equals((((CacheKey) other).get()));
        }

        @Override
        public int hashCode() {
            return referent.hashCode();
        }
    }

    /**
     * Process-wide counters. Each per-minute map is keyed by the time text in the pattern
     * yyyy-MM-dd HH:mm, so all events in one minute share a single entry.
     */
    public static final class LogMBean {
        private LogMBean() {
        }

        //日志总数
        public static final AtomicLong TOTAL_LOG_COUNT = new AtomicLong(0L);
        //慢SQL总数
        public static final AtomicLong TOTAL_SLOW_SQL_LOG_COUNT = new AtomicLong(0L);
        //当前时间的日志总数
        public static final ConcurrentMap<CacheKey<String>, AtomicLong>
                CUR_LOG_COUNT_MAP = new ConcurrentHashMap<>();
        //当前时间的慢SQL总数
        public static final ConcurrentMap<CacheKey<String>, AtomicLong>
                CUR_SLOW_SQL_LOG_COUNT_MAP = new ConcurrentHashMap<>();
        //当前时间的方法总数
        public static final ConcurrentMap<CacheKey<String>, ConcurrentHashMap<CacheMethodValue, CacheMethodValue>>
                CUR_METHOD_COUNT_MAP = new ConcurrentHashMap<>();
    }

    @Data
    @Accessors(chain = true)
    public static final class CacheMethodValue implements Serializable {
        private String className;
        private String methodName;
        private List<LOG_LEVEL> level = new CopyOnWriteArrayList<>();
        private List<Date> occurTime = new CopyOnWriteArrayList<>();
        private List<Long> duration = new CopyOnWriteArrayList<>();
        private List<String> userId = new CopyOnWriteArrayList<>();
        /**
         * Left null until set through the chained setter, since no initializer is given.
         */
        private AtomicLong counts;
        private static final long serialVersionUID = 8868L;

        @Override
        public int hashCode() {
            // Hashes the joined text, so a record with class "A" and method "b" hashes as the
            // string "A.b"; null names join as "null".
            return (className + "." + methodName).hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == null)
                return false;
            if (!(other instanceof CacheMethodValue))
                return false;
            CacheMethodValue obj = (CacheMethodValue) other;
            // Matches the hash rule above: records whose joined "class.method" text is equal are
            // one key, whatever their lists hold.
            return (className + "." + methodName)
                    .equals(obj.getClassName() + "." + obj.getMethodName());
        }
    }

    /**
     * 获取总日志数
     *
     * @return java.lang.Long
     */
    @ManagedAttribute
    public Long getTotalLogCount() {
        return LogMBean.TOTAL_LOG_COUNT.get();
    }

    /**
     * 获取总慢SQL数
     *
     * @return java.lang.Long
     */
    @ManagedAttribute
    public Long getTotalSlowSqlLogCount() {
        return LogMBean.TOTAL_SLOW_SQL_LOG_COUNT.get();
    }

    /**
     * 获取精确到分钟级别的当前慢SQL数量
     *
     * @return java.lang.Long
     */
    @ManagedAttribute
    public Long getCurSlowSqlLogCount() {
        // Rebuilds the key from the present minute, so a read made just after the minute changes
        // finds no entry yet.
        AtomicLong atomicLong = LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.get(new CacheKey<>(DateUtil.now("yyyy-MM-dd HH:mm")));
        // A minute with no recorded entry reports zero rather than null.
        return atomicLong == null ? 0L : atomicLong.get();
    }

    /**
     * 获取精确到分钟级别的当前日志数量
     *
     * @return java.lang.Long
     */
    @ManagedAttribute
    public Long getCurLogCount() {
        // Same per-minute lookup as the slow SQL count, against the general log map.
        AtomicLong atomicLong = LogMBean.CUR_LOG_COUNT_MAP.get(new CacheKey<>(DateUtil.now("yyyy-MM-dd HH:mm")));
        return atomicLong == null ? 0L : atomicLong.get();
    }

    /**
     * 获取精确到分钟级别的当前日志方法
     *
     * @return java.util.List<com.minezo.joelibutil.mbean.JoeLibLogMBean.CacheMethodValue>
     */
    @ManagedAttribute
    public List<CacheMethodValue> getCurLogMethods() {
        ConcurrentHashMap<CacheMethodValue, CacheMethodValue>
                cacheMap = LogMBean.CUR_METHOD_COUNT_MAP.get(new CacheKey<>(DateUtil.now("yyyy-MM-dd HH:mm")));
        Collection<CacheMethodValue> collection =
                cacheMap != null ? cacheMap.values() : new ArrayList<>(0);
        // Copies the values into a new list, giving the caller a fixed snapshot instead of a live
        // view of the concurrent map; it is empty when the minute has no entry.
        return new ArrayList<>(collection);
    }

}
