/*
 * Writes SQL log rows through a MyBatis mapper, copies lists of them into a repository, and reads
 * statistics back from the Elasticsearch index "joe_lib_sys_sql_log". analysisSlowSQL runs one
 * search with five aggregations and turns each bucket into a SlowSQLInterView. getSlowSqlInterView
 * maps the per-bucket sqlType terms onto the select, insert, update and delete counters.
 * getSlowSQL groups log entries by their origin statement, pages those groups inside the
 * aggregation, and derives the page count from a cardinality aggregation. saveTodo stores to-do
 * items in a Redis hash keyed by the current user.
 */
package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.config.ElasticSearchProperties;
import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.enums.SQL_TYPE;
import com.minezo.joelibutil.es.SqlLogRepository;
import com.minezo.joelibutil.html.Template;
import com.minezo.joelibutil.mapper.SqlLogMapper;
import com.minezo.joelibutil.pojo.ESPageInfo;
import com.minezo.joelibutil.pojo.TODO;
import com.minezo.joelibutil.service.SqlLogService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.UserUtil;
import com.minezo.joelibutil.vo.SQLAnaVO;
import com.minezo.joelibutil.vo.SlowSQLVO;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.ParsedCardinality;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.ParsedMin;
import org.elasticsearch.search.aggregations.pipeline.BucketSortPipelineAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class SqlLogServiceImpl extends ServiceImpl<SqlLogMapper, SqlLog> implements SqlLogService {

    private final SqlLogRepository sqlLogRepository;

    private final SqlLogMapper sqlLogMapper;

    private final RestHighLevelClient restHighLevelClient;

    private final RedisTemplate<Object, Object> redisTemplate;

    /**
     * All four collaborators come in through the constructor, and none of them is replaced
     * afterwards.
     */
    public SqlLogServiceImpl(SqlLogRepository sqlLogRepository, SqlLogMapper sqlLogMapper, RestHighLevelClient restHighLevelClient, RedisTemplate<Object, Object> redisTemplate) {
        this.sqlLogMapper = sqlLogMapper;
        this.sqlLogRepository = sqlLogRepository;
        this.redisTemplate = redisTemplate;
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * Goes through the mapper's own saveLog statement, not the save method inherited from
     * ServiceImpl.
     */
    @Override
    public void saveLog(SqlLog sqlLog) {
        this.sqlLogMapper.saveLog(sqlLog);
    }

    @Override
    public List<SqlLog> getTodaySQL(String today) {
        return this.sqlLogMapper.getTodaySQL(today);
    }

    @Override
    public void saveAllSQLLog2ES(List<SqlLog> sqlLogList) {
        this.sqlLogRepository.saveAll(sqlLogList);
    }

    @Override
    public SQLAnaVO analysisSlowSQL() throws IOException, ParseException {
        // The same index name is used in getSlowSQL, so renaming the index means changing both
        // methods.
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_sql_log");
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // sqlType terms are capped at 4 buckets, one per statement kind. createTime is bucketed
        // by the hour and durable every 100. minDocCount(1) drops empty intervals, so only
        // populated ones come back. The user and URL terms keep Elasticsearch's default of 10
        // buckets.
        source
                .query(QueryBuilders.matchAllQuery())
                .size(0)
                .aggregation(AggregationBuilders.terms("search_total_agg").field("sqlType").size(4))
                .aggregation(AggregationBuilders.dateHistogram("time_agg").field("createTime").calendarInterval(DateHistogramInterval.HOUR).minDocCount(1).subAggregation(AggregationBuilders.terms("time_search_total_agg").field("sqlType").size(4)))
                .aggregation(AggregationBuilders.terms("user_agg").field("username").subAggregation(AggregationBuilders.terms("user_search_total_agg").field("sqlType").size(4)))
                .aggregation(AggregationBuilders.terms("url_agg").field("jdbcUrl.keyword").subAggregation(AggregationBuilders.terms("url_search_total_agg").field("sqlType").size(4)))
                .aggregation(AggregationBuilders.histogram("duration_agg").field("durable").interval(100).minDocCount(1).subAggregation(AggregationBuilders.terms("duration_search_total_agg").field("sqlType").size(4)))
        ;
        searchRequest.source(source);
        // A transport or cluster failure surfaces as an IOException and is propagated to the
        // caller.
        SearchResponse response = this.restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        SearchHits hits = response.getHits();
        long totalSlowSQLCount = hits.getTotalHits().value;
        SQLAnaVO.SlowSQLInterView slowSQLInterView = new SQLAnaVO.SlowSQLInterView();
        // The top-level counters are preset to 0, so a statement kind with no bucket in
        // search_total_agg reports 0 and not an unset value.
        slowSQLInterView
                .setTotalSlowSQLCount(totalSlowSQLCount)
                .setSelectSlowSQLCount(0L)
                .setInsertSlowSQLCount(0L)
                .setUpdateSlowSQLCount(0L)
                .setDeleteSlowSQLCount(0L)
        ;
        // The cast works because sqlType is a string field; a numeric field would parse to a
        // different terms type and throw ClassCastException here.
        ParsedStringTerms searchTotalAggTerms = response.getAggregations().get("search_total_agg");
        this.getSlowSqlInterView(searchTotalAggTerms, slowSQLInterView);
        List<SQLAnaVO.TimeAgg> timeAggs = new ArrayList<>();
        Histogram timeAggHistogram = response.getAggregations().get("time_agg");
        for (Histogram.Bucket bucket : timeAggHistogram.getBuckets()) {
            // The hourly bucket key is the bucket's start time as a date string, which DateUtil
            // parses; a string it cannot parse throws ParseException out of this method.
            Date currentTime = DateUtil.getDateFOMISO8061(bucket.getKeyAsString());
            long totalCount = bucket.getDocCount();
            ParsedStringTerms parsedStringTerms = bucket.getAggregations().get("time_search_total_agg");
            // Unlike the top-level view, the counters here are not preset to 0, so kinds absent
            // from this bucket stay unset.
            SQLAnaVO.SlowSQLInterView bucketInterView = new SQLAnaVO.SlowSQLInterView();
            this.getSlowSqlInterView(parsedStringTerms, bucketInterView);
            timeAggs.add(new SQLAnaVO.TimeAgg()
                    .setCurTime(currentTime)
                    .setSlowSQLInterView(bucketInterView.setTotalSlowSQLCount(totalCount))
            );
        }

        List<SQLAnaVO.UserAgg> userAggs = new ArrayList<>();
        ParsedStringTerms userAggTerms = response.getAggregations().get("user_agg");
        // Terms buckets arrive sorted by document count, largest first, so the busiest users come
        // first.
        for (Terms.Bucket bucket : userAggTerms.getBuckets()) {
            String  username = bucket.getKeyAsString();
            long totalCount = bucket.getDocCount();
            ParsedStringTerms parsedStringTerms = bucket.getAggregations().get("user_search_total_agg");
            SQLAnaVO.SlowSQLInterView bucketInterView = new SQLAnaVO.SlowSQLInterView();
            this.getSlowSqlInterView(parsedStringTerms, bucketInterView);
            userAggs.add(new SQLAnaVO.UserAgg()
                    .setUsername(username)
                    .setSlowSQLInterView(bucketInterView.setTotalSlowSQLCount(totalCount))
            );
        }

        List<SQLAnaVO.URLAgg> urlAggs = new ArrayList<>();
        // The URL is grouped on its keyword subfield, which gives exact strings instead of
        // analysed tokens.
        ParsedStringTerms urlAggTerms = response.getAggregations().get("url_agg");
        for (Terms.Bucket bucket : urlAggTerms.getBuckets()) {
            String  url = bucket.getKeyAsString();
            long totalCount = bucket.getDocCount();
            ParsedStringTerms parsedStringTerms = bucket.getAggregations().get("url_search_total_agg");
            SQLAnaVO.SlowSQLInterView bucketInterView = new SQLAnaVO.SlowSQLInterView();
            this.getSlowSqlInterView(parsedStringTerms, bucketInterView);
            urlAggs.add(new SQLAnaVO.URLAgg()
                    .setJdbcUrl(url)
                    .setSlowSQLInterView(bucketInterView.setTotalSlowSQLCount(totalCount))
            );
        }

        List<SQLAnaVO.DurationAgg> durationAggs = new ArrayList<>();
        ParsedHistogram durationAggHistogram = response.getAggregations().get("duration_agg");
        for (Histogram.Bucket bucket : durationAggHistogram.getBuckets()) {
            // Each key is the lower bound of a 100-wide range of durable; for example, durable 250
            // falls in the bucket keyed 200, which covers 200 up to 300.
            String  duration = bucket.getKeyAsString();
            long totalCount = bucket.getDocCount();
            ParsedStringTerms parsedStringTerms = bucket.getAggregations().get("duration_search_total_agg");
            SQLAnaVO.SlowSQLInterView bucketInterView = new SQLAnaVO.SlowSQLInterView();
            this.getSlowSqlInterView(parsedStringTerms, bucketInterView);
            durationAggs.add(new SQLAnaVO.DurationAgg()
                    .setDuration(duration)
                    .setSlowSQLInterView(bucketInterView.setTotalSlowSQLCount(totalCount))
            );
        }
        return new SQLAnaVO()
                .setSlowSQLInterView(slowSQLInterView)
                .setTimeAggs(timeAggs)
                .setUserAggs(userAggs)
                .setUrlAggs(urlAggs)
                .setDurationAggs(durationAggs)
        ;
    }

    @Override
    public ESPageInfo getSlowSQL(int pageNum, int pageSize) throws IOException {
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_sql_log");
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // bucket_sort has no sort fields here, so it only slices the terms buckets. from =
        // (pageNum - 1) * pageSize, so page 3 of size 10 skips 20 buckets and keeps the next 10.
        // pageNum below 1 gives a negative from. The terms aggregation hands bucket_sort up to
        // MAX_BUCKET_SIZE statements; with its default of 10 every page past the first was empty.
        source.size(0)
                .aggregation(AggregationBuilders.terms("sql_agg")
                        .field("origin.keyword")
                        .size(ElasticSearchProperties.MAX_BUCKET_SIZE)
                        .subAggregation(new BucketSortPipelineAggregationBuilder("page", null).from((pageNum - 1) * pageSize).size(pageSize))
                        .subAggregation(AggregationBuilders.avg("sql_avg_time_agg").field("durable"))
                        .subAggregation(AggregationBuilders.terms("sql_id_agg").field("id").size(1))
                        .subAggregation(AggregationBuilders.terms("sql_type_agg").field("sqlType").size(1))
                        .subAggregation(AggregationBuilders.terms("sql_max_time_sql_agg").field("sql.keyword").size(1).subAggregation(AggregationBuilders.max("sql_max_time_agg").field("durable")).order(BucketOrder.aggregation("sql_max_time_agg", false)))
                        .subAggregation(AggregationBuilders.terms("sql_min_time_sql_agg").field("sql.keyword").size(1).subAggregation(AggregationBuilders.min("sql_min_time_agg").field("durable")).order(BucketOrder.aggregation("sql_min_time_agg", true)))
                )
                .aggregation(AggregationBuilders.cardinality("bucket_count").field("origin.keyword"))
        ;
        searchRequest.source(source);
        SearchResponse response = this.restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // These buckets have already been sliced by the bucket_sort sub-aggregation, so they hold
        // at most pageSize groups.
        ParsedStringTerms sqlAgg = response.getAggregations().get("sql_agg");
        ESPageInfo esPageInfo = new ESPageInfo();
        List<SlowSQLVO> slowSQLVOS = new ArrayList<>();
        for (Terms.Bucket bucket : sqlAgg.getBuckets()) {
            Aggregations subAgg = bucket.getAggregations();
            // Every get(0) assumes the sub-terms produced a bucket, so each grouped document must
            // carry id, sqlType and sql values. The max and min sub-terms are ordered by their
            // metric and keep one bucket, which picks the concrete SQL text of the slowest and the
            // fastest run together with its time.
            SlowSQLVO slowSQLVO = new SlowSQLVO()
                    .setSql(bucket.getKeyAsString())
                    .setOccurSize(bucket.getDocCount())
                    .setId(((ParsedStringTerms) subAgg.get("sql_id_agg")).getBuckets().get(0).getKeyAsString())
                    .setAvgExecTime(((ParsedAvg) subAgg.get("sql_avg_time_agg")).getValue())
                    .setMaxTimeSql(((ParsedStringTerms) subAgg.get("sql_max_time_sql_agg")).getBuckets().get(0).getKeyAsString())
                    .setMaxExecTime(((ParsedMax) ((ParsedStringTerms) subAgg.get("sql_max_time_sql_agg")).getBuckets().get(0).getAggregations().get("sql_max_time_agg")).getValue())
                    .setMinTimeSql(((ParsedStringTerms) subAgg.get("sql_min_time_sql_agg")).getBuckets().get(0).getKeyAsString())
                    .setMinExecTIme(((ParsedMin) ((ParsedStringTerms) subAgg.get("sql_min_time_sql_agg")).getBuckets().get(0).getAggregations().get("sql_min_time_agg")).getValue())
                    .setSqlType(((ParsedStringTerms) bucket.getAggregations().get("sql_type_agg")).getBuckets().get(0).getKeyAsString());
            // Reformatting has to follow the builder chain because it reads back the raw text just
            // set. The result is wrapped in a Markdown sql code fence.
            slowSQLVO.setSql(String.format("```sql\n%s\n```", Template.formatSql(slowSQLVO.getSql())))
                    .setMaxTimeSql(String.format("```sql\n%s\n```", Template.formatSql(slowSQLVO.getMaxTimeSql())))
                    .setMinTimeSql(String.format("```sql\n%s\n```", Template.formatSql(slowSQLVO.getMinTimeSql())));
            slowSQLVOS.add(slowSQLVO);
        }
        // The cardinality aggregation counts distinct origin statements across the whole index.
        // Elasticsearch gives this count as an approximation once there are many distinct values.
        ParsedCardinality parsedCardinality = response.getAggregations().get("bucket_count");
        long total = parsedCardinality.getValue();
        // pages is a ceiling division: with total 25 and pageSize 10 it gives (25 + 9) / 10 = 3.
        // setPages must come before the lastPage and hasNextPage calls that read it. With total 0,
        // pages is 0, so page 1 is first but not last.
        return esPageInfo
                .setData(slowSQLVOS)
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .setPages((int) ((total + pageSize - 1) / pageSize))
                .setFirstPage(pageNum == 1)
                .setLastPage(pageNum == esPageInfo.getPages())
                .setHasPrevPage(pageNum > 1)
                .setHasNextPage(pageNum < esPageInfo.getPages())
                .setTotal(total);
    }

    @Override
    public void saveTodo(TODO<String> todo) {
        String userId = UserUtil.getUserId();
        todo.setId(IDUtils.getIdFromSnowFlakeBaseOnMulti());
        todo.setStatus(0)
                .setProvider(userId);
        this.redisTemplate.opsForHash().put("SQL_TODO_HASH:" + userId, todo.getId(), todo);
    }

    /**
     * Each bucket key is compared case-insensitively with the four SQL_TYPE values; keys matching
     * none are ignored. Terms keys are unique, so each counter is set at most once per call.
     */
    private void getSlowSqlInterView(ParsedStringTerms searchTotalAggTerms, SQLAnaVO.SlowSQLInterView slowSQLInterView) {
        for (Terms.Bucket bucket : searchTotalAggTerms.getBuckets()) {
            if (SQL_TYPE.SELECT.getVal().equalsIgnoreCase(bucket.getKeyAsString())) {
                slowSQLInterView.setSelectSlowSQLCount(bucket.getDocCount());
            } else if (SQL_TYPE.UPDATE.getVal().equalsIgnoreCase(bucket.getKeyAsString())) {
                slowSQLInterView.setUpdateSlowSQLCount(bucket.getDocCount());
            } else if (SQL_TYPE.INSERT.getVal().equalsIgnoreCase(bucket.getKeyAsString())) {
                slowSQLInterView.setInsertSlowSQLCount(bucket.getDocCount());
            } else if (SQL_TYPE.DELETE.getVal().equalsIgnoreCase(bucket.getKeyAsString())) {
                slowSQLInterView.setDeleteSlowSQLCount(bucket.getDocCount());
            }
        }
    }

}
