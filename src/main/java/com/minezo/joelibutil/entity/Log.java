/*
 * A log record used both as a row of t_logs and as a document in the Elasticsearch index named on
 * the class. The Field annotations fix each property's index mapping: keyword fields match
 * exactly, text fields are analysed for full-text search, and source is indexed both ways through
 * its keyword subfield. ExcelVal gives the column header used when logs are exported, and
 * stackTrace carries none. FieldNameConstants generates string constants for the field names, so
 * queries can refer to them without literals.
 */
package com.minezo.joelibutil.entity;

import com.minezo.joelibutil.anno.ExcelVal;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldNameConstants;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.annotations.InnerField;
import org.springframework.data.elasticsearch.annotations.MultiField;

/**
 * 日志实体, 表 t_logs 与 ES 索引 joe_lib_sys_running_log 共用
 */
@Data
@Accessors(chain = true)
@FieldNameConstants
@Document(indexName = "joe_lib_sys_running_log")
public class Log {
    /**
     * Serves as the Elasticsearch document id; indexing a Log with an existing id replaces that
     * document.
     */
    @Id
    @ExcelVal("日志ID")
    @Field(type = FieldType.Keyword)
    private String id;

    /**
     * 日志时间
     */
    @ExcelVal(value = "时间", clazz = Date.class)
    @Field(type = FieldType.Date)
    private Date timestamp;

    /**
     * 日志级别
     */
    @ExcelVal("级别")
    @Field(type = FieldType.Keyword)
    private String level;

    /**
     * 日志信息
     */
    @ExcelVal("信息")
    @Field(type = FieldType.Text)
    private String message;

    /**
     * 日志来源(类名, 方法名)
     */
    @ExcelVal("来源")
    @MultiField(mainField = @Field(type = FieldType.Text), otherFields = @InnerField(suffix = "keyword", type = FieldType.Keyword))
    private String source;

    /**
     * 方法参数列表
     */
    @ExcelVal("参数")
    @Field(type = FieldType.Text)
    private String param;

    /**
     * 用户id
     */
    @ExcelVal("用户ID")
    @Field(type = FieldType.Keyword)
    private String userId;

    /**
     * 客户端IP
     */
    @ExcelVal("IP")
    @Field(type = FieldType.Keyword)
    private String ipAddress;

    /**
     * 堆栈信息
     */
    @Field(type = FieldType.Text)
    private String stackTrace;
}
