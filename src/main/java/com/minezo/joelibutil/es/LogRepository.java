/*
 * Spring Data Elasticsearch repository giving CRUD and paging for Log documents keyed by Integer
 * ids.
 */
package com.minezo.joelibutil.es;

import com.minezo.joelibutil.entity.Log;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogRepository extends ElasticsearchRepository<Log,Integer> {
}
