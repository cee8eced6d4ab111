/*
 * Tests the static helpers without a Spring context: Excel export and import through ExcelVal, the
 * JSON, date and bean-copy helpers, HTMLBuilder, SecurityUtil's key and hash helpers, the ZIP
 * helpers and the single AsyncPool. Files go to a JUnit temporary directory, and the static
 * SecurityUtil.FILE_PATH is pointed there before any key is made. The pool part relies on
 * AsyncPoolFactory keeping one pool per JVM, so its steps must run in the order written.
 */
package com.minezo.joelibutil.util.orign;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.minezo.joelibutil.anno.ExcelVal;
import com.minezo.joelibutil.daemon.LogSaveProperties;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.exception.TypeException;
import com.minezo.joelibutil.html.HTMLBuilder;
import com.minezo.joelibutil.util.orign.async.AsyncPool;
import com.minezo.joelibutil.util.orign.async.AsyncPoolFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import net.lingala.zip4j.ZipFile;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The static helpers an importing app calls directly.
 */
class HelpersTest {

    @TempDir
    File tempDir;

    /** A row type with annotated columns and one left out. */
    public static class Item {
        @ExcelVal("名称")
        public String name;
        @ExcelVal("数量")
        public String count;
        @ExcelVal("超时")
        public String timeout;
        public String note;
    }

    private static Item item(String name, String count, String note) {
        Item item = new Item();
        item.name = name;
        item.count = count;
        item.note = note;
        return item;
    }

    @Test
    void excelExportsAnnotatedColumnsAndImportsThemBack() throws Exception {
        byte[] xls = ExcelUtils.javaObjects2ExcelByte(List.of(item("螺丝", "3", "x"), item("螺母", "5", null)));
        // An empty list exports zero bytes, not an empty workbook.
        assertEquals(0, ExcelUtils.javaObjects2ExcelByte(List.of()).length);

        // Rows come back in export order; note stays null because it has no column.
        List<Item> back = ExcelUtils.excel2Data(Item.class, new MockMultipartFile("file", "items.xls", null, xls));
        assertEquals(2, back.size());
        assertEquals("螺丝", back.get(0).name);
        assertEquals("5", back.get(1).count);
        assertNull(back.get(0).note);
        String json = ExcelUtils.excel2Json(new MockMultipartFile("file", "items.xls", null, xls), null, Item.class);
        assertEquals("3", JSON.parseArray(json).getJSONObject(0).getString("count"));
        // The same bytes under a .txt name give null, so the file name decides whether the data is
        // parsed.
        assertNull(ExcelUtils.excel2Json(new MockMultipartFile("file", "items.txt", null, xls), null, Item.class));

        // cells keep their own column's header; a cell past the headers and a text cell under a time-like field are read as text
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            Row head = book.createSheet(ExcelUtils.DEFAULT_SHEET_NAME).createRow(0);
            head.createCell(0).setCellValue("名称");
            head.createCell(1).setCellValue("数量");
            head.createCell(2).setCellValue("超时");
            Row row = book.getSheetAt(0).createRow(1);
            // Column 0 is left empty and column 5 lies past the three headers, so name must stay
            // null rather than take a neighbouring value.
            row.createCell(1).setCellValue("4");
            row.createCell(2).setCellValue("30s");
            row.createCell(5).setCellValue("extra");
            book.write(out);
            Item gap = ExcelUtils.excel2Data(Item.class, new MockMultipartFile("file", "gap.xls", null, out.toByteArray())).get(0);
            assertNull(gap.name);
            assertEquals("4", gap.count);
            assertEquals("30s", gap.timeout);
        }

        // dates are written as text in the export
        byte[] logs = ExcelUtils.javaObjects2ExcelByte(List.of(new Log().setId("1").setTimestamp(DateUtil.getDateFOMISO8061("2024-05-01T00:00:00.000Z"))));
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.ByteArrayInputStream(logs))) {
            // Row 1, cell 1 of the log export must be the timestamp as text, in a year-month-day
            // form with Chinese unit characters.
            assertTrue(workbook.getSheetAt(0).getRow(1).getCell(1).getStringCellValue().startsWith("2024年05月01日"));
        }
    }

    @Test
    void jsonDateAndBeanHelpers() throws Exception {
        // fstBuildJSON builds a one-pair object; the update, add and remove helpers each return
        // new JSON text, read back through readJson2Map.
        String json = JSONUtil.fstBuildJSON("a", "1");
        assertEquals("1", JSONUtil.readJson2Map(json).get("a"));
        assertEquals("2", JSONUtil.readJson2Map(JSONUtil.updateProperties(json, "a", "2")).get("a"));
        assertFalse(JSONUtil.readJson2Map(JSONUtil.removeProperties(JSONUtil.addProperties(json, Map.of("b", "x")), "a")).containsKey("a"));

        Date afternoon = DateUtil.getDateFOMISO8061("2024-05-01T15:05:00.000Z");
        // 15 hours is 15 × 3,600,000 = 54,000,000 ms.
        assertEquals(15 * 3600_000L, DateUtil.getMillis(15, TimeUnit.HOURS));
        // the month ends with the end of its last day
        assertEquals(DateUtil.formatDate(DateUtil.getEndOfMonth(), "yyyy-MM-dd") + " 23:59:59",
                DateUtil.formatDate(DateUtil.getEndOfMonth(), DateUtil.DEFAULT_FORMAT));
        // Only the minutes are pinned: the instant is given in UTC, so the day and hour depend on
        // the JVM's time zone.
        assertTrue(DateUtil.formatDate(afternoon, DateUtil.DEFAULT_FORMAT).matches("2024-05-0\\d \\d\\d:05:00"));
        // Twelve hours earlier must format differently at minute precision, which holds in any
        // time zone.
        assertNotEquals(DateUtil.formatDate(afternoon, DateUtil.YEAR_MONTH_DAY_HOUR_MINUTES),
                DateUtil.formatDate(new Date(afternoon.getTime() - 12 * 3600_000L), DateUtil.YEAR_MONTH_DAY_HOUR_MINUTES));

        LogSaveProperties target = new LogSaveProperties();
        LogSaveProperties from = new LogSaveProperties();
        from.setSaveTime(5);
        from.setTimeUnit(TimeUnit.MINUTES);
        // Copies saveTime and timeUnit from one LogSaveProperties onto another of the same type.
        BeanUtil.copyIfDiff(from, target);
        assertEquals(5, target.getSaveTime());
        assertEquals(TimeUnit.MINUTES, target.getTimeUnit());
        // A target of another type throws TypeException.
        assertThrows(TypeException.class, () -> BeanUtil.copyIfDiff(from, new Log()));

        String html = HTMLBuilder.builder().buildNoJs().addTitle("t").addStyle("p{}").addMain("<p>x</p>").getHTMLInstance();
        assertTrue(html.contains("<title> t </title>") && html.contains("p{}") && html.contains("<p>x</p>"));
        // buildNoJs keeps an added style; buildBasic drops it.
        assertFalse(HTMLBuilder.builder().buildBasic().addStyle("p{}").getHTMLInstance().contains("p{}"));
        // a header spanning two rows keeps its column in the second row; an unset row span counts as none
        String table = HTMLBuilder.InnerTool.fstGenerateComplexTable(List.of(new HTMLBuilder.TableConfig("名称", 2, null),
                new HTMLBuilder.TableConfig("数量", null, 2), new HTMLBuilder.TableConfig("今日", 1, null),
                new HTMLBuilder.TableConfig("本月", 1, null)), List.of(List.of("螺丝", "3", "9")));
        // The expected fragment is the close of the first header row, followed by a second row
        // holding the two one-row headers, each written with rowspan='1'.
        assertTrue(table.contains("</tr><tr><th  rowspan='1' >今日</th><th  rowspan='1' >本月</th></tr></thead>"), table);
    }

    @Test
    void securityZipAndPoolHelpers() throws Exception {
        // a key that cannot be saved is not used; an empty part left behind is overwritten by the next key
        File keys = new File(tempDir, ".key");
        // FILE_PATH is static, so this redirects key files for everything later in the JVM; it
        // ends in a separator because file names are appended to it.
        SecurityUtil.FILE_PATH = keys.getPath() + File.separator;
        // A plain file where the key directory should be makes saving fail, so AESInit returns
        // null.
        Files.createFile(keys.toPath());
        assertNull(SecurityUtil.AESInit(SecurityUtil.AES_LEVEL.DEFAULT_LEVEL));
        Files.delete(keys.toPath());
        Files.createDirectories(keys.toPath());
        // An empty key part in the recreated directory; the timeout makes AESInit fail the test
        // instead of hanging on it.
        Files.createFile(new File(keys, "key." + SecurityUtil.AES_KEY + "-0").toPath());
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SecurityUtil.AESInit(SecurityUtil.AES_LEVEL.DEFAULT_LEVEL));

        SecretKey key = SecurityUtil.AESInit(SecurityUtil.AES_LEVEL.DEFAULT_LEVEL);
        String secret = SecurityUtil.AESEncode(key, "机密");
        assertNotEquals("机密", secret);
        assertEquals("机密", SecurityUtil.AESDecode(key, secret));
        assertEquals("机密", SecurityUtil.AESDecode(SecurityUtil.AESEncode("机密")));
        // A later AESInit returns a key that decrypts the earlier ciphertext, so keys are read
        // back from the saved files.
        assertEquals("机密", SecurityUtil.AESDecode(SecurityUtil.AESInit(SecurityUtil.AES_LEVEL.DEFAULT_LEVEL), secret));
        String md5 = SecurityUtil.MD5Encode("pw");
        assertTrue(SecurityUtil.MD5Equals("pw", md5));
        assertFalse(SecurityUtil.MD5Equals("pw2", md5));
        // A salt changes the hash, and the check passes only with the same salt.
        String salted = SecurityUtil.MD5Encode("pw", "salt");
        assertNotEquals(md5, salted);
        assertTrue(SecurityUtil.MD5Equals("pw", salted, "salt"));
        assertFalse(SecurityUtil.MD5Equals("pw", salted, "pepper"));
        // A stored value that is no hash of the password compares false instead of throwing.
        assertFalse(SecurityUtil.MD5Equals("pw", "bm90IGEgY2lwaGVy"));

        File source = new File(tempDir, "a.txt");
        Files.writeString(source.toPath(), "zip me");
        // Both zip helpers must give an encrypted archive that opens with the same password and
        // holds the file under its own name.
        for (File zip : List.of(ZIPUtil.fastZipFile(source, "pw"), ZIPUtil.deepZipFile(source, "pw"))) {
            try (ZipFile zipFile = new ZipFile(zip, "pw".toCharArray())) {
                assertTrue(zipFile.isEncrypted());
                File out = new File(tempDir, zip.getName() + "-out");
                zipFile.extractAll(out.getPath());
                assertEquals("zip me", Files.readString(new File(out, "a.txt").toPath()));
            }
            Files.delete(zip.toPath());
        }
        // Counts .zip files in the system temp directory before a failing call, so the count
        // afterwards shows the failed call left no archive behind.
        File[] tempZips = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.endsWith(".zip"));
        assertThrows(java.io.IOException.class, () -> ZIPUtil.fastZipFile(new File(tempDir, "missing"), "pw"));
        assertEquals(tempZips.length, new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.endsWith(".zip")).length);
        assertEquals("a", ZIPUtil.unzipObject(ZIPUtil.zipObject(new Log().setId("a")), Log.class).getId());
        // cut-off input ends as corrupt data instead of waiting for more
        byte[] cut = java.util.Arrays.copyOf(ZIPUtil.zipString("zip me ".repeat(50)), 8);
        assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ZIPUtil.unzipString(cut)));

        // one pool per JVM: the first create decides it, later creates answer the same pool
        AsyncPool pool = AsyncPoolFactory.getInstance().createAsyncPool(1, 1, 1L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(1), AsyncPool.REJECT_POLICY.DISCARD);
        // Asking again with no arguments returns the same instance.
        assertTrue(pool == AsyncPoolFactory.getInstance().createAsyncPool());
        // A second create with arguments returns null while the pool exists.
        assertNull(AsyncPoolFactory.getInstance().createAsyncPool(0, 2));
        assertEquals(42, pool.executeCallable(() -> 42));
        // A task that throws gives null from executeCallable rather than the exception.
        assertNull(pool.executeCallable(() -> {
            throw new IllegalStateException();
        }));
        // its reject policy holds: with the one thread busy and the queue full, a task is discarded, not refused
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the single thread until the latch opens, the next one fills the one-slot
        // queue, and the third must be dropped without an exception.
        pool.executeRunnable(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pool.executeRunnable(() -> { });
        assertDoesNotThrow(() -> pool.executeRunnable(() -> { }));
        busy.countDown();
        // the queued task must leave the queue first, or the next task would be discarded and never answer
        while (!pool.getInnerPool().getQueue().isEmpty()) {
            Thread.sleep(10);
        }
        // Still null after the queue drains, so the first pool stays the JVM's pool.
        assertNull(AsyncPoolFactory.getInstance().createAsyncPool(4, 2));

        // a pool changed after shutdown runs tasks, on threads numbered apart from the old pool's
        String oldThread = pool.executeCallable(() -> Thread.currentThread().getName());
        pool.shutdown();
        AsyncPool changed = AsyncPoolFactory.getInstance().changeAsyncPool(TimeUnit.MINUTES);
        String newThread = changed.executeCallable(() -> Thread.currentThread().getName());
        // Thread names must differ before the -thread- suffix, which shows the changed pool made
        // threads of its own.
        assertNotEquals(oldThread.substring(0, oldThread.lastIndexOf("-thread-")), newThread.substring(0, newThread.lastIndexOf("-thread-")));
    }
}
