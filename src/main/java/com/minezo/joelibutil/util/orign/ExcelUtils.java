/*
 * Maps spreadsheet rows to Java beans and beans back to an .xls workbook, with each field's
 * ExcelVal value serving as its column header both ways. Reading runs excel2Data → excel2Json,
 * which opens the upload as HSSF or XSSF by suffix, turns the first row into field names and
 * renders later cells as text via formatCell; fastjson then binds the JSON array to the bean
 * class, and the two-argument overload drops beans whose annotated fields are all empty. Writing
 * runs javaObjects2ExcelByte, which styles cells through createStyle/initStyle and returns the
 * workbook bytes that javaObjects2ExcelOS wraps in a stream. Calls share no mutable state.
 */
package com.minezo.joelibutil.util.orign;

import com.alibaba.excel.util.DateUtils;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.anno.ExcelStyle;
import com.minezo.joelibutil.anno.ExcelVal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description excel文件读取和写出并映射
 */
public class ExcelUtils {

    /**
     * Logs only the reflection failures hit while filtering blank beans in the two-argument
     * excel2Data.
     */
    private static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);


    /**
     * 文件名后缀表达式
     */
    private enum EXCEL_SUFFIX {
        /**
         * Suffixes are compared with equals, so only the lowercase forms "xls" and "xlsx" are
         * accepted; a file named "Data.XLSX" is rejected.
         */
        XLS("xls"),
        XLSX("xlsx");

        private String suffix;

        EXCEL_SUFFIX(final String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }


    /**
     * 默认sheet名字
     */
    public static final String DEFAULT_SHEET_NAME = "Sheet1";


    /**
     * 利用模糊匹配获取日期型数据
     */
    public static final String FUZZY_MATCHING_DATE = "(?i).*(time|date|datetime).*";


    /**
     * 将excel文件转换为beans
     *
     * @param clazz          指定转换的javabean
     * @param multipartFile  excel文件
     * @param <T>            泛型
     * @return javabeans
     * @throws IOException           文件异常
     * @throws NoSuchFieldException  获取工具类反射字段异常
     */
    public static <T> List<T> excel2Data(final Class<T> clazz, final MultipartFile multipartFile) throws IOException, NoSuchFieldException {
        // 读取默认sheet的数据
        List<T> ts = excel2Data(clazz, multipartFile, null);


        // 去除空白数据
        return ts.stream()
                .filter(t -> {
                    // A bean whose blank check throws is logged and dropped rather than kept.
                    try {
                        return isNotBlankObj(t);
                    } catch (IllegalAccessException e) {
                        log.error("清除空白数据失败, 原因是:" + e);
                    }
                    return false;
                }).collect(Collectors.toList());
    }


    /**
     * 将excel文件转换为beans
     *
     * @param clazz          指定转换的javabean
     * @param multipartFile  excel文件
     * @param sheetName      sheet名称
     * @param <T>            泛型
     * @return javabeans
     * @throws IOException           文件异常
     * @throws NoSuchFieldException  获取工具类反射字段异常
     */
    public static <T> List<T> excel2Data(final Class<T> clazz, final MultipartFile multipartFile, final String sheetName) throws IOException, NoSuchFieldException {
        // 将excel转换为json格式
        String jsons = excel2Json(multipartFile, sheetName, clazz);

        // fastjson解析数据
        JSONArray jsonArray = JSONArray.parseArray(jsons);
        // When no array is parsed, this empty list is returned, so callers get an empty list
        // instead of null.
        List<T> list = new ArrayList<>();

        if (Objects.isNull(jsonArray)) {
            return list;
        }
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each row object is re-serialized and bound by fastjson, which assigns each key to
            // the bean property of the same name.
            list.add(JSON.parseObject(jsonArray.getJSONObject(i).toJSONString(), clazz));
        }

        return list;
    }


    /**
     * excel文件转化为json格式
     *
     * @param multipartFile  excel文件
     * @param sheetName      sheet名称
     * @param clazz          数据对应Java Bean
     * @return               json格式数组
     * @throws IOException           文件异常
     * @throws NoSuchFieldException  获取工具类反射字段异常
     */
    public static String excel2Json(final MultipartFile multipartFile, final String sheetName, final Class<?> clazz) throws IOException, NoSuchFieldException {
        // 上传文件为空
        if (Objects.isNull(multipartFile)) {
            // Null, rather than an empty array, signals that nothing could be read; excel2Data
            // turns it into an empty list.
            return null;
        }

        Workbook workbook = null;
        try (InputStream inputStream = multipartFile.getInputStream()){
            // 获取文件后缀
            String originalFilename = multipartFile.getOriginalFilename();
            // A blank original filename leaves workbook null, which ends the call with null below.
            if (StringUtils.isNotBlank(originalFilename)) {
                // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g.
                // "report" stays "report", which then fails the suffix check.
                String extension = originalFilename.substring(originalFilename.lastIndexOf(".") + 1);
                // 非excel文件
                if (!extension.equals(EXCEL_SUFFIX.XLS.getSuffix()) && !extension.equals(EXCEL_SUFFIX.XLSX.getSuffix())) {
                    return null;
                }

                // "xls" opens the binary HSSF format; the only other suffix that reaches this
                // line, "xlsx", opens the XML-based XSSF format.
                workbook = extension.equals(EXCEL_SUFFIX.XLS.getSuffix()) ? new HSSFWorkbook(inputStream) : new XSSFWorkbook(inputStream);
            }


            // 转换失败
            if (Objects.isNull(workbook)) {
                return null;
            }

            // 获取表单
            Sheet sheet = workbook.getSheet(StringUtils.isBlank(sheetName) ? DEFAULT_SHEET_NAME : sheetName);

            // 表单不存在
            if (Objects.isNull(sheet)) {
                // A missing sheet returns null too, just as a non-Excel file does.
                return null;
            }


            // 获取表单内的数据迭代器
            Iterator<Row> rowIterator = sheet.rowIterator();
            // heads.get(i) holds the bean field name found for the header row's i-th cell; it
            // stays empty when the sheet has no rows, and then no data rows follow either.
            List<String> heads = new ArrayList<>();

            // 获取表头对应的类字段名
            if (rowIterator.hasNext()) {
                Row headRow = rowIterator.next();
                Iterator<Cell> cellIterator = headRow.cellIterator();

                while (cellIterator.hasNext()) {
                    // Header cells are read with getStringCellValue, so they must hold text; POI
                    // throws IllegalStateException for a numeric header cell.
                    Cell cell = cellIterator.next();
                    // 获取该列的表头
                    String headValue = cell.getStringCellValue();
                    // 根据表头查找类中对应字段
                    String fieldName = getFieldNameFromHeader(headValue, clazz);
                    // 将对应的类字段存入
                    heads.add(fieldName);
                }
            }


            // 遍历数据表
            JSONArray jsonArray = new JSONArray();
            // Each remaining row becomes one JSON object, so a row with no cells still adds an
            // empty object; the excel2Data overload without a sheet name later filters such beans
            // out as blank.
            while (rowIterator.hasNext()) {
                Row curRow = rowIterator.next();
                Iterator<Cell> cells = curRow.cellIterator();

                // 存放每一行的数据
                JSONObject jsonObject = new JSONObject();
                while (cells.hasNext()) {
                    Cell curCell = cells.next();
                    // Each cell takes the header of its own column, so an empty cell does not
                    // shift the ones after it. A cell beyond the last header has no field.
                    int cellIdx = curCell.getColumnIndex();
                    if (cellIdx >= heads.size()) {
                        continue;
                    }
                    String key = heads.get(cellIdx);

                    // 格式化
                    String value = formatCell(key, curCell);
                    // Every value is stored as a string; converting it to the field's type is left
                    // to the fastjson binding in excel2Data.
                    jsonObject.put(key, value);
                }
                jsonArray.add(jsonObject);
            }

            return jsonArray.toJSONString();
        } finally {
            // The input stream is closed by try-with-resources and the workbook here, on every
            // exit path, including the early null returns.
            if (workbook != null) {
                workbook.close();
            }
        }
    }


     /**
      * 获取类字段和表字段关系
      *
      * @param headValue  该列的字段名
      * @param clazz      解析映射字段名
      * @return           clazz类中相对应的字段名
      */
    private static String getFieldNameFromHeader(final String headValue, final Class<?> clazz) {
        // Only fields declared on clazz itself are searched, and the first whose ExcelVal value
        // equals the header exactly wins; a header "Name " with a trailing space matches no "Name"
        // field.
        Field[] fields = clazz.getDeclaredFields();

        for (Field field : fields) {
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            if (field.isAnnotationPresent(ExcelVal.class)) {
                ExcelVal annotation = field.getAnnotation(ExcelVal.class);
                if (headValue.equals(annotation.value())) {
                    return field.getName();
                }
            }
            field.setAccessible(accessible);
        }
        // An unmatched header yields the empty string as its key.
        return "";
    }


    /**
     * 将默认 NUMERIC 转换为日期或字符串
     *
     * @param key   java bean属性名
     * @param cell  列的数据
     * @return      字符串类型的数据
     */
    public static String formatCell(final String key, final Cell cell) {
        // 属性名疑似日期且单元格为日期时按日期格式化
        if (key.matches(FUZZY_MATCHING_DATE) && Objects.nonNull(cell) && cell.getCellType() == CellType.NUMERIC
                && org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
            // Keys such as "createTime" or "birthDate" match case-insensitively. A date cell is then
            // read as a date and shown as yyyy-MM-dd, dropping the time; other cells keep their text.
            return DateUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
        }
        // Non-date cells render as Excel would display them under their format, e.g. a numeric 3
        // formatted "0.00" becomes "3.00"; a date cell under a non-date key also gets this display
        // text, and a null cell gives "".
        return Objects.nonNull(cell) ? new DataFormatter().formatCellValue(cell) : "";
    }

    /**
     * 将javaObjects转换为excel格式
     *
     * @param list  javaObjects集合
     * @return  excel文件的字节数组
     * @throws IOException IOException
     * @throws IllegalAccessException 属性私有访问异常
     */
    public static byte[] javaObjects2ExcelByte(final List<?> list) throws IOException, IllegalAccessException {
        // A null or empty list yields zero bytes without creating a workbook, since the bean class
        // is taken from the first element.
        if (list == null || list.isEmpty()) {
            return new byte[0];
        }

        Workbook excelFile = new HSSFWorkbook();
        // try-with-resources closes the workbook after its bytes are written; the output is always
        // the legacy .xls (HSSF) format.
        try (Workbook ignored = excelFile) {
            //创建表格
            Sheet sheet = excelFile.createSheet(DEFAULT_SHEET_NAME);
            //创头部
            Row headRow = sheet.createRow(0);

            //获取所有用户定义了注解的属性
            Class<?> tClass = list.get(0).getClass();
            //获取属性绑定的注解样式
            Map<Field, CellStyle> styleMap = createStyle(excelFile, list.get(0).getClass());
            // Fields and styles both come from the first element's class, so every element must be
            // of that class, as field.get throws for an object of another class; styleMap lookups
            // work because Field equality compares declaring class, name and type.
            Field[] fields = ClazzUtil.getAllFields(tClass);
            // idx advances only for fields with a non-blank ExcelVal value, so headers pack into
            // consecutive columns: fields name ("Name"), secret (no annotation) and age ("Age")
            // give Name in column 0 and Age in column 1.
            int idx = 0;
            //创建表头并附上样式
            for (Field field : fields) {
                String header = field.getAnnotation(ExcelVal.class) != null ? field.getAnnotation(ExcelVal.class).value() : "";
                if(StringUtils.isNotBlank(header)){
                    Cell cell = headRow.createCell(idx ++);
                    cell.setCellValue(header);
                    cell.setCellStyle(styleMap.get(field));
                }
            }


            // 正文写入
            for (int i = 0; i < list.size(); i++) {
                // Row 0 holds the headers, so element i goes to row i + 1.
                Row row = sheet.createRow(i + 1);
                //i+1 空一行
                idx = 0;
                //带样式
                for (Field field : fields) {
                    // Same skip rule as the header loop, which keeps each value under its own
                    // header.
                    if (field.getAnnotation(ExcelVal.class) == null || StringUtils.isBlank(field.getAnnotation(ExcelVal.class).value())) {
                        continue;
                    }
                    Cell cell = row.createCell(idx ++);
                    boolean origin = field.isAccessible();
                    //受保护属性必须在这里设置private的访问权限
                    field.setAccessible(true);

                    //如果是日期就转换成对应的格式
                    if (field.getAnnotation(ExcelVal.class).clazz() == Date.class) {
                        // Fields whose annotation declares Date are cast to Date and formatted
                        // with a year-month-day-and-time pattern; any other value goes through
                        // String.valueOf, so a null value is written as the text "null".
                        cell.setCellValue(DateUtil.formatDate((Date) field.get(list.get(i)), "yyyy年MM月dd日 HH:mm:ss"));
                    } else {
                        cell.setCellValue(String.valueOf(field.get(list.get(i))));
                    }
                    //附加样式
                    cell.setCellStyle(styleMap.get(field));
                    field.setAccessible(origin);
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            excelFile.write(os);
            return os.toByteArray();
        }
    }

    /**
     * 含有注解且用户定义了注解的属性将被获取
     * 注解读取字体样式
     *
     * @param excelFile 转化成的工作簿
     * @param clazz 数据对应的类
     * @return 属性与样式的对应关系
     */
    private static Map<Field, CellStyle> createStyle(Workbook excelFile, Class<?> clazz) {
        // 类是否含有注解
        ExcelStyle defaultStyle = clazz.getAnnotation(ExcelStyle.class);

        //读取所有该类字段
        Field[] fields = ClazzUtil.getAllFields(clazz);
        Map<Field, CellStyle> map = new HashMap<>();

        for (Field field : fields) {
            ExcelStyle style = field.getAnnotation(ExcelStyle.class);
            // 2.1 属性和类都不存在注解，默认空样式
            if(style == null && defaultStyle == null){
                // Every field gets an entry, null when neither the field nor its class carries
                // ExcelStyle.
                map.put(field, null);
            } // 2.2 属性不存在注解 类存在注解
            else if(style == null){
                // A field-level ExcelStyle overrides the class-level one, and each styled field
                // gets its own newly created CellStyle and Font.
                map.put(field, initStyle(excelFile, defaultStyle));
            }
             // 2.3 属性存在注解
            else {
                map.put(field, initStyle(excelFile, style));
            }

        }

        return map;
    }

    /**
     * 读取出样式
     *
     * @param excelFile excel文件
     * @param style 注解样式
     * @return 单元格样式
     */
    private static CellStyle initStyle(Workbook excelFile, ExcelStyle style) {
        // 创建样式
        CellStyle cellStyle = excelFile.createCellStyle();
        // 设置字体
        Font font = excelFile.createFont();
        // Font size is set in points and the colour by the annotation colour's index; only the
        // bottom border is set, other borders keep their defaults.
        font.setFontHeightInPoints(style.fontSize());
        font.setFontName(style.fontName());
        font.setBold(style.bold());
        font.setColor(style.color().getIndex());
        // 设置字体
        cellStyle.setFont(font);
        // 设置对齐
        cellStyle.setAlignment(style.horizontalAlignment());
        cellStyle.setVerticalAlignment(style.verticalAlignment());
        // 设置自动换行
        cellStyle.setWrapText(style.warpText());
        // 设置边框
        cellStyle.setBorderBottom(style.borderBottom());
        return cellStyle;
    }


    /**
     * 将javaObjects转换为excel格式,输出到流
     *
     * @param list  数据集合
     * @return  写有excel文件内容的输出流
     */
    public static OutputStream javaObjects2ExcelOS(final List<?> list) throws IOException, IllegalAccessException {
        // The whole workbook is built in memory first, then copied into a new
        // ByteArrayOutputStream; an empty list yields an empty stream.
        byte[] bytes = javaObjects2ExcelByte(list);
        OutputStream os = new ByteArrayOutputStream();
        os.write(bytes);
        return os;
    }


    /**
     * 判断该数据的所有成员是否都为空
     *
     * @param obj  解析的数据
     * @return     true表示该数据不是空白数据
     * @throws IllegalAccessException  反射异常
     */
    private static Boolean isNotBlankObj(final Object obj) throws IllegalAccessException {
        // Only fields declared on the bean's own class are checked.
        Class<?> clazz = obj.getClass();
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            // A field counts only if its ExcelVal value is non-empty; the bean is kept once one
            // such field is non-null and, when the annotation declares String, not "". E.g. name =
            // "" (String) and age = null give false, so the row is dropped.
            if (field.isAnnotationPresent(ExcelVal.class) && !"".equals(field.getAnnotation(ExcelVal.class).value())) {
                // 字符串不为空串且值不为null时认为该数据有效
                if ((field.getAnnotation(ExcelVal.class).clazz() != String.class || !"".equals(field.get(obj)))
                        && field.get(obj) != null) {
                    field.setAccessible(accessible);
                    return true;
                }
                field.setAccessible(accessible);
            }
        }
        // False also covers a bean with no qualifying annotated fields at all.
        return false;
    }


}
