/*
 * Builds the HTML bodies for warning mails through HTMLBuilder: the log warning as a one-row
 * table, the GC warning as headed paragraphs followed by images, and the deadlock warning as a
 * table with one row per thread. Each public builder escapes every value through escape before
 * placing it in markup, then page wraps the body with a title and the shared inline CSS and no
 * scripts. formatSql only pretty-prints SQL with hutool's SqlFormatter.
 */
package com.minezo.joelibutil.html;

import cn.hutool.db.sql.SqlFormatter;
import com.minezo.joelibutil.entity.DeadLockWarn;
import com.minezo.joelibutil.entity.GCWarn;
import com.minezo.joelibutil.entity.Warnings;
import com.minezo.joelibutil.util.orign.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

/**
 * 邮件与展示用的模板, 由 HTMLBuilder 生成
 */
public class Template {
    /**
     * Static helpers only; no instances.
     */
    private Template() {
    }

    /**
     * Inline CSS placed in every generated page, since mail clients often ignore external
     * stylesheets.
     */
    private static final String STYLE = "body{font-family:Arial,sans-serif;background:#f4f4f4;color:#333;padding:20px}" +
            "table{border-collapse:collapse;width:100%;background:#fff}th,td{border:1px solid #ddd;padding:8px;text-align:left}" +
            "th{background:#f2f2f2}img{max-width:100%}";

    /**
     * 日志预警邮件
     */
    public static String generateEmailHtml(Warnings warnings) {
        // The headers and the row values must stay the same length and in the same order; adding a
        // column means adding to both lists.
        List<String> heads = Arrays.asList("预警ID", "系统名", "预警等级", "预警原因", "时间", "来源IP", "日志链接", "联系人", "解决建议", "详细信息");
        List<String> row = Arrays.asList(
                escape(warnings.getId()),
                escape(warnings.getSystemName()),
                escape(warnings.getLevel()),
                escape(warnings.getCause()),
                warnings.getTimestamp() == null ? "" : DateUtil.formatDate(warnings.getTimestamp(), DateUtil.DEFAULT_FORMAT),
                escape(warnings.getSourceIp()),
                "<a href='" + escape(warnings.getLogLink()) + "'>" + escape(warnings.getLogLink()) + "</a>",
                escape(warnings.getContactInfo()),
                escape(warnings.getResolutionSuggestion()),
                escape(warnings.getMetadata()));
        // Wraps the single row in a list so the same table builder serves one or many rows.
        return page("日志预警", HTMLBuilder.InnerTool.fstGenerateH1("日志预警", null) +
                HTMLBuilder.InnerTool.fstGenerateSimpleTable(heads, Collections.singletonList(row)));
    }

    /**
     * GC 预警邮件
     */
    public static String getGCWarnTemplate(GCWarn gcWarn) {
        // Each section is an H3 heading followed by its escaped text; a null section renders as an
        // empty paragraph.
        StringBuilder main = new StringBuilder(HTMLBuilder.InnerTool.fstGenerateH1("GC预警", null))
                .append(HTMLBuilder.InnerTool.fstGenerateH3("原因", null))
                .append(HTMLBuilder.InnerTool.fstGenerateP(escape(gcWarn.getReason()), null))
                .append(HTMLBuilder.InnerTool.fstGenerateH3("现象", null))
                .append(HTMLBuilder.InnerTool.fstGenerateP(escape(gcWarn.getPhenomenon()), null))
                .append(HTMLBuilder.InnerTool.fstGenerateH3("dump结果", null))
                .append(HTMLBuilder.InnerTool.fstGenerateP(escape(gcWarn.getResult()), null));
        // URL images come first, followed by file images; either list may be null and is then
        // skipped.
        List<String> images = new ArrayList<>();
        if (gcWarn.getImages() != null) {
            images.addAll(gcWarn.getImages());
        }
        if (gcWarn.getFileImages() != null) {
            images.addAll(gcWarn.getFileImages());
        }
        for (String image : images) {
            // The source is escaped, so a single quote in it cannot end the attribute early.
            main.append("<img src='").append(escape(image)).append("' alt='GC'>");
        }
        return page("GC预警", main.toString());
    }

    /**
     * 死锁预警邮件
     */
    public static String getDeadLockWarnTemplate(List<DeadLockWarn> deadLockWarns) {
        List<String> heads = Arrays.asList("线程ID", "线程名", "锁", "持有锁的线程ID", "持有锁的线程名");
        List<List<String>> rows = new ArrayList<>();
        // Builds one table row per deadlock entry; the list itself must not be null.
        for (DeadLockWarn warn : deadLockWarns) {
            rows.add(Arrays.asList(escape(warn.getThreadId()), escape(warn.getThreadName()), escape(warn.getLockName()),
                    escape(warn.getLockOwnerId()), escape(warn.getLockOwnerName())));
        }
        return page("死锁预警", HTMLBuilder.InnerTool.fstGenerateH1("死锁预警", null) +
                HTMLBuilder.InnerTool.fstGenerateSimpleTable(heads, rows));
    }

    /**
     * 格式化 SQL
     */
    public static String formatSql(String sql) {
        // Only re-indents the statement for display; it does not validate it.
        return SqlFormatter.format(sql);
    }

    /**
     * Produces a full HTML document with no scripts, the given title and the shared style.
     */
    private static String page(String title, String main) {
        return HTMLBuilder.builder().buildNoJs().addTitle(title).addStyle(STYLE).addMain(main).getHTMLInstance();
    }

    private static String escape(Object value) {
        // null becomes an empty string, and anything else is converted with String.valueOf and
        // HTML-escaped, so "<b>" becomes "&lt;b&gt;".
        return value == null ? "" : HtmlUtils.htmlEscape(String.valueOf(value));
    }
}
