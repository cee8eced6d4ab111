/*
 * Wraps each method annotated with Logging: it captures parameter names and values as JSON,
 * leaving out servlet request and session objects, then runs and times the method. On success it
 * may store a record through LogsService, writes a console log at the annotation's level and
 * updates the in-memory counters in JoeLibLogMBean. On failure it logs the error, may store the
 * stack trace, updates the counters with no duration and rethrows. Errors from storing a record
 * are caught and logged, so they do not change the outcome of the wrapped call. The counter maps
 * are keyed by the current minute and are filled using double-checked locking on shared locks.
 */
package com.minezo.joelibutil.aop;

import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.factory.IPFactory;
import com.minezo.joelibutil.mbean.JoeLibLogMBean;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.UserUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 处理 Logging 注解
 */

@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE + 3)
public class LogAop {

    private static final Logger log = LoggerFactory.getLogger(LogAop.class);

    /**
     * Receives every durable record; it is set by the constructor and used only by saveLogOnMySQL.
     */
    private LogsService logsService;

    /**
     * 使用构造器注入
     * @param logsService
     */
    public LogAop(LogsService logsService) {
        this.logsService = logsService;
    }

    /**
     * 将所有注解了 @Logging 注解的方法设置为切入点
     */
    @Pointcut("@annotation(com.minezo.joelibutil.anno.Logging)")
    public void targetAnno() {
    }

    @Around(value = "targetAnno()")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        // Spring AOP join points are method executions, so the cast to MethodSignature holds.
        MethodSignature signature = (MethodSignature) proceedingJoinPoint.getSignature();
        String methodName = signature.getName();
        String className = signature.getDeclaringTypeName();

        Method method = signature.getMethod();
        // Names come from reflection; unless the code was compiled with -parameters they read as
        // arg0, arg1 and so on.
        Parameter[] parameters = method.getParameters();
        Object[] args = proceedingJoinPoint.getArgs();

        // value() picks the console level, while mark(), durable() and db() steer the counters and
        // persistence.
        Logging annotation = method.getAnnotation(Logging.class);
        LOG_LEVEL level = annotation.value();

        JSONObject jso = new JSONObject();
        String para = null;

        String userId = null; // 用户 id

        // parameters and args are index-aligned, with one value for each declared parameter.
        for (int i = 0; i < parameters.length; i++) {
            /** 获取传入目标方法的参数名称 */
            String key = parameters[i].getName();
            /** 获取传入目标方法参数值 */
            Object value = args[i];

            // For example, a call with (String name = "bob", HttpServletRequest req) yields
            // {"name":"bob"}.
            if (!filter(value)) {
                /** 将目标方法的参数名称和参数值以 key-value 的形式存入到 map 中, 如果传入的参数是 HttpServletRequest 或 HttpSession,
                 * 则过滤掉*/
                jso.put(key, value);
            }
        }

        // Serialized once, before proceed, so it shows the arguments as they were on entry and is
        // reused by every log line and stored record.
        para = jso.toJSONString();

        userId = UserUtil.getUserId();

        long beginTimes = System.currentTimeMillis();
        try {
            Object result = proceedingJoinPoint.proceed();
            long endTimes = System.currentTimeMillis();
            // Integer division truncates: a 2,999 ms call records 2, and any call under 1,000 ms
            // records 0.
            long sec = (endTimes - beginTimes) / 1000;
            // The method has succeeded: a log that cannot be stored does not turn it into a failure.
            try {
                // endTimes becomes the stored record's timestamp; saveDb does nothing unless
                // durable() is true.
                saveDb(annotation, className, methodName, para, level, sec, endTimes, userId);
            } catch (Exception saveError) {
                log.error("日志持久化失败, 原因是:", saveError);
            }

            // 根据注解的值打印对应级别的日志
            switch (level) {
                case INFO:
                    log.info(SUCCESS_LOG, className, methodName, para, sec);
                    break;
                case TRACE:
                    log.trace(SUCCESS_LOG, className, methodName, para, sec);
                    break;
                case DEBUG:
                    log.debug(SUCCESS_LOG, className, methodName, para, sec);
                    break;
                case WARN:
                    log.warn(SUCCESS_LOG, className, methodName, para, sec);
                    break;
                // Covers ERROR and any other level, logging the success at info.
                default:
                    log.info(SUCCESS_LOG, className, methodName, para, sec);
            }

            handleMBean(annotation, className, methodName, level, beginTimes, sec, userId);

            return result;
        } catch (Throwable e) {
            // Anything thrown later in the try block, not only by proceed, also lands here.
            handleError(e, className, methodName, para, annotation, userId);

            // A null duration marks the call as failed in the per-method history.
            handleMBean(annotation, className, methodName, level, beginTimes, null, userId);

            // 处理完异常后, 仍然需要将原异常继续抛出给上层
            throw e;
        }
    }

    /**
     * Raises the total count and the count for the current minute on every call, and adds per-call
     * details only when mark() is true.
     */
    private void handleMBean(Logging annotation, String className, String methodName,
                             LOG_LEVEL level, Long beginTimes,
                             Long sec, String userId) {
        // 全局日志量自增
        JoeLibLogMBean.LogMBean.TOTAL_LOG_COUNT.incrementAndGet();
        // Minute-level key, so all calls within the same minute share one counter.
        String now = DateUtil.now("yyyy-MM-dd HH:mm");
        AtomicLong atomicLong;
        // The unlocked get keeps the common path fast, and the re-check under the lock makes two
        // threads that both see a new minute store only one AtomicLong, so neither increment is
        // lost. A fresh CacheKey is built for each lookup, so matching relies on CacheKey equality
        // rather than identity.
        if ((atomicLong = JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.get(new JoeLibLogMBean.CacheKey<>(now))) == null) {
            synchronized (JoeLibLogMBean.LOG_COUNT_LOCK) {
                if ((atomicLong = JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.get(new JoeLibLogMBean.CacheKey<>(now))) == null) {
                    atomicLong = new AtomicLong(0L);
                    JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.put(new JoeLibLogMBean.CacheKey<>(now), atomicLong);
                }
            }
        }
        atomicLong.incrementAndGet();

        // 只有注解的 mark属性值为 true 时,
        // 才会记录更详细的信息 比如该操作的 methodName、className、beginTimes、level等详细信息到 JVM 内存
        if (annotation.mark()) {
            // 单个方法的日志量
            JoeLibLogMBean.CacheKey<String> cacheKey = new JoeLibLogMBean.CacheKey<>(now);
            ConcurrentHashMap<JoeLibLogMBean.CacheMethodValue, JoeLibLogMBean.CacheMethodValue> cacheMethodValues;
            if ((cacheMethodValues = JoeLibLogMBean.LogMBean.CUR_METHOD_COUNT_MAP.get(cacheKey)) == null) {
                // Uses its own lock, separate from the minute-count lock, but the same
                // double-checked pattern.
                synchronized (JoeLibLogMBean.METHOD_COUNT_LOCK) {
                    if ((cacheMethodValues = JoeLibLogMBean.LogMBean.CUR_METHOD_COUNT_MAP.get(cacheKey)) == null) {
                        cacheMethodValues = new ConcurrentHashMap<>();
                        JoeLibLogMBean.LogMBean.CUR_METHOD_COUNT_MAP.put(cacheKey, cacheMethodValues);
                    }
                }
            }
            // A probe object: if an equal entry for this class and method already exists it is
            // reused and the probe is discarded; otherwise the probe itself is stored.
            JoeLibLogMBean.CacheMethodValue cacheMethodValue = new JoeLibLogMBean.CacheMethodValue().setClassName(className).setMethodName(methodName);
            JoeLibLogMBean.CacheMethodValue finalCacheMethodValue;
            if ((finalCacheMethodValue = cacheMethodValues.get(cacheMethodValue)) == null) {
                synchronized (JoeLibLogMBean.METHOD_VALUE_LOCK) {
                    if ((finalCacheMethodValue = cacheMethodValues.get(cacheMethodValue)) == null) {
                        finalCacheMethodValue = cacheMethodValue;
                        cacheMethodValues.put(cacheMethodValue, finalCacheMethodValue);
                    }
                }
            }

            // Each call appends one entry to each of four collections: level, start time, duration
            // (null on failure) and user id.
            finalCacheMethodValue.getLevel().add(level);
            finalCacheMethodValue.getOccurTime().add(DateUtil.millis2Date(beginTimes));
            finalCacheMethodValue.getDuration().add(sec);
            finalCacheMethodValue.getUserId().add(userId);
        }

    }

    private void handleError(Throwable e, String className, String methodName, String para,
                             Logging annotation, String userId) {
        // e is passed beyond the four placeholders, so SLF4J prints its stack trace; e.toString()
        // fills the last placeholder.
        log.error("类名: {}\n方法名: {}\n参数列表: {}\n执行失败, 原因是 {} ", className, methodName, para, e.toString(), e);

        // 是否需要将日志同时持久化
        // 将异常的详细信息持久化到 DB 中
        if (annotation.durable()) {
            StringBuilder sb = new StringBuilder();
            // Flattens one frame per line; only e's own frames are included, not those of its
            // causes.
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                sb.append(stackTraceElement.toString()).append("\n");
            }

            // A log that cannot be stored must not replace the method's own exception.
            try {
                // sec and endTimes are passed as null, so the record is timestamped with the
                // current time.
                saveDb(annotation, className, methodName, para, LOG_LEVEL.ERROR, e, userId, sb.toString());
            } catch (Exception saveError) {
                log.error("日志持久化失败, 原因是:", saveError);
            }
        }

    }

    /**
     * The placeholders are filled in this order: class, method, parameters, whole seconds.
     */
    private static final String SUCCESS_LOG = "如下所示:\n类名: {}\n方法名: {}\n参数列表: {}\n执行成功, 共花费 {} 秒";

    /**
     * Returns true for values to exclude from the parameter JSON.
     */
    private boolean filter(Object value) {
        return value instanceof HttpServletRequest || value instanceof HttpSession;
    }

    private void saveDb(Logging annotation, String className, String methodName, String para, LOG_LEVEL level, Long sec, Long endTimes, Throwable e, String userId, String stackTrace) {
        // DEFAULT and MYSQL both write to MySQL; the other targets only log a warning.
        if (annotation.durable()) {
            String tip = "尚未开发, 敬请期待";
            switch (annotation.db()) {
                case DEFAULT:
                case MYSQL:
                    // 成功日志和错误日志都在这里记录
                    saveLogOnMySQL(className, methodName, para, level, sec, endTimes, userId, e, stackTrace);
                    break;
                case MONGODB:
                    log.warn(tip);
                    break;
                case ORACLE:
                    log.warn(tip);
                    break;
                default:
                    log.warn(tip);
                    break;
            }
        }
    }

    private void saveDb(Logging annotation, String className, String methodName, String para, LOG_LEVEL level, Long sec, Long endTimes, String userId) {
        // Success path: it has no exception and no stack trace.
        saveDb(annotation, className, methodName, para, level, sec, endTimes, null, userId, null);
    }

    private void saveDb(Logging annotation, String className, String methodName, String para, LOG_LEVEL level, Throwable e, String userId, String stackTrace) {
        // Failure path: it has no duration and no end time.
        saveDb(annotation, className, methodName, para, level, null, null, e, userId, stackTrace);
    }

    private boolean saveLogOnMySQL(String className, String methodName, String para, LOG_LEVEL level, Long sec, Long createTime, String userId, Throwable e, String stackTrace) {
        String msg = null;
        // The message depends only on the level; for example, INFO with sec 3 gives "执行成功, 共花费 3
        // 秒", while TRACE, DEBUG or WARN leave msg null.
        if (level == LOG_LEVEL.INFO) {
            msg = String.format("执行成功, 共花费 %d 秒", sec);
        } else if (level == LOG_LEVEL.ERROR) {
            msg = String.format("执行失败, 原因是 %s", e.toString());
        }
        String source = String.format("类名: %s 方法名: %s 参数列表: %s", className, methodName, para);
        // A null createTime, which is the case for failures, falls back to the current time; the
        // IP address comes from the IPFactory singleton.
        Log log = new Log()
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                .setTimestamp(createTime != null ? new Date(createTime) : new Date())
                .setLevel(level.getValue())
                .setMessage(msg)
                .setSource(source)
                .setUserId(userId)
                .setIpAddress(IPFactory.getInstance().getIpAddr())
                .setStackTrace(stackTrace);
        // The boolean result of saveLog2Db is returned, but saveDb ignores it.
        return logsService.saveLog2Db(log);
    }

}
