/*
 * A slow SQL record kept as a row of t_sql_log and as a document in the named Elasticsearch index.
 * jdbcUrl, sql and origin are analysed text with a keyword subfield, so they support both
 * full-text search and exact matching or aggregation on the whole string. origin holds the
 * statement as written and sql the statement with its parameters filled in. durable is the
 * execution time in milliseconds, and createTime is stored as an index date.
 */
package com.minezo.joelibutil.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;
import org.springframework.data.elasticsearch.annotations.InnerField;
import org.springframework.data.elasticsearch.annotations.MultiField;

/**
 * 慢SQL日志, 表 t_sql_log 与 ES 索引 joe_lib_sys_sql_log 共用, 经 RabbitMQ 以 JSON 传递
 */
@Data
@Accessors(chain = true)
@Document(indexName = "joe_lib_sys_sql_log")
public class SqlLog {
    /**
     * Serves as the Elasticsearch document id; keyword type means it only matches exactly.
     */
    @Id
    @Field(type = FieldType.Keyword)
    private String id;

    /**
     * 数据库url
     */
    @MultiField(mainField = @Field(type = FieldType.Text), otherFields = @InnerField(suffix = "keyword", type = FieldType.Keyword))
    private String jdbcUrl;

    /**
     * 数据库用户名
     */
    @Field(type = FieldType.Keyword)
    private String username;

    /**
     * 填入参数后的sql
     */
    @MultiField(mainField = @Field(type = FieldType.Text), otherFields = @InnerField(suffix = "keyword", type = FieldType.Keyword))
    private String sql;

    /**
     * sql类型
     */
    @Field(type = FieldType.Keyword)
    private String sqlType;

    /**
     * 执行时间
     */
    @Field(type = FieldType.Date)
    private Date createTime;

    /**
     * 执行耗时(毫秒)
     */
    @Field(type = FieldType.Long)
    private Long durable;

    /**
     * 原始sql
     */
    @MultiField(mainField = @Field(type = FieldType.Text), otherFields = @InnerField(suffix = "keyword", type = FieldType.Keyword))
    private String origin;
}
