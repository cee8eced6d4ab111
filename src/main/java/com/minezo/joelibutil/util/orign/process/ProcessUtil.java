/*
 * Runs a method found by reflection over batches of data on a pool, and publishes progress through
 * a Process stored in the session. A caller fills an Exec with the class, method name, target
 * object and a list of argument lists, then calls execTask. execTask registers the Process, queues
 * the work and returns the task ID at once. The background job calls the method once per entry,
 * appends each return value to the Exec's result list in entry order, and advances the Process by
 * one unit per call. Pollers look up the Process in the session by that ID.
 */
package com.minezo.joelibutil.util.orign.process;

import com.minezo.joelibutil.util.orign.AssertUtil;
import com.minezo.joelibutil.util.orign.async.AsyncPool;
import com.minezo.joelibutil.util.orign.async.AsyncPoolFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
    private final static Logger log = LoggerFactory.getLogger(ProcessUtil.class);
    /**
     * One pool instance, created when the class loads and shared by every execTask call.
     */
    private static final AsyncPool POOL = AsyncPoolFactory.getInstance().createAsyncPool();

    /**
     * Describes one job: the method is looked up on clazz by name and invoked on targetObject once
     * per element of data, with the return values collected into resData. The list fields start
     * empty, and setData and setResData replace them with the given lists.
     */
    public static final class Exec {
        private Class<?> clazz;
        private String method;
        private Object targetObject;
        /**
         * Each inner list is one call's single argument; a null or empty inner list means the call
         * takes no argument.
         */
        private List<List<?>> data = new ArrayList<>();
        /**
         * Filled by the background job as it runs; a reader should wait until the Process reports
         * finished before relying on its contents.
         */
        private List<Object> resData = new ArrayList<>();

        public Exec() {
        }

        public Class<?> getClazz() {
            return this.clazz;
        }

        public String getMethod() {
            return this.method;
        }

        public Object getTargetObject() {
            return this.targetObject;
        }

        public List<List<?>> getData() {
            return this.data;
        }

        public List<Object> getResData() {
            return this.resData;
        }

        public Exec setClazz(final Class<?> clazz) {
            this.clazz = clazz;
            return this;
        }

        public Exec setMethod(final String method) {
            this.method = method;
            return this;
        }

        public Exec setTargetObject(final Object targetObject) {
            this.targetObject = targetObject;
            return this;
        }

        public Exec setData(final List<List<?>> data) {
            this.data = data;
            return this;
        }

        public Exec setResData(final List<Object> resData) {
            this.resData = resData;
            return this;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof Exec)) return false;
            final Exec other = (Exec) o;
            final Object thisClazz = this.getClazz();
            final Object otherClazz = other.getClazz();
            if (thisClazz == null ? otherClazz != null : !thisClazz.equals(otherClazz)) return false;
            final Object thisMethod = this.getMethod();
            final Object otherMethod = other.getMethod();
            if (thisMethod == null ? otherMethod != null : !thisMethod.equals(otherMethod)) return false;
            final Object thisTargetObject = this.getTargetObject();
            final Object otherTargetObject = other.getTargetObject();
            if (thisTargetObject == null ? otherTargetObject != null : !thisTargetObject.equals(otherTargetObject))
                return false;
            final Object thisData = this.getData();
            final Object otherData = other.getData();
            if (thisData == null ? otherData != null : !thisData.equals(otherData)) return false;
            final Object thisResData = this.getResData();
            final Object otherResData = other.getResData();
            if (thisResData == null ? otherResData != null : !thisResData.equals(otherResData)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object thisClazz = this.getClazz();
            result = result * PRIME + (thisClazz == null ? 43 : thisClazz.hashCode());
            final Object thisMethod = this.getMethod();
            result = result * PRIME + (thisMethod == null ? 43 : thisMethod.hashCode());
            final Object thisTargetObject = this.getTargetObject();
            result = result * PRIME + (thisTargetObject == null ? 43 : thisTargetObject.hashCode());
            final Object thisData = this.getData();
            result = result * PRIME + (thisData == null ? 43 : thisData.hashCode());
            final Object thisResData = this.getResData();
            result = result * PRIME + (thisResData == null ? 43 : thisResData.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ProcessUtil.Exec(clazz=" + this.getClazz() + ", method=" + this.getMethod() + ", targetObject=" + this.getTargetObject() + ", data=" + this.getData() + ", resData=" + this.getResData() + ")";
        }
    }


    /**
     * 在线程池中对每组数据依次调用目标方法, 结果存入resData, 进度记录在session中
     *
     * @param exec    要执行的方法及数据
     * @param session 保存进度的session
     * @return 任务ID
     */
    public static String execTask(Exec exec, HttpSession session) {
        AssertUtil.assertNotNull(exec);
        // The total is the number of data entries, and each successful call finishes exactly one.
        // Empty data gives a total of 0, which getPercent reports as 0, and finishes at once. A
        // failed call finishes the task below 100 percent.
        Process process = Process.startTask(session, exec.data.size());
        // The ID is returned right away, while the background loop may still be running or not yet
        // started.
        String taskId = process.getTASK_ID();
        // Everything in this lambda runs on a pool thread, so exceptions are caught below and
        // never reach the caller of execTask.
        POOL.executeRunnable(() -> {
            Class<?> clazz = exec.clazz;
            try {
                // Entries run one after another in list order, and the loop stops at the first
                // exception, so later entries never run.
                for (List<?> data : exec.data) {
                    Object invokeRes;
                    // A call with data takes the list as its one parameter, so the method is looked
                    // up with a List parameter; one without data takes none. It finds only methods
                    // declared on clazz itself, not inherited ones.
                    Method method = data == null || data.isEmpty() ? clazz.getDeclaredMethod(exec.method)
                            : clazz.getDeclaredMethod(exec.method, List.class);
                    if (data == null || data.isEmpty()) {
                        invokeRes = method.invoke(exec.targetObject);
                    } else {
                        invokeRes = method.invoke(exec.targetObject, data);
                    }
                    // A result is added only after a successful invoke, so index i of resData
                    // matches data entry i for every completed call.
                    exec.resData.add(invokeRes);
                    process.finish(1);
                }
                // 没有数据时任务直接完成
                if (exec.data.isEmpty()) {
                    process.finish(0);
                }
            } catch (Exception e) {
                log.error("进度执行失败, 原因是:" + e);
                // 失败时结束任务, 进度停在失败前, 轮询方可得知
                process.getFinished().set(true);
            }
        });
        return taskId;
    }
}
