/*
 * At startup, makes sure the Elasticsearch indices for the Log and SqlLog entities exist, creating
 * each with a mapping built from its entity class. An index that already exists is left untouched,
 * so later mapping changes on either entity never reach it.
 */
package com.minezo.joelibutil.config;

import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.entity.SqlLog;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.elasticsearch.core.ElasticsearchRestTemplate;
import org.springframework.data.elasticsearch.core.IndexOperations;
import org.springframework.data.elasticsearch.core.document.Document;

@Configuration
public class ESConfig {
	private final ElasticsearchRestTemplate elasticsearchRestTemplate;

	public ESConfig(ElasticsearchRestTemplate elasticsearchRestTemplate) {
		this.elasticsearchRestTemplate = elasticsearchRestTemplate;
	}

	/**
	 * Runs once after injection; checking existence first lets restarts reuse the existing indices
	 * instead of failing on create.
	 */
	@PostConstruct // 在构造函数之后执行
	public void initMapping() {
		// 初始化日志
		if (!elasticsearchRestTemplate.indexOps(Log.class).exists()) {
			IndexOperations logIndexOperations = elasticsearchRestTemplate.indexOps(Log.class);
			logIndexOperations.create();
			// create only makes the index, so the mapping is built from the entity's field
			// annotations and applied in a separate putMapping call.
			Document logMapping = logIndexOperations.createMapping();
			logIndexOperations.putMapping(logMapping);
		}

		// 初始化Sql
		if (!elasticsearchRestTemplate.indexOps(SqlLog.class).exists()) {
			IndexOperations sqlIndexOperations = elasticsearchRestTemplate.indexOps(SqlLog.class);
			sqlIndexOperations.create();
			Document sqlMapping = sqlIndexOperations.createMapping();
			sqlIndexOperations.putMapping(sqlMapping);
		}
	}
}
