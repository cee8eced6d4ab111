/*
 * Exercises the monitoring side of the service. It covers JVM attributes over REST and over a JMX
 * connection, and heap dumps sent plain or as a password-protected zip. It also covers adding,
 * changing and removing class-method monitors, WebSocket feeds that push SM2-encrypted MBean data,
 * and the per-minute log feed with its cleanup. It ends with progress polling for a demo task
 * through the caller's session. The WebSocket tests share the Frames listener and the open helper,
 * and decrypt with the test base's web private key.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.crypto.SmUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.mbean.JMXClient;
import com.minezo.joelibutil.mbean.JoeLibLogMBean;
import com.minezo.joelibutil.schedule.SocketSchedule;
import com.minezo.joelibutil.support.ServiceTest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.lingala.zip4j.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * JVM monitoring through JMX, heap dumps, class-method monitors, live WebSockets and task progress.
 */
class MonitorTest extends ServiceTest {

    @TempDir
    File tempDir;

    @Autowired
    private SocketSchedule socketSchedule;

    @Test
    void runtimeAttributesAndTheThreeMBeansAnswerOverJmx() throws Exception {
        JSONArray runtime = get("/system/jvm/runtime", admin()).dataArray();
        // Each array element is itself a JSON string, so the first one is parsed again to reach
        // the runtime attributes.
        JSONObject attributes = JSON.parseObject(runtime.getString(0));
        assertTrue(attributes.getLongValue("Uptime") > 0);
        assertEquals(System.getProperty("java.vm.name"), attributes.getString("VmName"));

        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:9999/jmxrmi"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            assertTrue((Integer) connection.getAttribute(JMXClient.THREAD, "ThreadCount") > 0);
            assertTrue(((String) connection.getAttribute(JMXClient.THREAD, "DumpAllThreads")).contains("main"));
            // An empty array means no deadlocked threads were found at that moment.
            assertEquals(0, ((long[]) connection.getAttribute(JMXClient.THREAD, "FindDeadlockedThreads")).length);
            assertTrue((Long) connection.getAttribute(JMXClient.LOG, "TotalLogCount") >= 0);
            assertTrue(connection.getAttribute(JMXClient.LOG, "CurLogMethods") instanceof List);
            // Reading this attribute writes a dump file; once its suffix and size are checked it
            // is deleted so dumps do not pile up on disk.
            File dump = (File) connection.getAttribute(JMXClient.HEAP_DUMP, "HeapDumpFile");
            assertTrue(dump.getName().endsWith(".hprof") && dump.length() > 0);
            Files.delete(dump.toPath());
        }
    }

    @Test
    void heapDumpsStreamPlainAndAsPasswordZip() throws Exception {
        String admin = admin();
        byte[] hprof = get("/system/file/heapDump", admin).bytes;
        // An HPROF file begins with the ASCII text "JAVA PROFILE", so the first twelve bytes show
        // a real dump came back.
        assertArrayEquals("JAVA PROFILE".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(hprof, 12));

        Reply zipped = post("/system/file/heapDump", Map.of("password", "s3cret"), admin);
        assertTrue(zipped.headers.firstValue("Content-Disposition").orElseThrow().endsWith(".zip\""));
        File zip = new File(tempDir, "dump.zip");
        Files.write(zip.toPath(), zipped.bytes);
        // The right password must open and extract the archive, whose single entry keeps the
        // .hprof suffix.
        try (ZipFile file = new ZipFile(zip, "s3cret".toCharArray())) {
            assertTrue(file.isEncrypted());
            assertTrue(file.getFileHeaders().get(0).getFileName().endsWith(".hprof"));
            file.extractAll(tempDir.getPath());
        }
        try (ZipFile wrong = new ZipFile(zip, "nope".toCharArray())) {
            File other = new File(tempDir, "wrong");
            // tryExtract swallows the exception, so false means the wrong password was refused.
            assertFalse(tryExtract(wrong, other));
        }
    }

    /**
     * Turns any exception from extraction into false, so the caller can assert on a boolean.
     */
    private static boolean tryExtract(ZipFile zip, File dir) {
        try {
            zip.extractAll(dir.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void classMethodMonitorsAreAddedUpdatedListedAndDeleted() throws Exception {
        String admin = admin();
        // Without methodName the add is refused with the missing-information message.
        assertEquals("缺失信息", post("/system/add/classMethodMonitor", Map.of("className", "a.B"), admin).message());
        JSONObject added = post("/system/add/classMethodMonitor", Map.of("id", "mine", "className", "a.B", "methodName", "run"), admin).dataObject();
        String id = added.getString("id");
        // The server assigns its own id and ignores the one sent.
        assertFalse("mine".equals(id));
        // A second monitor makes sure the listing filter below really has to pick the right entry.
        post("/system/add/classMethodMonitor", Map.of("className", "a.C", "methodName", "go"), admin);
        assertEquals(200, post("/system/update/classMethodMonitor", Map.of("id", id, "className", "a.B", "methodName", "stop"), admin).code());
        assertEquals("缺失信息", post("/system/update/classMethodMonitor", Map.of("id", id, "className", "a.B"), admin).message());
        JSONArray monitors = get("/system/get/classMethodMonitor", admin).dataArray();
        assertEquals("stop", monitors.stream().map(JSONObject.class::cast).filter(m -> id.equals(m.getString("id")))
                .findFirst().orElseThrow().getString("methodName"));
        assertEquals(200, get("/system/del/classMethodMonitor/" + id, admin).code());
        assertFalse(get("/system/get/classMethodMonitor", admin).dataArray().stream()
                .anyMatch(m -> id.equals(((JSONObject) m).getString("id"))));
        // Deleting an id that is already gone answers code 500.
        assertEquals(500, get("/system/del/classMethodMonitor/" + id, admin).code());
    }

    /** Collects the text frames a socket receives. */
    private static class Frames implements WebSocket.Listener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final StringBuilder part = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                received.add(part.toString());
                part.setLength(0);
            }
            // request(1) asks for the next frame; without it the socket delivers nothing more
            // after this one.
            webSocket.request(1);
            // Returning null tells the WebSocket that processing of data is already complete.
            return null;
        }
    }

    /**
     * Each socket gets its own HttpClient, and join blocks until the handshake completes.
     */
    private WebSocket open(String path, Frames frames) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + path), frames).join();
    }

    private static String decrypt(String frame) {
        // SM2 decryption needs only the private key, so the public key is passed as null.
        return SmUtil.sm2(WEB_PRIVATE_KEY, null).decryptStr(frame, KeyType.PrivateKey);
    }

    @Test
    void liveMonitorsPushEncryptedMBeansToSignedInSockets() throws Exception {
        String token = admin();
        Frames heap = new Frames();
        Frames thread = new Frames();
        Frames bad = new Frames();
        WebSocket heapSocket = open("/socket/heap/" + token, heap);
        WebSocket threadSocket = open("/socket/thread/" + token, thread);
        // A socket opened with an invalid token must get a single NO_AUTH frame and then nothing.
        open("/socket/gc/not-a-token", bad);

        // Each poll waits up to five seconds for the first pushed frame.
        JSONArray pools = JSON.parseArray(decrypt(heap.received.poll(5, TimeUnit.SECONDS)));
        assertTrue(pools.stream().anyMatch(p -> ((String) p).contains("HeapMemoryUsage")));
        JSONObject threads = JSON.parseObject(JSON.parseArray(decrypt(thread.received.poll(5, TimeUnit.SECONDS))).getString(0));
        assertTrue(threads.getIntValue("ThreadCount") > 0);
        assertEquals("\"NO_AUTH\"", bad.received.poll(5, TimeUnit.SECONDS));
        // No second frame within 1.5 seconds shows the unauthorised socket is fed no data.
        assertEquals(null, bad.received.poll(1500, TimeUnit.MILLISECONDS));

        // After the heap socket closes and the pause passes, its queue is cleared; it must stay
        // empty while the thread socket keeps receiving.
        heapSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
        Thread.sleep(1500);
        heap.received.clear();
        assertEquals(null, heap.received.poll(2, TimeUnit.SECONDS));
        assertTrue(thread.received.poll(3, TimeUnit.SECONDS) != null);
        threadSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
    }

    @Test
    void logMonitorIsPushedAtTheEndOfEachMinute() throws Exception {
        Frames log = new Frames();
        WebSocket socket = open("/socket/log/" + admin(), log);
        // Waits up to 65 seconds because the log feed is pushed once a minute, at the end of each
        // minute.
        String frame = log.received.poll(65, TimeUnit.SECONDS);
        JSONObject counts = JSON.parseObject(JSON.parseArray(decrypt(frame)).getString(0));
        assertTrue(counts.getLongValue("TotalLogCount") > 0);
        assertTrue(counts.containsKey("CurLogMethods"));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();

        // the hourly cleanup drops past minutes
        JoeLibLogMBean.CacheKey<String> past = new JoeLibLogMBean.CacheKey<>("2000-01-01 00:00");
        JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.put(past, new AtomicLong(1));
        socketSchedule.cleanEmptyNode();
        // Polls up to 20 times at 250 ms in case the removal lands after the call returns.
        for (int i = 0; i < 20 && JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.containsKey(past); i++) {
            Thread.sleep(250);
        }
        assertFalse(JoeLibLogMBean.LogMBean.CUR_LOG_COUNT_MAP.containsKey(past));
    }

    @Test
    void taskProgressIsReadFromTheCallersSession() throws Exception {
        String admin = admin();
        Reply started = get("/demo/process/3", admin);
        // Keeps only the name=value part of the first Set-Cookie header, the form a Cookie request
        // header takes.
        String cookie = started.headers.firstValue("Set-Cookie").orElseThrow().split(";")[0];
        // The raw reply body is the task id.
        String taskId = started.raw;
        JSONObject process = null;
        // Polls up to 20 times at 250 ms until the progress reports finished.
        for (int i = 0; i < 20; i++) {
            // each signed-in request moves the session to a new id, which the client follows as a browser does
            Reply reply = call("GET", "/task/process/" + taskId, null, admin, Map.of("Cookie", cookie));
            cookie = reply.headers.firstValue("Set-Cookie").orElse(cookie).split(";")[0];
            process = reply.dataObject();
            if (process.getBooleanValue("finished")) {
                break;
            }
            Thread.sleep(250);
        }
        // Three items were requested, so all three are done and the percentage is 100.0.
        assertEquals(3, process.getIntValue("finishTask"));
        assertEquals(100.0, process.getDoubleValue("percent"));
        // Without the session cookie the progress is not found and data is null.
        assertEquals(null, get("/task/process/" + taskId, admin).data());

        // a task without data finishes too
        Reply none = get("/demo/process/0", admin);
        // Half a second is allowed before the single check that the empty task finished.
        Thread.sleep(500);
        assertTrue(call("GET", "/task/process/" + none.raw, null, admin, Map.of("Cookie",
                none.headers.firstValue("Set-Cookie").orElseThrow().split(";")[0])).dataObject().getBooleanValue("finished"));
    }
}
