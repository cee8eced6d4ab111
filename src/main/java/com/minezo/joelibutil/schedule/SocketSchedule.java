/*
 * Polls JMX on Spring cron timers and pushes the results to socket listeners: heap, operating
 * system, other JVM data, threads and GC every second, and logs once a minute. Each poller hands a
 * Socket subclass and a JMXClient query to invoke. invoke checks SocketUtil.keyExists for that
 * socket class before it reads the attributes. It then broadcasts them with the web public key
 * from EncryptProperties. An hourly task prunes the three static log-count maps in
 * JoeLibLogMBean.LogMBean, keeping only keys whose value is the current minute.
 */
package com.minezo.joelibutil.schedule;

import com.minezo.joelibutil.config.EncryptProperties;
import com.minezo.joelibutil.mbean.JMXClient;
import com.minezo.joelibutil.mbean.JoeLibLogMBean;
import com.minezo.joelibutil.socket.GCSocket;
import com.minezo.joelibutil.socket.HeapSocket;
import com.minezo.joelibutil.socket.JVMOtherSocket;
import com.minezo.joelibutil.socket.LogSocket;
import com.minezo.joelibutil.socket.OperatingSocket;
import com.minezo.joelibutil.socket.Socket;
import com.minezo.joelibutil.socket.ThreadSocket;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.SocketUtil;

import java.util.List;

import javax.management.QueryExp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** 轮询获取MBean返回到前端 */
@Component
@EnableAsync
public class SocketSchedule {

    private static final Logger log = LoggerFactory.getLogger(SocketSchedule.class);
    private final JMXClient jmxClient;
    private final EncryptProperties encryptProperties;

    public SocketSchedule(JMXClient jmxClient, EncryptProperties encryptProperties) {
        this.jmxClient = jmxClient;
        this.encryptProperties = encryptProperties;
    }

    @Scheduled(cron = "*/1 * * * * ?")
    @Async
    public void loopHeapStatus(){
        invoke(HeapSocket.class, JMXClient.HEAP_STATUS);
    }

    @Scheduled(cron = "*/1 * * * * ?")
    @Async
    public void loopOperationSystem(){
        invoke(OperatingSocket.class, JMXClient.OPERATION_SYSTEM);
    }

    @Scheduled(cron = "*/1 * * * * ?")
    @Async
    public void loopOtherJVMMessage(){
        invoke(JVMOtherSocket.class, JMXClient.OTHER_JVM_MESSAGE);
    }

    @Scheduled(cron = "*/1 * * * * ?")
    @Async
    public void loopThreadMessage(){
        invoke(ThreadSocket.class, JMXClient.THREAD);
    }

    @Scheduled(cron = "*/1 * * * * ?")
    @Async
    public void loopGCMessage(){
        invoke(GCSocket.class, JMXClient.GC);
    }

    /**
     * Fires at second 59 of every minute, so the log stream is pushed once a minute rather than
     * every second.
     */
    @Scheduled(cron = "59 */1 * * * ?")
    @Async
    public void loopLogMessage(){
        invoke(LogSocket.class, JMXClient.LOG);
    }



    /** 每一个小时检查一次本地内存中的日志监控条数，如果key为空或已不是当前分钟就清除掉 */
    @Scheduled(cron = "0 0 */1 * * ?")
    @Async
    public void cleanEmptyNode(){
        // Only the current minute is ever read, so every other key is dropped: past minutes, which
        // the keys hold strongly, and keys whose value was cleared or never set.
        String now = DateUtil.now("yyyy-MM-dd HH:mm");
        // Compares each key's current value with now, which is formatted to the minute. For
        // example, at 2:05 pm a key holding the 2:04 pm minute no longer matches and is removed.
        // The same test repeats for the slow-SQL and method maps below.
        for (JoeLibLogMBean.CacheKey<String> cacheKey : JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.keySet()) {
            if (!now.equals(cacheKey.get())){
                JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.remove(cacheKey);
            }
        }

        for (JoeLibLogMBean.CacheKey<String> cacheKey : JoeLibLogMBean.LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.keySet()) {
            if (!now.equals(cacheKey.get())){
                JoeLibLogMBean.LogMBean.CUR_SLOW_SQL_LOG_COUNT_MAP.remove(cacheKey);
            }
        }

        for (JoeLibLogMBean.CacheKey<String> cacheKey : JoeLibLogMBean.LogMBean.CUR_METHOD_COUNT_MAP.keySet()) {
            if (!now.equals(cacheKey.get())){
                JoeLibLogMBean.LogMBean.CUR_METHOD_COUNT_MAP.remove(cacheKey);
            }
        }
    }

    /**
     * Creates clazz reflectively, so each Socket subclass needs an accessible no-argument
     * constructor. One instance is made for the key check and another for the broadcast, and JMX
     * is only queried when the key check passes.
     */
    private void invoke(Class<? extends Socket> clazz, QueryExp type){
        try {
            if (SocketUtil.keyExists(clazz.newInstance())){
                List<String> attributes = jmxClient.getAttributes(type);
                SocketUtil.broadcast(attributes, clazz.newInstance(), encryptProperties.getWebPublicKey());
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures are logged and swallowed, so that tick sends nothing and the
            // schedule keeps running.
            log.error("定时获取MBean数据失败, 原因是" + e);
        }
    }
}
