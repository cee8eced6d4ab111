/*
 * Builds an HTML page as one string by replacing placeholders. builder() makes an empty instance,
 * and one build* call picks a template that keeps or drops the style and script slots. The add*
 * calls then fill TITLE, STYLE, SCRIPT and MAIN, and getHTMLInstance returns the text. A build*
 * call has to come first, because the template is null until then. InnerTool makes table, heading
 * and paragraph fragments to pass to addMain, inserting all text as given.
 */
package com.minezo.joelibutil.html;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.springframework.util.StringUtils;

/**
 * @Description 用于构建HTML
 */
public class HTMLBuilder {

    private static final String HEADER = "<!DOCTYPE html>\n" +
            "<html lang=\"zh-CN\">  \n" +
            "<head>  \n" +
            "    <meta charset=\"UTF-8\">  \n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">  \n" +
            "    <title>{{ TITLE }}</title>  \n" +
            "    <style>  \n" +
            "        {{ CSS }}  \n" +
            "    </style>  \n" +
            "</head>";
    private static final String MAIN = "<body> {{ MAIN }} <script> {{ JS }} </script></body>";

    /**
     * These padded tokens are put into the template by initTemplate. The add* methods look for the
     * unpadded {{ NAME }} form, so the surrounding spaces stay in the page.
     */
    private static final String STYLE = " {{ STYLE }} ";
    private static final String SCRIPT = " {{ SCRIPT }} ";
    private static final String TITLE = " {{ TITLE }} ";

    /**
     * Null until a build* call, so calling an add* method before that throws NullPointerException.
     */
    private String template;

    private HTMLBuilder() {

    }

    /**
     * The styles differ only in which slots remain. BASIC empties both the style and script
     * blocks, so addStyle and addScript then find nothing to replace and leave the text unchanged,
     * while FULL keeps both.
     */
    private HTMLBuilder initTemplate(HTML_STYLE style) {
        switch (style) {
            case BASIC:
                // TITLE itself contains {{ TITLE }}, so the token survives this replace and
                // addTitle can fill it later.
                template = HEADER.replace("{{ TITLE }}", TITLE).replace("{{ CSS }}", "") +
                        MAIN.replace("{{ JS }}", "");
                break;
            case NO_JS:
                template = HEADER.replace("{{ TITLE }}", TITLE).replace("{{ CSS }}", STYLE) +
                        MAIN.replace("{{ JS }}", "");
                break;
            case NO_CSS:
                template = HEADER.replace("{{ TITLE }}", TITLE).replace("{{ CSS }}", "") +
                        MAIN.replace("{{ JS }}", SCRIPT);
                break;
            case FULL:
                template = HEADER.replace("{{ TITLE }}", TITLE).replace("{{ CSS }}", STYLE) +
                        MAIN.replace("{{ JS }}", SCRIPT);
                break;
            default:
                template = "";
        }
        return this;
    }

    private enum HTML_STYLE {
        BASIC, NO_JS, NO_CSS, FULL
    }



    public static HTMLBuilder builder() {
        return new HTMLBuilder();
    }

    public HTMLBuilder buildBasic() {
        return initTemplate(HTML_STYLE.BASIC);
    }

    public HTMLBuilder buildFull() {
        return initTemplate(HTML_STYLE.FULL);
    }

    public HTMLBuilder buildNoJs() {
        return initTemplate(HTML_STYLE.NO_JS);
    }

    public HTMLBuilder buildNoCss() {
        return initTemplate(HTML_STYLE.NO_CSS);
    }

    /**
     * String.replace swaps every occurrence, and values go in as given, so a title that itself
     * contains {{ MAIN }} is filled again by a later addMain.
     */
    public HTMLBuilder addTitle(String title) {
        this.template = template.replace("{{ TITLE }}", title);
        return this;
    }

    public HTMLBuilder addScript(String script) {
        this.template = template.replace("{{ SCRIPT }}", script);
        return this;
    }

    public HTMLBuilder addStyle(String style) {
        this.template = template.replace("{{ STYLE }}", style);
        return this;
    }

    public HTMLBuilder addMain(String main) {
        this.template = template.replace("{{ MAIN }}", main);
        return this;
    }

    /**
     * A placeholder that was never filled stays in the result as literal text.
     */
    public String getHTMLInstance() {
        return template;
    }




    /**
     * One header cell for fstGenerateComplexTable. A null rowSpan or colSpan counts as 1 in the
     * layout and leaves out that attribute.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class TableConfig {
        private String header;
        private Integer rowSpan;
        private Integer colSpan;
    }

    // 内置的 工具
    public static class InnerTool {

        /**
         * Returns null for null lists or no heads. Empty data gives an empty tbody, and rows are
         * written as given without being checked against the head count.
         */
        public static String fstGenerateSimpleTable(List<String> heads, List<List<String>> data) {
            if (heads == null || data == null || heads.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("<table>").append("<thead>").append("<tr>");

            for (String head : heads) {
                sb.append("<th>").append(head).append("</th> ");
            }
            sb.append("</tr>").append("</thead>");

            sb.append("<tbody>");
            for (List<String> datum : data) {
                sb.append("<tr>");
                for (String dta : datum) {
                    sb.append("<td>").append(dta).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</tbody>").append("</table>");
            return sb.toString();
        }

        /**
         * heads lists the header cells row by row, left to right, with a row-spanning cell listed
         * once in its top row. data must have a first row, since that row's size fixes the column
         * count, and an empty data list throws IndexOutOfBoundsException.
         */
        public static String fstGenerateComplexTable(List<TableConfig> heads, List<List<String>> data) {
            if (heads == null || data == null || heads.isEmpty()) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("<table>").append("<thead>");

            // The largest rowSpan sets the number of header rows, e.g. rowSpans 2, 1, 1 give two
            // rows. Unset rowSpans sort last.
            Integer headNums = heads.stream().map(TableConfig::getRowSpan)
                    .sorted(Comparator.nullsLast(Comparator.reverseOrder()))
                    .collect(Collectors.toList()).get(0);
            int actColNum = data.get(0).size();

            // Null here means every rowSpan is null, and then, as with a zero maximum, no table is
            // produced.
            if (headNums == null || headNums == 0) {
                return null;
            }
            // This index into heads is shared across all header rows, so too few entries for the
            // layout throws IndexOutOfBoundsException.
            int idx = 0;
            // How many more rows each column is still covered by a header from a row above.
            int[] spanned = new int[actColNum];
            for (int i = 0; i < headNums; i++) {
                sb.append("<tr>");
                Integer colSpan = null; // 上一个表头的跨列数，用于推进列下标
                // Each row takes entries until their colSpans (1 when null) reach the column
                // count. With 4 columns and colSpans 2, null, null, j goes 0, 2, 3, 4, which gives
                // three cells. Columns covered from above are skipped.
                for (int j = 0; j < actColNum;  j += (colSpan == null ? 1 : colSpan)) {
                    if (spanned[j] > 0) {
                        spanned[j]--;
                        // Clearing colSpan makes the loop step one column past a covered one.
                        colSpan = null;
                        continue;
                    }
                    TableConfig tableConfig = heads.get(idx ++);
                    colSpan = tableConfig.getColSpan();
                    Integer rowSpan = tableConfig.getRowSpan();
                    String header = tableConfig.getHeader();
                    // Marks each covered column, up to the last column, with the rows it still has
                    // to skip. Take 3 columns with heads A(rowSpan 2), B(rowSpan 1, colSpan 2), B1
                    // and B2. In row 0, A at j=0 sets spanned[0]=1 and B takes j=1. Row 1 skips
                    // column 0, then places B1 at j=1 and B2 at j=2.
                    for (int k = j; rowSpan != null && k < Math.min(j + (colSpan == null ? 1 : colSpan), actColNum); k++) {
                        spanned[k] = rowSpan - 1;
                    }

                    // Attributes are written only when set, with the value in single quotes, e.g.
                    // rowspan='2'.
                    sb.append("<th ");
                    if (rowSpan != null) {
                        sb.append(" rowspan=").append("'").append(rowSpan).append("' ");
                    }
                    if (colSpan != null) {
                        sb.append(" colspan=").append("'").append(colSpan).append("' ");
                    }
                    sb.append(">").append(header).append("</th>");
                }
                sb.append("</tr>");
            }

            sb.append("</thead>").append("<tbody>");
            for (List<String> datum : data) {
                sb.append("<tr>");
                for (String dta : datum) {
                    sb.append("<td>").append(dta).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</tbody>").append("</table>");
            return sb.toString();
        }

        /**
         * A null or empty className, as StringUtils.isEmpty reports, leaves out the class
         * attribute, and the text goes in as given. fstGenerateH2 to fstGenerateH4 and
         * fstGenerateP follow the same rule.
         */
        public static String fstGenerateH1(String h1, String className) {
            if (StringUtils.isEmpty(className)) {
                return "<h1>" + h1 + "</h1>";
            }
            return "<h1 class='" + className + "'>" + h1 + "</h1>";
        }

        public static String fstGenerateH2(String h2, String className) {
            if (StringUtils.isEmpty(className)) {
                return "<h2>" + h2 + "</h2>";
            }
            return "<h2 class='" + className + "'>" + h2 + "</h2>";
        }

        public static String fstGenerateH3(String h3, String className) {
            if (StringUtils.isEmpty(className)) {
                return "<h3>" + h3 + "</h3>";
            }
            return "<h3 class='" + className + "'>" + h3 + "</h3>";
        }

        public static String fstGenerateH4(String h4, String className) {
            if (StringUtils.isEmpty(className)) {
                return "<h4>" + h4 + "</h4>";
            }
            return "<h4 class='" + className + "'>" + h4 + "</h4>";
        }

        public static String fstGenerateP(String content, String className) {
            if (StringUtils.isEmpty(className)) {
                return "<p>" + content + "</p>";
            }
            return "<p class='" + className + "'>" + content + "</p>";
        }
    }
}
