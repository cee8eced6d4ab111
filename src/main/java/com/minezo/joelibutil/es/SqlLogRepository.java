/*
 * Spring Data Elasticsearch repository for SqlLog documents keyed by Integer ids.
 */
package com.minezo.joelibutil.es;

import com.minezo.joelibutil.entity.SqlLog;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

public interface SqlLogRepository extends ElasticsearchRepository<SqlLog,Integer> {
}
