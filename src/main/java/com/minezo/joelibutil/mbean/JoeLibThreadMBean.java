/*
 * Exposes JVM thread statistics as a Spring-exported JMX resource. Each getter fetches the
 * platform ThreadMXBean and queries it afresh, so no state is kept between calls.
 */
package com.minezo.joelibutil.mbean;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONWriter;
import com.minezo.joelibutil.entity.CustomThreadInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * @Description 线程监控
 **/
@Component
@ManagedResource(objectName = "com.minezo.joelibutil:type=Thread,name=JoeLibThreadMBean",
        description = "Threading Description")
public class JoeLibThreadMBean {

    /**
     * 线程栈调试
     *
     * @return java.lang.String
     */
    @ManagedAttribute
    public String getDumpAllThreads() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        //线程id
        long[] tids = threadMXBean.getAllThreadIds();
        //线程信息数组
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(tids);
        // Enums such as the thread state are written by name in the JSON text.
        return JSONArray.toJSONString(threadInfos, JSONWriter.Feature.WriteEnumsUsingName);
    }

    /**
     * 获取存活的线程数
     *
     * @return int
     */
    @ManagedAttribute
    public int getThreadCount() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        return threadMXBean.getThreadCount();
    }

    /**
     * 获取峰值线程
     *
     * @return int
     */
    @ManagedAttribute
    public int getPeakThreadCount() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        return threadMXBean.getPeakThreadCount();
    }

    /**
     * 获取总启动线程数
     *
     * @return long
     */
    @ManagedAttribute
    public long getTotalStartedThreadCount() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        return threadMXBean.getTotalStartedThreadCount();
    }

    /**
     * 获取守护线程数
     *
     * @return int
     */
    @ManagedAttribute
    public int getDaemonThreadCount() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        return threadMXBean.getDaemonThreadCount();
    }

    /**
     * 获取线程信息
     *
     * @return java.util.List<com.minezo.joelibutil.entity.CustomThreadInfo>
     */
    @ManagedAttribute
    public List<CustomThreadInfo> getThreadTime() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        List<CustomThreadInfo> customThreadInfos = new ArrayList<>();
        long[] ids = threadMXBean.getAllThreadIds();
        for (long id : ids) {
            // Both times are in nanoseconds, and -1 is returned when the thread has ended or CPU
            // time measurement is unsupported or disabled.
            long cpuTime = threadMXBean.getThreadCpuTime(id);
            long userTime = threadMXBean.getThreadUserTime(id);
            // Dividing by 1000 turns nanoseconds into microseconds: 5,000,000 ns becomes 5000; a
            // -1 result becomes 0 by integer division.
            customThreadInfos.add(new CustomThreadInfo().setThreadId(id)
                    .setUserTime(userTime / 1000).setCpuTime(cpuTime / 1000));
        }
        return customThreadInfos;
    }

    /**
     * 获取死锁线程
     *
     * @return long[]
     */
    @ManagedAttribute
    public long[] getFindDeadlockedThreads() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] res = threadMXBean.findDeadlockedThreads();
        // The platform bean returns null when no thread is deadlocked, so an empty array is
        // returned instead.
        return res == null ? new long[0] : res;
    }
}
