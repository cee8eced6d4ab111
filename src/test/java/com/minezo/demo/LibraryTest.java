/*
 * Boots DemoApplication on a random port with JMX off, and drives the library the way an importing
 * app does: through the annotated DemoService bean and through tool beans fetched from the context
 * by name. Results are checked in return values and also in the database through JdbcTemplate,
 * because logging and IP capture write rows to t_logs. Some tests also need services on local
 * ports and the jar path under target/cfr.
 */
package com.minezo.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.github.pagehelper.PageInfo;
import com.minezo.joelibutil.entity.SysRole;
import com.minezo.joelibutil.exception.ExecuteException;
import com.minezo.joelibutil.exception.MultiInvokeException;
import com.minezo.joelibutil.mbean.JoeLibLogMBean;
import com.minezo.joelibutil.util.ClazzTool;
import com.minezo.joelibutil.util.EnumTool;
import com.minezo.joelibutil.util.HttpTool;
import com.minezo.joelibutil.util.IDTool;
import com.minezo.joelibutil.util.MapTool;
import com.minezo.joelibutil.util.NumberTool;
import com.minezo.joelibutil.util.QRCodeTool;
import com.minezo.joelibutil.util.RegexTool;
import com.minezo.joelibutil.util.SecurityTool;
import com.minezo.joelibutil.util.ZipTool;
import com.minezo.joelibutil.util.impl.SMSToolImpl;
import com.minezo.joelibutil.util.orign.BashUtil;
import com.minezo.joelibutil.util.BashTool;
import com.minezo.joelibutil.enums.WARN_LEVEL;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.alibaba.fastjson2.JSONArray;
import com.minezo.joelibutil.support.ServiceTest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The library as an importing app uses it: aspects on the app's own bean and the tool beans by name.
 */
@SpringBootTest(classes = DemoApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.jmx.enabled=false")
class LibraryTest {

    /**
     * The injected bean is the one the aspects wrap; creating DemoService with new would skip
     * every annotation.
     */
    @Autowired
    private DemoService demoService;

    @Autowired
    private ApplicationContext context;

    /**
     * Reads the rows that the logging aspect persisted, to check their level and IP columns.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void pageAndLoggingWrapTheAppsQuery() {
        // roles(1, 1) comes back as a PageInfo rather than the mapper's List, holding one row out
        // of at least two in total.
        @SuppressWarnings("unchecked")
        PageInfo<SysRole> first = (PageInfo<SysRole>) demoService.roles(1, 1);
        assertEquals(1, first.getList().size());
        assertEquals(1, first.getPageSize());
        assertTrue(first.getTotal() >= 2);
        @SuppressWarnings("unchecked")
        PageInfo<SysRole> defaults = (PageInfo<SysRole>) demoService.allRoles();
        // allRoles has no paging arguments, so the defaults apply: page 1 with 10 rows.
        assertEquals(10, defaults.getPageSize());
        assertEquals(1, defaults.getPageNum());

        // The log source joins class name, method name and the arguments as JSON keyed by
        // parameter name; any change to that format breaks this lookup.
        String source = "类名: com.minezo.demo.DemoService 方法名: roles 参数列表: {\"pageNum\":1,\"pageSize\":1}";
        assertEquals("WARN", jdbcTemplate.queryForObject("SELECT level FROM t_logs WHERE source = ? LIMIT 1", String.class, source));
        // JoeLibLogMBean lists the methods being logged; roles must be among them with WARN in its
        // levels.
        assertTrue(new JoeLibLogMBean().getCurLogMethods().stream()
                .anyMatch(m -> "roles".equals(m.getMethodName()) && m.getLevel().contains(com.minezo.joelibutil.enums.LOG_LEVEL.WARN)));
    }

    @Test
    void ipIsTakenFromProxyHeadersThenTheRemoteAddress() {
        MockHttpServletRequest forwarded = new MockHttpServletRequest();
        // X-Forwarded-For holds a chain of hops; the first entry is taken as the client.
        forwarded.addHeader("X-Forwarded-For", "203.0.113.7, 10.0.0.1");
        assertEquals("203.0.113.7", demoService.clientIp(forwarded));
        // clientIp is also @Logging(durable = true), so the same address lands in its log row.
        assertEquals("203.0.113.7", jdbcTemplate.queryForObject(
                "SELECT ip_address FROM t_logs WHERE source LIKE '%方法名: clientIp%' ORDER BY timestamp DESC LIMIT 1", String.class));
        MockHttpServletRequest real = new MockHttpServletRequest();
        // A forwarded value of unknown is skipped, and X-Real-IP is used next.
        real.addHeader("X-Forwarded-For", "unknown");
        real.addHeader("X-Real-IP", "198.51.100.2");
        assertEquals("198.51.100.2", demoService.clientIp(real));
        // With no proxy headers, the remote address is used.
        MockHttpServletRequest remote = new MockHttpServletRequest();
        remote.setRemoteAddr("192.0.2.9");
        assertEquals("192.0.2.9", demoService.clientIp(remote));
        MockHttpServletRequest twoHops = new MockHttpServletRequest();
        // Without a space after the comma, the chain still splits to its first entry.
        twoHops.addHeader("X-Forwarded-For", "1.2.3.4,5.6.7.8");
        assertEquals("1.2.3.4", demoService.clientIp(twoHops));
        // the IP stays with its call: a later logged call on this thread records none
        demoService.roles(1, 1);
        // Ordering by id picks this newest roles row rather than an older one from another test.
        assertEquals("", jdbcTemplate.queryForObject(
                "SELECT ip_address FROM t_logs WHERE source LIKE '%方法名: roles%' ORDER BY id DESC LIMIT 1", String.class));
    }

    @Test
    void idempotenceRefusesARepeatWithinItsTime() throws Exception {
        // The nanoTime suffix gives each run a fresh key, so a record left from an earlier run
        // cannot refuse the first call.
        String user = "payer-" + System.nanoTime();
        assertEquals("paid " + user, demoService.pay(user));
        // The same argument within 3 seconds is refused with MultiInvokeException.
        assertThrows(MultiInvokeException.class, () -> demoService.pay(user));
        // A different argument is a different key, so it passes.
        assertEquals("paid other" + user, demoService.pay("other" + user));
        // Sleeping 3.2 s lets the 3-second window lapse, with a 200 ms margin.
        Thread.sleep(3200);
        assertEquals("paid " + user, demoService.pay(user));
        // a storage type that is not built yet lets calls through
        assertEquals("paid " + user, demoService.payByMySQL(user));
        // The second identical call also passes, so no repeat is recorded for this storage type.
        assertEquals("paid " + user, demoService.payByMySQL(user));
    }

    @Test
    void fileArgumentsAreDeletedAndStreamsClosedAfterTheCall() throws Exception {
        // @FileOperation deletes the file argument after the call, so the temp file is gone even
        // though size only read it.
        File file = File.createTempFile("demo", ".txt");
        Files.writeString(file.toPath(), "hello");
        assertEquals(5, demoService.size(file));
        assertFalse(file.exists());

        AtomicBoolean closed = new AtomicBoolean();
        // close is overridden to record that the aspect closed the stream.
        InputStream in = new ByteArrayInputStream("ab".getBytes()) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // On success the first byte 'a' comes back and the stream is closed.
        assertEquals('a', demoService.firstByte(in));
        assertTrue(closed.get());
        AtomicBoolean closedOnThrow = new AtomicBoolean();
        InputStream bad = new ByteArrayInputStream("x".getBytes()) {
            @Override
            public void close() {
                closedOnThrow.set(true);
            }
        };
        // Reading 'x' makes the method throw, and the stream is still closed.
        assertThrows(Exception.class, () -> demoService.firstByte(bad));
        assertTrue(closedOnThrow.get());
        // a stream that cannot be closed is given up on
        InputStream broken = new ByteArrayInputStream("ab".getBytes()) {
            @Override
            public void close() throws java.io.IOException {
                throw new java.io.IOException("channel gone");
            }
        };
        // The 5-second preemptive timeout turns a hang while closing into a failure; the read
        // result must still come back.
        assertEquals('a', assertTimeoutPreemptively(Duration.ofSeconds(5), () -> demoService.firstByte(broken)));
    }

    @Test
    void toolBeansByName() throws Exception {
        // Tool beans are looked up by bean name, so renaming a bean fails these lookups.
        IDTool idTool = (IDTool) context.getBean("idTool");
        // Two snowflake ids taken in a row must differ.
        assertNotEquals(idTool.getIdFromSnowFlakeBaseOnMulti(), idTool.getIdFromSnowFlakeBaseOnMulti());
        // The UUID id is 32 characters, four fewer than the standard hyphenated form.
        assertEquals(32, idTool.getIdFromUUID().length());

        MapTool mapTool = (MapTool) context.getBean("mapTool");
        Point point = new Point();
        point.name = "p";
        point.x = 7;
        // object2Map turns field values into strings, so x becomes "7"; map2Object converts them
        // back to the field types.
        Map<String, String> map = mapTool.object2Map(point);
        assertEquals("7", map.get("x"));
        Point back = mapTool.map2Object(map, Point.class);
        assertEquals("p", back.name);
        assertEquals(7, back.x);

        ClazzTool clazzTool = (ClazzTool) context.getBean("clazzTool");
        // With explicit parameter types, invokeStatic finds NumberUtil.toDecimal(String).
        assertEquals(new BigDecimal("2.5"), clazzTool.invokeStatic(com.minezo.joelibutil.util.orign.NumberUtil.class, "toDecimal",
                List.of(String.class), "2.5"));
        // An unknown method name gives null rather than an exception.
        assertNull(clazzTool.invokeStatic(com.minezo.joelibutil.util.orign.NumberUtil.class, "missing", List.of()));
        // without types the method is the one the arguments fit
        assertEquals(new BigDecimal("2.5"), clazzTool.invokeStatic(com.minezo.joelibutil.util.orign.NumberUtil.class, "toDecimal", "2.5"));
        assertEquals("paid v", clazzTool.invokeNonStatic(DemoService.class, demoService, "pay", "v"));
        // The typed form resolves pay(String) from the list; the arguments v and u differ, so
        // pay's repeat window does not refuse either.
        assertEquals("paid u", clazzTool.invokeNonStatic(DemoService.class, demoService, "pay", List.of(String.class), "u"));
        // Parameter names come out as declared, the same names that the log source uses.
        assertEquals(List.of("pageNum", "pageSize"), clazzTool.getAllParamsName(DemoService.class.getMethod("roles", int.class, int.class)));

        NumberTool numberTool = (NumberTool) context.getBean("numberTool");
        // BigDecimal.equals compares scale too, so the sum must come back as exactly 3.75.
        assertEquals(new BigDecimal("3.75"), numberTool.add(numberTool.toDecimal("1.25"), numberTool.toDecimal("2.5")));
        // Unparsable text gives null instead of throwing.
        assertNull(numberTool.toDecimal("abc"));
        // sub also takes plain ints: 1 - 5 = -4.
        assertEquals(BigDecimal.valueOf(-4), numberTool.sub(1, 5));

        RegexTool regexTool = (RegexTool) context.getBean("regexTool");
        // Each matcher is checked on one accepted and one rejected input; 300 fails the IP octet
        // range, and month 13 fails the datetime check.
        assertTrue(regexTool.customMatch("\\d{3}", "123") && !regexTool.customMatch("\\d{3}", "12a"));
        assertTrue(regexTool.matchEmail("a@b.cn"));
        assertFalse(regexTool.matchEmail("a@"));
        assertTrue(regexTool.matchIp("192.168.0.1"));
        assertFalse(regexTool.matchIp("300.1.1.1"));
        assertTrue(regexTool.matchInt("-12") && !regexTool.matchInt("1.2"));
        assertTrue(regexTool.matchDouble("1.2") && !regexTool.matchDouble("x"));
        assertTrue(regexTool.matchDatetime("2024-05-01 13:05:00") && !regexTool.matchDatetime("2024-13-01 00:00:00"));

        EnumTool enumTool = (EnumTool) context.getBean("enumTool");
        // HEAVY and 3 are accepted for WARN_LEVEL; LIGHT and 9 are not.
        assertTrue(enumTool.duringOnString("HEAVY", WARN_LEVEL.class));
        assertFalse(enumTool.duringOnString("LIGHT", WARN_LEVEL.class));
        assertTrue(enumTool.duringOnInteger(3, WARN_LEVEL.class));
        assertFalse(enumTool.duringOnInteger(9, WARN_LEVEL.class));
        // The varargs form checks membership in the given strings.
        assertTrue(enumTool.duringOnString("b", "a", "b"));

        ZipTool zipTool = (ZipTool) context.getBean("zipTool");
        // 200 repeats of a three-character piece give a 600-character input that must survive a
        // zip and unzip round trip.
        String text = "压缩 ".repeat(200);
        assertEquals(text, zipTool.unzipString(zipTool.zipString(text)));
        // compressHTML drops the newline and indentation between tags.
        assertEquals("<p>a</p><p>b</p>", zipTool.compressHTML("<p>a</p>\n   <p>b</p>"));

        QRCodeTool qrCodeTool = (QRCodeTool) context.getBean("qrCodeTool");
        // The base64 PNG must decode back to the encoded URL and be 200 pixels wide.
        String png = qrCodeTool.getQRCodeStoreURL2BASE64("http://127.0.0.1/x", new ByteArrayOutputStream(), true);
        assertEquals("http://127.0.0.1/x", ServiceTest.qrText("data:image/png;base64," + png));
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))).getWidth());

        // self returns the very bean that Spring injected.
        assertSame(demoService, demoService.self());

        BashTool bashTool = (BashTool) context.getBean("bashToolImpl");
        File clazz = com.minezo.joelibutil.util.orign.ClazzUtil.getClazzPath("com.minezo.joelibutil.util.orign.NumberUtil");
        // execCFR runs the version 0.152 jar under target/cfr on NumberUtil's class file, and its
        // output must show the toDecimal signature.
        assertTrue(bashTool.execCFR(new BashUtil.CFRExec().setCfrPath("target/cfr").setCfrVersion("0.152")
                .setClazzPath(clazz.getAbsolutePath())).contains("public static BigDecimal toDecimal(String v1)"));
        // a jar that is not there fails the call instead of giving empty source
        assertThrows(ExecuteException.class, () -> bashTool.execCFR(new BashUtil.CFRExec().setCfrPath("target/cfr")
                .setCfrVersion("0.0").setClazzPath(clazz.getAbsolutePath())));

        // This bean's name starts with a capital letter, unlike the others; in this context both
        // encode calls must throw a RuntimeException.
        SecurityTool securityTool = (SecurityTool) context.getBean("SecurityTool");
        assertThrows(RuntimeException.class, () -> securityTool.MD5Encode("x"));
        assertThrows(RuntimeException.class, () -> securityTool.AESEncode("x"));
    }

    /** map2Object fills public fields. */
    public static class Point {
        public String name;
        public Integer x;
    }

    @Test
    void httpToolTalksToAServerAndMailsCarryAttachments() throws Exception {
        HttpTool httpTool = (HttpTool) context.getBean("httpTool");
        // The readiness endpoint's JSON carries its status text under data.
        String messages = JSON.parseObject(httpTool.doGet("http://127.0.0.1:8025/api/service/readiness", null)).getString("data");
        assertTrue(messages.contains("Service running"), messages);
        // fstError builds a response entity with status 400.
        assertEquals(400, httpTool.fstError().getStatusCodeValue());
        // a reply without a body is still a success
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            // doDelete reports the bodiless reply as JSON with code 200.
            assertEquals(200, JSON.parseObject(httpTool.doDelete("http://127.0.0.1:" + noContent.getAddress().getPort() + "/item", null)).getIntValue("code"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            noContent.stop(0);
        }
        // Spaces and quotes are stripped, so the header compares equal whether or not the filename
        // is quoted.
        assertEquals("attachment;filename=a.txt", httpTool.fstRespFile("x".getBytes(), "a.txt").getHeaders()
                .getFirst("Content-Disposition").replace(" ", "").replace("\"", ""));

        SMSToolImpl smsTool = (SMSToolImpl) context.getBean("smsTool");
        // A fresh address keeps this test's mails apart from those of other runs.
        String to = "attach" + System.nanoTime() + "@joelib.local";
        File file = File.createTempFile("report", ".txt");
        Files.writeString(file.toPath(), "file body");
        // The File overload deletes the file after sending.
        smsTool.sendEmailWithFile("<p>file</p>", "附件", file, "报告", true, to);
        assertFalse(file.exists());
        // The multipart and URL overloads name the attachment from the upload's file name and from
        // the given name.
        smsTool.sendEmailWithFile("<p>upload</p>", "上传", new MockMultipartFile("file", "upload.txt", "text/plain", "upload body".getBytes()), "上传", true, to);
        smsTool.sendEmailWithFile("<p>url</p>", "链接", "ready.json", new java.net.URL("http://127.0.0.1:8025/api/service/readiness"), "链接", to);
        // Waits until three mails reach the address; they are checked in the order they were sent.
        JSONArray mails = ServiceTest.awaitMails(to, 3, 5);
        assertEquals(3, mails.size());
        assertTrue(mails.getJSONObject(0).getString("mimeMessage").contains("filename=" + file.getName()));
        assertTrue(mails.getJSONObject(1).getString("mimeMessage").contains("filename=upload.txt"));
        assertTrue(mails.getJSONObject(2).getString("mimeMessage").contains("filename=ready.json"));
    }
}
