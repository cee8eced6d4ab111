/*
 * Constant holders for Elasticsearch queries: highlight tags, a cap for terms aggregation sizes,
 * and the index and field names of the running-log and SQL-log indices. Each class has a private
 * constructor, so the values are reached only statically. The *_KEYWORD names point at the
 * .keyword sub-field that Elasticsearch dynamic mapping adds to text fields, which holds the
 * untokenized value needed for terms aggregations and exact matching.
 */
package com.minezo.joelibutil.config;

public class ElasticSearchProperties {

	private ElasticSearchProperties() {

	}

	/**
	 * Used as the size of terms aggregations, so at most 10000 buckets come back.
	 */
	public static final int MAX_BUCKET_SIZE = 10000; // 使用terms时最大的size
	/**
	 * Highlight pre-tag and post-tag: a hit on the word error is returned as the text error
	 * wrapped in this strong element and the closing tag below.
	 */
	public static final String HIGH_LIGHT_PREFIX = "<strong style=\"color:red\">";
	public static final String HIGH_LIGHT_SUFFIX = "</strong>";

	/**
	 * 日志索引
	 */
	public static class LogEsIndex {
		/**
		 * 索引名
		 */
		public static final String INDEX_NAME = "joe_lib_sys_running_log";

		/**
		 * 日志id
		 */
		public static final String ID = "id";

		/**
		 * 错误日志
		 */
		public static final String MESSAGE = "message";

		/**
		 * 报错来源
		 */
		public static final String SOURCE = "source";

		/**
		 * 排行所需字段
		 */
		public static final String SOURCE_KEYWORD = "source.keyword";

		/**
		 * 报错方法形参
		 */
		public static final String PARAM = "param";

		/**
		 * 报错时间戳
		 */
		public static final String TIMESTAMP = "timestamp";

		/**
		 * 操作客户端
		 */
		public static final String IP_ADDR = "ipAddress";

		/**
		 * 报错级别
		 */
		public static final String LEVEL = "level";

		/**
		 * 用户id
		 */
		public static final String USERID = "userId";

		private LogEsIndex() {

		}
	}

	/**
	 * Sql 日志
	 */
	public static class SqlLogEsIndex {

		/**
		 * 索引名
		 */
		public static final String INDEX_NAME = "joe_lib_sys_sql_log";

		/**
		 * 主键索引
		 */
		public static final String ID = "id";

		/**
		 * 数据库url
		 */
		public static final String JDBC_URL = "jdbcUrl";
		/**
		 * 数据库url
		 */
		public static final String JDBC_URL_KEYWORD = "jdbcUrl.keyword";

		/**
		 * 数据库用户名
		 */
		public static final String USERNAME = "username";

		/**
		 * 原始sql
		 */
		public static final String SQL = "sql";

		/**
		 * 原始sql
		 */
		public static final String SQL_KEYWORD = "sql.keyword";

		/**
		 * sql类型
		 */
		public static final String SQL_TYPE = "sqlType";

		/**
		 * sql执行时间
		 */
		public static final String CREATE_TIME = "createTime";

		/**
		 * sql执行耗时（毫秒）
		 */
		public static final String DURABLE = "durable";

		/**
		 * sql来源
		 */
		public static final String ORIGIN = "origin";

		/**
		 * sql来源
		 */
		public static final String ORIGIN_KEYWORD = "origin.keyword";

		private SqlLogEsIndex() {

		}
	}
}
