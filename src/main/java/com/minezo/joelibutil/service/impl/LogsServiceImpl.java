/*
 * Serves application log records from two stores: a database reached through the mapper, and the
 * Elasticsearch index "joe_lib_sys_running_log" reached through the high-level client and the
 * repository. Records are written to the database, listed, and copied for a time window from the
 * database into the index. The index then answers three kinds of search. The first is an
 * aggregation-only analysis, whose raw buckets handleResponse turns into a LogAnalysisResult. The
 * second gives short ERROR-level suggestion lists matched on message or source. The third is a
 * paged, sorted and highlighted ERROR search that can also report the latest and most frequent
 * source and user. Each method builds its own request objects, and the three injected
 * collaborators are the only fields.
 */
package com.minezo.joelibutil.service.impl;

import com.alibaba.fastjson2.JSON;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.anno.Page;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.es.LogRepository;
import com.minezo.joelibutil.mapper.LogsMapper;
import com.minezo.joelibutil.pojo.LogAnalysisResult;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.ESUtil;
import com.minezo.joelibutil.vo.DynamicTipMessageVO;
import com.minezo.joelibutil.vo.ErrorMsgSearchQueryVO;
import com.minezo.joelibutil.vo.SearchResVO;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; the annotation above silences every compiler warning in the class, so casts
 * such as the ParsedStringTerms ones below get no warning.
 */
@SuppressWarnings("all")
@Service
public class LogsServiceImpl implements LogsService {

    /**
     * Database access, used for saving, listing, the time-window fetch that feeds the index, and
     * stack-trace lookup by id.
     */
    private final LogsMapper logsMapper;

    /**
     * Client for every hand-built search; each call is synchronous and uses
     * RequestOptions.DEFAULT.
     */
    private final RestHighLevelClient restHighLevelClient;

    /**
     * Repository used only for the bulk write in saveLog2ES.
     */
    private final LogRepository logRepository;

    /**
     * Constructor injection; the fields are final and assigned once here, so no method can swap a
     * collaborator later.
     */
    public LogsServiceImpl(LogsMapper logsMapper, RestHighLevelClient restHighLevelClient, LogRepository logRepository) {
        this.logRepository = logRepository;
        this.logsMapper = logsMapper;
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * @param log 自定义log对象
     * @return boolean
     * @Description :将log保存到DB
     */
    @Override
    public boolean saveLog2Db(Log log) {
        // Returns whatever the mapper reports for the insert; no further check or retry happens
        // here.
        return logsMapper.saveLog(log);
    }

    /**
     * LogsSearch 方法
     * 通过 @Page 注解对查询结果进行分页
     *
     * @param pageNum  页码
     * @param pageSize 页大小
     * @return 分页对象
     */
    @Override
    @Logging(durable = true)
    @Page
    public Object searchAllLogs(int pageNum, int pageSize) {
        // pageNum and pageSize are not read in the body and the mapper call takes no paging
        // arguments, so any paging depends on whatever handles the @Page annotation.
        return logsMapper.searchAllLogs();
    }

    /**
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return bool
     * @Description : 将指定时间段的logs从DB拉取并保存到ES。
     */
    @Override
    @Logging(durable = true)
    public boolean saveLog2ES(Date startTime, Date endTime) {
        // The database rows for the window are loaded in full into memory before anything is sent
        // to the index.
        List<Log> logs = logsMapper.searchLogsByTime(startTime, endTime);
        // 封装 ES 存的 source 字段
        ESUtil.handleLogsSource(logs);
        // One saveAll call writes the whole list; the true returned next is unconditional, so a
        // failed write shows up only as an exception from this call.
        logRepository.saveAll(logs);
        return true;
    }

    /**
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param durable   间隔秒数
     * @return :封装好的log分析对象
     * @throws :IOException, ParseException
     * @Description :根据开始时间和结束时间在 ES 上先查询log，然后根据 durable 进行聚合，并且后期分析结果
     */
    @Override
    @Logging(durable = true)
    public LogAnalysisResult analysisLog(Date startTime, Date endTime, int durable) throws IOException, ParseException {

        // 1.创造 request
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        // 2.定义 source
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // 2.1 定义 query
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        // With both bounds the window is inclusive at each end, for example 10:00 to 11:00 keeps
        // logs stamped exactly 11:00.
        if (startTime != null && endTime != null) {
            bool.must(QueryBuilders
                    .rangeQuery("timestamp")
                    .gte(startTime)
                    .lte(endTime));
        } else if (startTime != null) {
            bool.must(QueryBuilders
                    .rangeQuery("timestamp")
                    .gte(startTime));
        } else {
            // This branch runs when only endTime is set and also when both dates are null, in
            // which case endTime is passed on as null.
            bool.must(QueryBuilders
                    .rangeQuery("timestamp")
                    .lte(endTime));
        }

        // 3.聚合
        // 3.1定义时间聚合
        TermsAggregationBuilder timeLevelAgg = AggregationBuilders.terms("time_level_agg");
        // Per-time-bucket level split; five buckets cover the four named levels plus the catch-all
        // branch that handleResponse counts as trace.
        timeLevelAgg
                .field("level")
                .size(5);

        // Epoch-aligned histogram over timestamp; for example durable = 60 gives 60000 ms buckets,
        // so logs at 10:00:05 and 10:00:59 both land in the bucket keyed 10:00:00.
        HistogramAggregationBuilder timestampAgg = AggregationBuilders.histogram("timestamp_agg");
        // minDocCount(1) drops empty intervals, so the resulting time list can skip periods with
        // no logs instead of holding zero rows.
        timestampAgg
                .field("timestamp")
                .interval(durable * 1000.0) // 使用的是毫秒，所以我们要乘以1000来获取秒级别的时间聚合
                .subAggregation(timeLevelAgg)
                .minDocCount(1);


        // 3.2.定义 level(日志级别)聚合
        TermsAggregationBuilder levelAgg = AggregationBuilders.terms("level_agg");
        // Top-level level counts for the whole window, independent of the histogram, feeding the
        // single LogLevel summary.
        levelAgg
                .field("level")
                .size(5);

        // 3.3 按照来源聚合
        TermsAggregationBuilder sourceLevelAgg = AggregationBuilders.terms("source_level_agg");
        sourceLevelAgg
                .field("level")
                .size(5);

        // Integer.MAX_VALUE replaces the terms default of ten buckets, so every distinct source
        // gets a bucket; the keyword sub-field groups on the exact, unanalysed value.
        TermsAggregationBuilder sourceAgg = AggregationBuilders.terms("source_agg");
        sourceAgg
                .field("source.keyword")
                .size(Integer.MAX_VALUE)
                .subAggregation(sourceLevelAgg);

        // 3.4 按照用户聚合
        TermsAggregationBuilder userLevelAgg = AggregationBuilders.terms("user_level_agg");
        userLevelAgg
                .field("level")
                .size(5);

        // userId is grouped on directly, without a keyword sub-field, so it must be an
        // aggregatable field in the index mapping; every user gets a bucket.
        TermsAggregationBuilder userAgg = AggregationBuilders.terms("user_agg");
        userAgg
                .field("userId")
                .size(Integer.MAX_VALUE)
                .subAggregation(userLevelAgg);

        // 3.5 按照IP聚合
        TermsAggregationBuilder ipLevelAgg = AggregationBuilders.terms("ip_level_agg");
        ipLevelAgg
                .field("level")
                .size(5);

        // Same shape as the user grouping: one bucket per distinct ipAddress value, each with its
        // own level split.
        TermsAggregationBuilder ipAgg = AggregationBuilders.terms("ip_agg");
        ipAgg
                .field("ipAddress")
                .size(Integer.MAX_VALUE)
                .subAggregation(ipLevelAgg);

        source.query(bool);
        source.size(0); // 只需要聚合结果，不返回命中文档
        // The names registered here are the names handleResponse looks up; renaming one side makes
        // that lookup return null and its loop fail.
        source.aggregation(timestampAgg);
        source.aggregation(levelAgg);
        source.aggregation(sourceAgg);
        source.aggregation(userAgg);
        source.aggregation(ipAgg);


        searchRequest.source(source);

        // 4.分析结果
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);

        // durable is passed on so each time row records its bucket width in seconds.
        return handleResponse(response, durable);
    }

    /**
     * @param queryString
     * @return
     * @throws IOException
     * @description:根据输入内容和错误级别筛选符合的错误日志，并返回
     */
    @Override
    public List<DynamicTipMessageVO> getDynamicErrorTip(String queryString) throws IOException {
        // 1.定义 request
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        // 2.定义 source
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // 3.1定义 bool 查询
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        // Both clauses are must, so a hit needs an analysed text match on message and the ERROR
        // level value.
        bool.must(QueryBuilders.matchQuery("message", queryString));
        bool.must(QueryBuilders.matchQuery("level", LOG_LEVEL.ERROR.getValue()));
        // fetchSource just below limits the returned source to the message field, so each hit
        // parses into an object holding only that field.
        source.query(bool);
        // 4.去除不需要返回的字段
        source.fetchSource("message", null);
        // 5.最多10条
        source.size(10);
        // 6.封装到 request
        searchRequest.source(source);
        //8.返回最后结果
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // Hits are turned into suggestion objects in the order the search returned them, which is
        // by score unless the search sorts otherwise.
        ArrayList<DynamicTipMessageVO> vos = new ArrayList<>();
        // 在返回前先校验 response
        if (response.getHits().getHits() == null) {
            // A missing hits array gives an empty list; an empty array also ends with an empty
            // list, through the loop.
            return vos;
        }
        for (SearchHit hit : response.getHits().getHits()) {
            DynamicTipMessageVO dynamicTipErrorMessageVO = new DynamicTipMessageVO();
            // The raw field value is cast to String, so a non-string message value would throw
            // here; only the message field is present because of the source filter.
            String tip = (String) JSON.parseObject(hit.getSourceAsString()).get("message");
            dynamicTipErrorMessageVO
                    .setTip(tip)
                    .setScore(String.valueOf(hit.getScore()));
            vos.add(dynamicTipErrorMessageVO);
        }
        return vos;
    }

    /**
     * @param queryString 查询的内容
     * @return 联想结果
     * @throws IOException
     * @description:返回触发错误的 source
     */
    @Override
    public List<DynamicTipMessageVO> getDynamicSourceTip(String queryString) throws IOException {
        // 1.定义 request
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        // 2.定义 source
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // 3.1定义 bool 查询
        BoolQueryBuilder bool = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("source", queryString))
                .must(QueryBuilders.matchQuery("level", LOG_LEVEL.ERROR.getValue()));
        // The match here runs on the analysed source field, while the aggregations elsewhere group
        // on source.keyword; only the source field is fetched back.
        source.query(bool);
        // 4.去除不需要返回的字段
        source.fetchSource("source", null);
        // 5.最多10条
        source.size(10);
        // 6.封装到 request
        searchRequest.source(source);
        //8.返回最后结果
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // 在返回前先校验 response
        List<DynamicTipMessageVO> dynamicTipMessageVOS = new ArrayList<>();
        if (response.getHits().getHits() == null) {
            return dynamicTipMessageVOS;
        }

        // getString returns the value in string form instead of casting, so this loop does not
        // share the cast risk of the error-tip loop.
        for (SearchHit hit : response.getHits().getHits()) {
            // As with the error tip, the tip is the bare value of the fetched field.
            dynamicTipMessageVOS.add(new DynamicTipMessageVO()
                    .setTip(JSON.parseObject(hit.getSourceAsString()).getString("source"))
                    .setScore(String.valueOf(hit.getScore()))
            );
        }
        // The list holds at most ten entries because the search size is 10.
        return dynamicTipMessageVOS;
    }

    /**
     * Searches ERROR-level logs with optional paging and sorting. When queryVO carries a non-blank
     * query string, it also matches that text in the field named by key and highlights it there.
     * When isAgg is also set, it adds the last occurrence time, the latest source, the most
     * frequent source and the latest user.
     */
    @Override
    public SearchResVO getByQueryString(ErrorMsgSearchQueryVO queryVO, boolean isAgg, String key) throws IOException, ParseException {
        // 1.定义 request
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        // 2.source 定义查询对象
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        // 2.1 默认查询全部 级别为ERROR的日志
        BoolQueryBuilder bool = QueryBuilders.boolQuery();
        // source holds a reference to this same bool builder, so the match clause added later on
        // the key field still changes the query sent; the ERROR clause is always present.
        source.query(bool.must(
                QueryBuilders.matchQuery("level", LOG_LEVEL.ERROR.getValue())
        ));
        // 2.2 处理分页
        if (queryVO != null) {
            // from is a zero-based hit offset; for example from = 20 with size = 10 returns hits
            // 21 to 30.
            if (queryVO.getFrom() != null) {
                source.from(queryVO.getFrom());
            }
            if (queryVO.getSize() != null) {
                source.size(queryVO.getSize());
            }
            // With neither value given, size becomes 10000, the usual default limit of from +
            // size; with only from set, size stays at the default 10, and a null queryVO leaves
            // default paging entirely.
            if (queryVO.getFrom() == null && queryVO.getSize() == null) {
                source.size(10000);
            }
            // 2.3 处理排序
            if (StringUtils.isNotEmpty(queryVO.getSortField()) && queryVO.getAsc() != null) {
                // Sorting needs both a non-empty field and a non-null asc flag; asc = 1 sorts
                // ascending and any other value, such as 0 or 2, sorts descending.
                source.sort(queryVO.getSortField(), (queryVO.getAsc().intValue() == 1 ? SortOrder.ASC : SortOrder.DESC));
            }
            // 2.4 处理查询字段
            if (StringUtils.isNotBlank(queryVO.getQueryString())) {
                // key is used as given as the field to match, so it decides which field is
                // searched, highlighted and later written back.
                bool.must(QueryBuilders.matchQuery(key, queryVO.getQueryString()));
                // 2.5 处理关键字高亮
                HighlightBuilder highlightBuilder = new HighlightBuilder();
                // The highlight is set on the same field that was matched, so fragments mark the
                // query terms in that field.
                HighlightBuilder.Field message = new HighlightBuilder.Field(key);
                // The html encoder escapes the log text around the tags, and no fragment limit keeps
                // the whole field as one highlighted text.
                highlightBuilder.field(message)
                        .encoder("html")
                        .numOfFragments(0)
                        .preTags("<strong style=\"color:red\">")
                        .postTags("</strong>");
                source.highlighter(highlightBuilder);

                // 2.5 处理聚合
                // 2.5.1 把匹配的来源 按照 最大最晚时间 聚合（方便开发者第一时间解决问题）
                if (isAgg) {
                    // Newest timestamp across all matching ERROR logs; with no matches its value
                    // comes back as -Infinity, which is handled below.
                    MaxAggregationBuilder lastFindTimeAgg = AggregationBuilders
                            .max("last_find_time_agg")
                            .field("timestamp");

                    // A single bucket ordered by each source's newest timestamp, descending, so it
                    // yields the source with the most recent error: if A last failed at 10:05 and
                    // B at 10:07, B is returned.
                    TermsAggregationBuilder sourceAgg = AggregationBuilders.terms("source_agg")
                            .field("source.keyword")
                            .size(1);

// 子聚合
                    sourceAgg.subAggregation(AggregationBuilders
                            .max("last_find_source_agg")
                            .field("timestamp"));
                    // The next aggregation orders by document count instead, so it yields the most
                    // frequent source: A with 7 hits beats B with 3.
                    sourceAgg.order(BucketOrder.aggregation("last_find_source_agg", false));

                    // 2.5.2 把匹配的来源 按照 出现次数 聚合，方便开发者第一时间解决频繁出现的问题
                    TermsAggregationBuilder sourceMaxSizeAgg = AggregationBuilders.terms("source_max_size_agg")
                            .field("source.keyword")
                            .size(1)
                            .order(BucketOrder.count(false));

                    // 2.5.3 根据匹配的用户 按照 最晚触发时间 聚合，匹配对象是人，如果统计该用户的异常可以使用这种方法
                    TermsAggregationBuilder findByUserAgg = AggregationBuilders.terms("find_by_user_agg")
                            .field("userId")
                            .size(1);
                    // The user bucket works like the latest-source one: one bucket, the user whose
                    // newest matching error is the latest.
                    findByUserAgg.subAggregation(AggregationBuilders
                            .max("last_find_user_agg")
                            .field("timestamp"));
                    findByUserAgg.order(BucketOrder.aggregation("last_find_user_agg", false));


                    // All four aggregations exist only when a query string is present and isAgg is
                    // true; the reading code below tests the same condition and must stay in step,
                    // or it reads aggregations that were never requested.
                    source.aggregation(lastFindTimeAgg)
                            .aggregation(sourceAgg)
                            .aggregation(sourceMaxSizeAgg)
                            .aggregation(findByUserAgg);
                }
            }
        }

        searchRequest.source(source);

        // 3.获取 response
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // Hits come back in the requested sort or score order, and that order is kept in the
        // returned list.
        ArrayList<Log> logs = new ArrayList<>();
        // 3.1 填入命中日志
        for (SearchHit hit : response.getHits().getHits()) {
            // Unlike the tip searches, the full source is fetched here and mapped onto Log.
            Log log = JSON.parseObject(hit.getSourceAsString(), Log.class);
            // 4.获取高亮结果
            Map<String, HighlightField> highlightFields = hit.getHighlightFields();
            //=======封装前端=======//
            HighlightField highlightField = highlightFields.get(key);
            // A new builder per hit keeps one log's highlight text from leaking into the next.
            StringBuilder sb = new StringBuilder();
            // A hit has no highlight for key when no query string was given, because no
            // highlighter was set up; its log keeps the stored values.
            if (highlightField != null) {
                // 5.把高亮结果 全部 封装
                for (Text fragment : highlightField.fragments()) {
                    // Fragments are joined with no separator.
                    sb.append(fragment);
                }
                // Only "message" and "source" are written back. For any other key the highlight is
                // requested but the log keeps its original value. With no fragment limit the
                // single fragment holds the full, escaped field text.
                if ("message".equalsIgnoreCase(key)) {
                    log.setMessage(sb.toString());
                } else if ("source".equalsIgnoreCase(key)) {
                    log.setSource(sb.toString());
                }
            }
            // Each hit is added whether or not it was highlighted.
            logs.add(log);
        }
        // 构造返回结果
        String findByUserId = null;
        String occurMaxSource = null;
        String lastSource = null;
        SearchResVO vo = new SearchResVO().setLogs(logs);
        // Without this condition the aggregations below were never requested, and the summary
        // fields of vo stay unset.
        if (queryVO != null && StringUtils.isNotBlank(queryVO.getQueryString()) && isAgg) {
            Aggregations responseAggregations = response.getAggregations();
            // Each terms aggregation was built with size 1, so bucket 0 is the only answer; the
            // emptiness checks cover searches that matched nothing.
            if (((ParsedStringTerms) responseAggregations.get("find_by_user_agg")).getBuckets() != null && !((ParsedStringTerms) responseAggregations.get("find_by_user_agg")).getBuckets().isEmpty()) {
                findByUserId = ((ParsedStringTerms) responseAggregations.get("find_by_user_agg")).getBuckets().get(0).getKeyAsString();
            }
            if (((ParsedStringTerms) responseAggregations.get("source_max_size_agg")).getBuckets() != null && !((ParsedStringTerms) responseAggregations.get("source_max_size_agg")).getBuckets().isEmpty()) {
                occurMaxSource = ((ParsedStringTerms) responseAggregations.get("source_max_size_agg")).getBuckets().get(0).getKeyAsString();
            }
            if (((ParsedStringTerms) responseAggregations.get("source_agg")).getBuckets() != null && !((ParsedStringTerms) responseAggregations.get("source_agg")).getBuckets().isEmpty()) {
                lastSource = ((ParsedStringTerms) responseAggregations.get("source_agg")).getBuckets().get(0).getKeyAsString();
            }
            // The max value comes back as text; the check below filters the blank and -Infinity
            // cases before parsing.
            String lastOccur = ((ParsedMax) responseAggregations.get("last_find_time_agg")).getValueAsString();
            Date time = null;
            // 没有匹配结果时 max 聚合返回最小值 -Infinity
            if (StringUtils.isNotBlank(lastOccur) && !"-Infinity".equalsIgnoreCase(lastOccur)) {
                // DateUtil turns the text into a Date and may throw the ParseException this method
                // declares.
                time = DateUtil.getDateFOMISO8061(lastOccur);
            }
            vo
                    .setFindByUserId(findByUserId)
                    .setOccurMaxSource(occurMaxSource)
                    .setLastSource(lastSource)
                    .setLastOccur(time);
        }
        // vo always carries the logs list, even when it is empty.
        return vo;
    }

    @Override
    public String getStackTraceById(String id) {
        // Direct mapper lookup; the id string is passed on unchanged.
        return logsMapper.getStackTraceById(id);
    }

    /**
     * @param response  ES 返回
     * @param interval  时间间隔
     * @return 处理后的数据
     * @throws ParseException
     * @Description :为了给前端返回封装好的对象，我们需要进行一个结果处理
     */
    private LogAnalysisResult handleResponse(SearchResponse response, int interval) throws ParseException {
        // Walks the five named aggregations from analysisLog in a fixed order and copies each
        // bucket's document counts into the matching result object.
        LogAnalysisResult logAnalysisResult = new LogAnalysisResult();

        ArrayList<LogAnalysisResult.TimeAgg> timeAggs = new ArrayList<>();
        ArrayList<LogAnalysisResult.SourceAgg> sourceAggs = new ArrayList<>();
        ArrayList<LogAnalysisResult.IPAgg> ipAggs = new ArrayList<>();
        ArrayList<LogAnalysisResult.UserAgg> userAggs = new ArrayList<>();


        // 1.先处理时间聚合
        Aggregations aggregations = response.getAggregations();
        // Histogram bucket keys are read back as strings and parsed by DateUtil as the start time
        // of each interval.
        ParsedHistogram timestampAgg = aggregations.get("timestamp_agg");
        for (Histogram.Bucket bucket : timestampAgg.getBuckets()) {
            LogAnalysisResult.TimeAgg timeAgg = new LogAnalysisResult.TimeAgg();
            // The begin time plus the stored interval in seconds gives the end of the bucket; for
            // example 10:00:00 with 60 covers up to 10:01:00.
            timeAgg
                    .setBeginTime(DateUtil.getDateFOMISO8061(bucket.getKeyAsString()))
                    .setDurable(interval)
                    .setSumOfLog(bucket.getDocCount());
            // 获取子聚合
            Aggregations bucketAggregations = bucket.getAggregations();
            ParsedStringTerms timeLevelAgg = bucketAggregations.get("time_level_agg");
            // 封装子聚合
            for (Terms.Bucket timeLevelAggBucket : timeLevelAgg.getBuckets()) {
                String key = timeLevelAggBucket.getKeyAsString();
                // Level keys are compared without regard to case; any key that is not INFO, WARN,
                // DEBUG or ERROR falls through to the trace count.
                if (LOG_LEVEL.INFO.getValue().equalsIgnoreCase(key)) {
                    timeAgg.setInfoOfLog(timeLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.WARN.getValue().equalsIgnoreCase(key)) {
                    timeAgg.setWarnOfLog(timeLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.DEBUG.getValue().equalsIgnoreCase(key)) {
                    timeAgg.setDebugOfLog(timeLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.ERROR.getValue().equalsIgnoreCase(key)) {
                    timeAgg.setErrorOfLog(timeLevelAggBucket.getDocCount());
                } else {
                    timeAgg.setTraceOfLog(timeLevelAggBucket.getDocCount());
                }
            }
            // Rows are added in the order the histogram returns its buckets, which is ascending by
            // time.
            timeAggs.add(timeAgg);
        }

        // 2.再处理日志等级聚合
        ParsedStringTerms levelAgg = aggregations.get("level_agg");
        // Counts for levels that produced no bucket keep whatever default LogLevel holds.
        LogAnalysisResult.LogLevel logLevel = new LogAnalysisResult.LogLevel();
        // Same level dispatch as for each time bucket, but over the whole window, written into one
        // shared LogLevel object.
        for (Terms.Bucket bucket : levelAgg.getBuckets()) {
            String key = bucket.getKeyAsString();
            if (LOG_LEVEL.INFO.getValue().equalsIgnoreCase(key)) {
                logLevel.setInfoNum(bucket.getDocCount());
            } else if (LOG_LEVEL.WARN.getValue().equalsIgnoreCase(key)) {
                logLevel.setWarnNum(bucket.getDocCount());
            } else if (LOG_LEVEL.DEBUG.getValue().equalsIgnoreCase(key)) {
                logLevel.setDebugNum(bucket.getDocCount());
            } else if (LOG_LEVEL.ERROR.getValue().equalsIgnoreCase(key)) {
                logLevel.setErrorNum(bucket.getDocCount());
            } else {
                logLevel.setTraceNum(bucket.getDocCount());
            }
        }

        // 3.再处理日志来源聚合
        ParsedStringTerms sourceAgg = aggregations.get("source_agg");
        // One result row per source bucket, with its total count and its own level split from the
        // nested aggregation.
        for (Terms.Bucket bucket : sourceAgg.getBuckets()) {
            LogAnalysisResult.SourceAgg sourceAggDomain = new LogAnalysisResult.SourceAgg();
            String source = bucket.getKeyAsString();
            Aggregations bucketAggregations = bucket.getAggregations();
            sourceAggDomain.setSumOfLog(bucket.getDocCount());
            // 接着处理日志来源的等级聚合
            ParsedStringTerms sourceLevelAgg = bucketAggregations.get("source_level_agg");
            for (Terms.Bucket sourceLevelAggBucket : sourceLevelAgg.getBuckets()) {
                String key = sourceLevelAggBucket.getKeyAsString();
                if (LOG_LEVEL.INFO.getValue().equalsIgnoreCase(key)) {
                    sourceAggDomain.setInfoOfLog(sourceLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.WARN.getValue().equalsIgnoreCase(key)) {
                    sourceAggDomain.setWarnOfLog(sourceLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.DEBUG.getValue().equalsIgnoreCase(key)) {
                    sourceAggDomain.setDebugOfLog(sourceLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.ERROR.getValue().equalsIgnoreCase(key)) {
                    sourceAggDomain.setErrorOfLog(sourceLevelAggBucket.getDocCount());
                } else {
                    sourceAggDomain.setTraceOfLog(sourceLevelAggBucket.getDocCount());
                }
            }
            // The source name is set after the level loop; the order of these setters has no
            // effect on the result.
            sourceAggDomain.setSource(source);
            sourceAggs.add(sourceAggDomain);
        }

        // 4.再处理IP聚合
        ParsedStringTerms ipAgg = aggregations.get("ip_agg");
        // IP rows follow the same pattern: the key becomes the ip, the document count the total,
        // then the nested split by level.
        for (Terms.Bucket bucket : ipAgg.getBuckets()) {
            LogAnalysisResult.IPAgg ipAggDomain = new LogAnalysisResult.IPAgg();
            String ip = bucket.getKeyAsString();
            ipAggDomain
                    .setIp(ip)
                    .setSumOfLog(bucket.getDocCount());
            // 接着处理该IP的等级聚合
            ParsedStringTerms ipLevelAgg = bucket.getAggregations().get("ip_level_agg");
            for (Terms.Bucket ipLevelAggBucket : ipLevelAgg.getBuckets()) {
                String key = ipLevelAggBucket.getKeyAsString();
                if (LOG_LEVEL.INFO.getValue().equalsIgnoreCase(key)) {
                    ipAggDomain.setInfoOfLog(ipLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.WARN.getValue().equalsIgnoreCase(key)) {
                    ipAggDomain.setWarnOfLog(ipLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.DEBUG.getValue().equalsIgnoreCase(key)) {
                    ipAggDomain.setDebugOfLog(ipLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.ERROR.getValue().equalsIgnoreCase(key)) {
                    ipAggDomain.setErrorOfLog(ipLevelAggBucket.getDocCount());
                } else {
                    ipAggDomain.setTraceOfLog(ipLevelAggBucket.getDocCount());
                }
            }
            ipAggs.add(ipAggDomain);
        }

        // 5.最后处理用户聚合
        ParsedStringTerms userAgg = aggregations.get("user_agg");
        // User rows likewise take the bucket key as userId and split their counts by the nested
        // level aggregation.
        for (Terms.Bucket bucket : userAgg.getBuckets()) {
            LogAnalysisResult.UserAgg userAggDomain = new LogAnalysisResult.UserAgg();
            String userId = bucket.getKeyAsString();
            userAggDomain
                    .setUserId(userId)
                    .setSumOfLog(bucket.getDocCount());
            // 处理日志级别聚合
            ParsedStringTerms userLevelAgg = bucket.getAggregations().get("user_level_agg");
            for (Terms.Bucket userLevelAggBucket : userLevelAgg.getBuckets()) {
                String key = userLevelAggBucket.getKeyAsString();
                if (LOG_LEVEL.INFO.getValue().equalsIgnoreCase(key)) {
                    userAggDomain.setInfoOfLog(userLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.WARN.getValue().equalsIgnoreCase(key)) {
                    userAggDomain.setWarnOfLog(userLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.DEBUG.getValue().equalsIgnoreCase(key)) {
                    userAggDomain.setDebugOfLog(userLevelAggBucket.getDocCount());
                } else if (LOG_LEVEL.ERROR.getValue().equalsIgnoreCase(key)) {
                    userAggDomain.setErrorOfLog(userLevelAggBucket.getDocCount());
                } else {
                    userAggDomain.setTraceOfLog(userLevelAggBucket.getDocCount());
                }
            }
            userAggs.add(userAggDomain);
        }
        // Each list is attached even when empty, so a window with no logs yields empty lists
        // rather than nulls.
        logAnalysisResult
                .setTimeAggs(timeAggs)
                .setLogLevel(logLevel)
                .setSourceAggs(sourceAggs)
                .setIpAggs(ipAggs)
                .setUserAggs(userAggs);
        return logAnalysisResult;
    }
}
