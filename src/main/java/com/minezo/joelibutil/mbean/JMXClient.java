/*
 * Connects to a remote JVM over JMX and reads its MBeans, mostly as JSON strings. initConnection
 * opens the shared mBeanServerConnection from clientJVMUrl and must run first, since every read
 * goes through it; close releases the connector. The getAttributes overloads resolve a name
 * pattern or a QueryExp to the matching MBeans. innerGetAttributes then reads each attribute and
 * flattens open-type values into nested ordered maps through handleTabularData and
 * handleCompositeData, which call each other. Failures are logged and become empty results or
 * null.
 */
package com.minezo.joelibutil.mbean;

import com.alibaba.fastjson2.JSON;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.exception.InitialException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * <h2>本地客户端连接服务端JMX的JVM</h2>
 */
public class JMXClient {
    /**
     * 日志实例
     */
    private static final Logger log = LoggerFactory.getLogger(JMXClient.class);

    /**
     * JMX的连接者
     */
    private JMXConnector jmxConnector;

    /**
     * MBean服务连接者
     */
    private MBeanServerConnection mBeanServerConnection;

    /**
     * 客户端连接URL
     */
    @Value("${common.jvm.url}")
    private String clientJVMUrl;

    /**
     * MBean获取异常的提示语句
     */
    private static final String MBEAN_FAILURE = "获取MBean数据失败, 原因是:";

    /**
     * ObjectName implements QueryExp as a pattern match, so this or-expression picks out the
     * Memory MBean and every memory pool when the server tests each registered MBean.
     */
    public static final QueryExp HEAP_STATUS;

    public static final ObjectName OPERATION_SYSTEM;

    public static final ObjectName RUN_TIME;

    /**
     * Picks the Compilation and ClassLoading MBeans. A JVM without a compilation system registers
     * no Compilation MBean, which leaves a single entry.
     */
    public static final QueryExp OTHER_JVM_MESSAGE;

    public static final ObjectName THREAD;

    /**
     * The name=* pattern matches every collector, so getAttributes(GC) returns one JSON string per
     * collector.
     */
    public static final ObjectName GC;

    public static final ObjectName HEAP_DUMP;

    public static final ObjectName LOG;

    static {
        // A static block is needed because the ObjectName constructor throws a checked exception.
        // Rethrowing it as InitialException, which must be unchecked to be thrown here, makes a
        // malformed name fail class initialization.
        try {
            HEAP_STATUS = Query.or(new ObjectName("java.lang:type=MemoryPool,name=*"),
                    new ObjectName("java.lang:type=Memory"));
            OPERATION_SYSTEM = new ObjectName("java.lang:type=OperatingSystem");
            RUN_TIME = new ObjectName("java.lang:type=Runtime");
            OTHER_JVM_MESSAGE = Query.or(new ObjectName("java.lang:type=Compilation"),
                    new ObjectName("java.lang:type=ClassLoading"));
            THREAD = new ObjectName("com.minezo.joelibutil:type=Thread,name=JoeLibThreadMBean");
            GC = new ObjectName("java.lang:type=GarbageCollector,name=*");
            HEAP_DUMP = new ObjectName("com.minezo.joelibutil:type=HeapObject,name=JoeLibHeapObjectMBean");
            LOG = new ObjectName("com.minezo.joelibutil:type=Log,name=JoeLibLogMBean");
        } catch (MalformedObjectNameException e) {
            throw new InitialException(e);
        }
    }

    /**
     * <h3>初始化JMX的连接者</h3>
     */
    @Logging
    @PostConstruct
    public void initConnection() throws IOException {
        // The constructor throws MalformedURLException, an IOException, when clientJVMUrl is not a
        // valid JMX service URL. connect throws IOException when the target is unreachable, so
        // initialization fails either way.
        JMXServiceURL jmxServiceURL = new JMXServiceURL(clientJVMUrl);
        jmxConnector = JMXConnectorFactory.connect(jmxServiceURL);
        // Until this assignment the connection is null, so any read made earlier fails with
        // NullPointerException.
        mBeanServerConnection = jmxConnector.getMBeanServerConnection();
    }

    /**
     * <h3>底层方法, 从MBean中获取信息</h3>
     */
    @Logging
    private Object getAttribute(ObjectName objectName, String attributeName) throws ReflectionException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException, IOException {
        return this.mBeanServerConnection.getAttribute(objectName, attributeName);
    }

    /**
     * <h3>关闭JMX连接</h3>
     */
    @PreDestroy
    @Logging
    public void close() throws IOException {
        // Still null if initConnection failed before connecting.
        if (jmxConnector != null) {
            this.jmxConnector.close();
        }
    }

    /**
     * <h3>条件查询OBjectName的信息</h3>
     * @param objectName - objectName信息
     * @param queryExp - 查询属性Exp信息
     * @return List&lt;ObjectName&gt; - 查询类型的ObjectName信息
     */
    private List<ObjectName> conditionQueryObjectNames(ObjectName objectName, QueryExp queryExp) {
        // queryMBeans treats a null name as matching every MBean and a null query as no filter,
        // and only the names are kept. An IOException is logged and yields an empty list, the same
        // result as no match.
        try {
            List<ObjectName> objectNames = new ArrayList<>();
            for (ObjectInstance queryMBean : this.mBeanServerConnection.queryMBeans(objectName, queryExp)) {
                objectNames.add(queryMBean.getObjectName());
            }
            return objectNames;
        } catch (IOException e) {
            log.error("获取ObjectName信息失效, 原因是" + e);
            return new ArrayList<>(0);
        }
    }

    /**
     * <h3>条件查询OBjectName的信息</h3>
     * @param objectName - objectName信息
     * @return List&lt;ObjectName&gt; - 查询类型的ObjectName信息
     */
    public List<ObjectName> conditionQueryObjectNames(ObjectName objectName) {
        // A pattern such as GC returns every match; a plain name returns that one MBean, or
        // nothing if it is unregistered.
        return conditionQueryObjectNames(objectName, null);
    }

    /**
     * <h3>条件查询OBjectName的信息</h3>
     * @param queryExp - 查询属性Exp信息
     * @return List&lt;ObjectName&gt; - 查询类型的ObjectName信息
     */
    public List<ObjectName> conditionQueryObjectNames(QueryExp queryExp) {
        // The null name makes the server test every registered MBean against queryExp.
        return conditionQueryObjectNames(null, queryExp);
    }

    /**
     * <h3>由于getAttributes方法只能对单个ObjectName使用, 所以重新设计一下</h3>
     * @param objectName - ObjectName 信息
     * @return List&lt;String&gt; - MBean监控数据
     */
    public List<String> getAttributes(String objectName) {
        // A malformed string is logged and gives an empty list instead of an exception.
        try {
            return getAttributes(new ObjectName(objectName));
        } catch (MalformedObjectNameException e) {
            log.error(MBEAN_FAILURE + e);
            return new ArrayList<>(0);
        }
    }

    /**
     * <h3>由于getAttributes方法只能对单个ObjectName使用, 所以重新设计一下</h3>
     * @param query - ObjectName 信息
     * @return List&lt;String&gt; - MBean监控数据
     */
    public List<String> getAttributes(ObjectName query) {
        List<String> jsons = new ArrayList<>();
        try {
            // Produces one JSON string per matching MBean, in query order. If any one fails, the
            // exception is logged and the whole list is replaced by an empty one.
            List<ObjectName> objectNames = conditionQueryObjectNames(query);
            for (ObjectName objectName : objectNames) {
                jsons.add(innerGetAttributes(objectName));
            }
            return jsons;
        } catch (InstanceNotFoundException | IntrospectionException | ReflectionException | IOException
                | MBeanException | AttributeNotFoundException e) {
            log.error(MBEAN_FAILURE + e);
            return new ArrayList<>(0);
        }
    }

    /**
     * <h3>由于getAttributes方法只能对单个ObjectName使用, 所以重新设计一下</h3>
     * @param query - ObjectName 信息
     * @return List&lt;String&gt; - MBean监控数据
     */
    public List<String> getAttributes(QueryExp query) {
        List<String> jsons = new ArrayList<>();
        try {
            // Works like the ObjectName overload but selects by expression, so HEAP_STATUS yields
            // one string for Memory and one per pool.
            List<ObjectName> objectNames = conditionQueryObjectNames(query);
            for (ObjectName objectName : objectNames) {
                jsons.add(innerGetAttributes(objectName));
            }
            return jsons;
        } catch (InstanceNotFoundException | IntrospectionException | ReflectionException | IOException
                | MBeanException | AttributeNotFoundException e) {
            log.error(MBEAN_FAILURE + e);
            return new ArrayList<>(0);
        }
    }

    /**
     * <h3>获取HeapDump文件的数据流</h3>
     * @return byte[]
     */
    public byte[] getHeapDump() {
        try {
            // Reading HeapDump runs JoeLibHeapObjectMBean.getHeapDump in the target JVM, which
            // dumps its heap and returns the file's bytes over the connection. Errors give an
            // empty array.
            return (byte[]) mBeanServerConnection.getAttribute(HEAP_DUMP, "HeapDump");
        } catch (InstanceNotFoundException | ReflectionException | IOException | MBeanException | AttributeNotFoundException e) {
            log.error("获取HeapDump数据失败, 原因是:" + e);
            return new byte[0];
        }
    }

    /**
     * <h3>获取HeapDump文件</h3>
     * @return File
     */
    public File getHeapDumpFile() {
        try {
            // The File names a temporary path on the target JVM's host, so it is readable here
            // only when both share a file system. Errors give null.
            return (File) mBeanServerConnection.getAttribute(HEAP_DUMP, "HeapDumpFile");
        } catch (InstanceNotFoundException | ReflectionException | IOException | MBeanException | AttributeNotFoundException e) {
            log.error("获取HeapDump数据失败, 原因是:" + e);
            return null;
        }
    }

    /**
     * <h3>内部获取MBean的全部属性, 转为JSON字符串</h3>
     */
    private String innerGetAttributes(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException,
            ReflectionException, IOException, MBeanException, AttributeNotFoundException {
        // Attributes are read with one remote call each, in MBeanInfo order, and the LinkedHashMap
        // keeps that order in the JSON.
        MBeanInfo mBeanInfo = this.mBeanServerConnection.getMBeanInfo(objectName);
        Map<String, Object> map = new LinkedHashMap<>();
        for (MBeanAttributeInfo attribute : mBeanInfo.getAttributes()) {
            String key = attribute.getName();
            // Threshold attributes throw UnsupportedOperationException on pools without threshold
            // support, and so does the Runtime's BootClassPath since Java 9, so their keys stay
            // with a null value.
            if(key.contains("Threshold") || key.equalsIgnoreCase("ObjectName") || key.equals("BootClassPath")) {
                map.put(key, null);
                continue;
            }
            // Any exception here aborts this MBean and propagates to the getAttributes caller.
            Object value = this.mBeanServerConnection.getAttribute(objectName, key);
            // Open-type values become nested maps; anything else is handed to the JSON library as
            // is.
            if (value instanceof TabularData) {
                handleTabularData((TabularData) value, map, key);
                continue;
            }
            if (value instanceof CompositeData) {
                handleCompositeData((CompositeData) value, map, key);
                continue;
            }
            map.put(key, value);
        }
        return JSON.toJSONString(map);
    }

    /**
     * Stores under key an ordered map from each item name to its value. TabularData items are
     * expanded through handleTabularData, while nested CompositeData items stay as raw objects.
     */
    private void handleCompositeData(CompositeData compositeData, Map<String, Object> map, String key) {
        CompositeType compositeType = compositeData.getCompositeType();
        Map<String, Object> innerMap = new LinkedHashMap<>();
        Object v = null;
        for (String innerKey : compositeType.keySet()) {
            v = compositeData.get(innerKey);
            if (v instanceof TabularData) {
                handleTabularData((TabularData) v, innerMap, innerKey);
                continue;
            }
            innerMap.put(innerKey, v);
        }
        map.put(key, innerMap);
    }

    /**
     * Flattens a table in the MXBean encoding of a Map, where each row has a "key" item and a
     * value item, into one map stored under key. For example, a row {key=a, value=1} becomes the
     * entry a -> 1. Rows lacking a key item or holding a null value are dropped, and a later row
     * with the same stringified key replaces an earlier one. When a row has several non-key items,
     * the last one wins.
     */
    private void handleTabularData(TabularData value, Map<String, Object> map, String key) {
        Map<String, Object> innerMap = new LinkedHashMap<>();
        for (Object o : value.values()) {
            CompositeData compositeData = (CompositeData) o;
            CompositeType compositeType = compositeData.getCompositeType();
            String k = null;
            Object v = null;
            for (String innerKey : compositeType.keySet()) {
                if ("key".equalsIgnoreCase(innerKey)) {
                    // String.valueOf turns a null key into the text "null", so such a row is not
                    // dropped because of its key.
                    k = String.valueOf(compositeData.get(innerKey));
                    continue;
                }
                v = compositeData.get(innerKey);
            }
            if (k != null && v != null) {
                if (v instanceof CompositeData) {
                    handleCompositeData((CompositeData) v, innerMap, k);
                    continue;
                }
                innerMap.put(k, v);
            }
        }
        map.put(key, innerMap);
    }

    public JMXConnector getJmxConnector() {
        return jmxConnector;
    }
}
