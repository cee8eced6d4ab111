/*
 * Scans the running-log index in Elasticsearch over and over, and turns unusual results into
 * warnings that are saved, emailed and recorded as logs. allProvider is the producer: on each pass
 * inside the configured time window, it builds one Task for each enabled WARN_FUNCTION and offers
 * it to the static QUEUE, then sleeps for the configured interval. startWarn is the consumer: it
 * takes tasks from that queue in order and hands them to BackgroundTasks, so no queued scan is
 * handed on until startWarn has been called. Threshold tasks count logs of one level over the last
 * interval and grade that count in judgeAndSave. The important-source, IP, user and keyword tasks
 * gather matching ERROR logs and report them through createAndSendAndSave.
 */
package com.minezo.joelibutil.daemon;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.minezo.joelibutil.config.ElasticSearchProperties;
import com.minezo.joelibutil.config.SysProperties;
import com.minezo.joelibutil.controller.EmailController;
import com.minezo.joelibutil.entity.Log;
import com.minezo.joelibutil.entity.Warnings;
import com.minezo.joelibutil.enums.LOG_LEVEL;
import com.minezo.joelibutil.enums.WARN_CAUSE;
import com.minezo.joelibutil.enums.WARN_FUNCTION;
import com.minezo.joelibutil.enums.WARN_LEVEL;
import com.minezo.joelibutil.exception.TaskException;
import com.minezo.joelibutil.html.Template;
import com.minezo.joelibutil.service.LogsService;
import com.minezo.joelibutil.service.WarningsService;
import com.minezo.joelibutil.util.SMSTool;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.HttpUtils;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.async.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.mail.EmailException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.ParsedValueCount;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 日志预警的守护者 (日志收集->过滤->分析->预警)
 */
@Component
public class LogWarnDaemon {

    private static final Logger log = LoggerFactory.getLogger(LogWarnDaemon.class);

    /**
     * Every interval, threshold, list and window is read through a getter at the moment it is
     * used, not copied at construction, so the next pass or task sees whatever the properties
     * object holds then.
     */
    private final LogWarnDaemonProperties logWarnDaemonProperties;

    /**
     * Runs every search in this class; all queries go to the joe_lib_sys_running_log index.
     */
    private final RestHighLevelClient restHighLevelClient;

    /**
     * Supplies the QcPool that hosts both endless loops, and runs each queued task through
     * submitDaemonTask.
     */
    private final BackgroundTasks backgroundTasks;

    private final WarningsService warningsService;

    private final SMSTool smsTool;

    /**
     * Only the keys of the EmailController.WARN_EMAIL_MAP hash are read from here, as the list of
     * warning email recipients.
     */
    private final StringRedisTemplate redisTemplate;

    /**
     * Stores the INFO record written after a task has raised a warning.
     */
    private final LogsService logsService;

    /**
     * Gives the web protocol, host and port for each warning's log link, and the host used as its
     * source IP.
     */
    private final SysProperties sysProperties;

    public LogWarnDaemon(LogWarnDaemonProperties logWarnDaemonProperties, RestHighLevelClient restHighLevelClient, BackgroundTasks backgroundTasks, WarningsService warningsService, SMSTool smsTool, StringRedisTemplate redisTemplate, LogsService logsService, SysProperties sysProperties) {
        this.logWarnDaemonProperties = logWarnDaemonProperties;
        this.restHighLevelClient = restHighLevelClient;
        this.backgroundTasks = backgroundTasks;
        this.warningsService = warningsService;
        this.smsTool = smsTool;
        this.redisTemplate = redisTemplate;
        this.logsService = logsService;
        this.sysProperties = sysProperties;
    }

    /**
     * Subject line of every warning email sent by sendEmail.
     */
    private static final String WARNING_EMAIL = "警告!";

    /**
     * System name stamped on every Warnings record built here.
     */
    private static final String GLOBAL_SYS_NAME = "GLOBAL";

    /**
     * 时间级别的阈值扫描任务预警名称
     */
    private static final String THRESHOLD_TASK = "%s日志等级的定期预警扫描任务";

    /**
     * 重要来源预警扫描任务的名称
     */
    private static final String IMPORTANT_RESOURCES_TASK = "重要来源预警扫描任务";

    /**
     * These task names are also written, prefixed with "后台任务:", as the source of the log record
     * saved after the task raises a warning.
     */
    private static final String IMPORTANT_IPS_TASK = "重要IP预警扫描任务";

    private static final String IMPORTANT_UID_TASK = "重要用户ID预警扫描任务";
    private static final String IMPORTANT_CHARS_TASK = "重要关键字预警扫描任务";

    /**
     * Shared hand-off between allProvider and startWarn; being static, it is one queue for every
     * instance of this class. A LinkedBlockingDeque built without a capacity is bounded by
     * Integer.MAX_VALUE, so offer fails only at that size, and take blocks while the queue is
     * empty.
     */
    private static final BlockingQueue<Task> QUEUE = new LinkedBlockingDeque<>();

    /**
     * One row of the metadata JSON for the important-source warning; chain accessors make each
     * setter return this, so a row can be built in one expression.
     */
    @Data
    @Accessors(chain = true)
    private static class ErrorSource {
        private String source;
        private long count;
    }

    /**
     * One row of the important-IP warning metadata: the IP value and its ERROR log count.
     */
    @Data
    @Accessors(chain = true)
    private static class ErrorIp {
        private String ip;
        private long count;
    }

    /**
     * One row of the important-user warning metadata: the user ID value and its ERROR log count.
     */
    @Data
    @Accessors(chain = true)
    private static class ErrorUid {
        private String id;
        private long count;
    }

    /**
     * One row of the keyword warning metadata: the highlighted message fragments of a hit, plus
     * its source and count; source stays null and count 0 when no aggregation bucket matched that
     * source.
     */
    @Data
    @Accessors(chain = true)
    private static class ErrorChar {
        private String source;
        private String message;
        private long count;
    }

    /**
     * Consumer loop that runs for the life of the pool thread; tasks reach it only through QUEUE,
     * in the order the providers offered them.
     */
    public void startWarn() {
        backgroundTasks.getQcPool().executeRunnable(() -> {
            try {
                while (true) {
                    // Blocks until a task is available, so an idle consumer uses no CPU.
                    Task task = QUEUE.take();
                    backgroundTasks.submitDaemonTask(task, task.getName(), 0);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop; after that no queued task is
                // consumed until startWarn is called again.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * 任意的时间粒度交给定时器来自己处理，在完成之后重新回到阻塞状态
     */
    public void allProvider() {
        // Appended to each failure message, so the log names which scan could not be queued.
        String suffix = "预警任务提交失败";
        backgroundTasks.getQcPool().executeRunnable(() -> {
            try {
                while (true) {
                    // Outside the configured window nothing is queued, but the loop still sleeps,
                    // so the window is checked again once per interval.
                    if (timeFilter()) {
                        // Each switch is read on every pass, so turning a function on or off takes
                        // effect from the next pass. The order of these checks sets the queue
                        // order: INFO, ERROR, DEBUG, WARN and TRACE thresholds, then sources, IPs,
                        // user IDs and keywords.
                        if (WARN_FUNCTION.INFO_THRESHOLD.getOpen().get()) {
                            // The task object is built here, but its search runs only later, when
                            // the consumer hands it to BackgroundTasks.
                            if (!eventScanLogForINFOLevelThresholdProvider()) {
                                log.warn("INFO日志阈值" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.ERROR_THRESHOLD.getOpen().get()) {
                            if (!eventScanLogForErrorLevelThresholdProvider()) {
                                log.warn("ERROR日志阈值" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.DEBUG_THRESHOLD.getOpen().get()) {
                            if (!eventScanLogForDebugLevelThresholdProvider()) {
                                log.warn("DEBUG日志阈值" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.WARN_THRESHOLD.getOpen().get()) {
                            if (!eventScanLogForWarnLevelThresholdProvider()) {
                                log.warn("WARN日志阈值" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.TRACE_THRESHOLD.getOpen().get()) {
                            if (!eventScanLogForTraceLevelThresholdProvider()) {
                                log.warn("TRACE日志阈值" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.IMPORTANT_RESOURCES.getOpen().get()) {
                            if (!eventScanLogForImportantResourcesProvider()) {
                                log.warn("重要来源检索" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.IMPORTANT_IPS.getOpen().get()) {
                            if (!eventScanLogForImportantIPSProvider()) {
                                log.warn("重要来源IP检索" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.IMPORTANT_UID.getOpen().get()) {
                            if (!eventScanLogForImportantUIDSProvider()) {
                                log.warn("重要用户ID检索" + suffix);
                            }
                        }
                        if (WARN_FUNCTION.IMPORTANT_CHARS.getOpen().get()) {
                            if (!eventScanLogForImportantCharsProvider()) {
                                log.warn("重要关键字检索" + suffix);
                            }
                        }
                    }
                    // 阻塞时间, 每轮重新读取, 修改后的间隔从下一次等待起生效
                    Thread.sleep(DateUtil.getMillis(logWarnDaemonProperties.getInterval(), logWarnDaemonProperties.getTimeUnit()));
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep or a pass stops the producer for good; the flag is
                // restored for the pool thread.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * INFO级别
     *
     * @return true|false
     */
    public boolean eventScanLogForINFOLevelThresholdProvider() {
        // Builds the task now and offers it without waiting; false means the queue refused it,
        // which allProvider only logs, and that task is dropped for this pass.
        return QUEUE.offer(eventScanLogForINFOLevelThreshold());
    }

    /**
     * Same pattern for the ERROR threshold task.
     */
    public boolean eventScanLogForErrorLevelThresholdProvider() {
        return QUEUE.offer(eventScanLogForErrorLevelThreshold());
    }

    /**
     * DEBUG级别
     *
     * @return true|false
     */
    public boolean eventScanLogForDebugLevelThresholdProvider() {
        // Queues the DEBUG threshold task; false only when the queue is full.
        return QUEUE.offer(eventScanLogForDebugLevelThreshold());
    }

    /**
     * WARN级别
     *
     * @return true|false
     */
    public boolean eventScanLogForWarnLevelThresholdProvider() {
        return QUEUE.offer(eventScanLogForWarnLevelThreshold());
    }

    /**
     * TRACE级别
     *
     * @return true|false
     */
    public boolean eventScanLogForTraceLevelThresholdProvider() {
        return QUEUE.offer(eventScanLogForTraceLevelThreshold());
    }

    /**
     * 重要来源
     *
     * @return true|false
     */
    public boolean eventScanLogForImportantResourcesProvider() {
        // Queues the important-source scan; its task reports nothing when no ERROR log matches.
        return QUEUE.offer(eventScanLogForImportantResources());
    }

    /**
     * 重要IP
     *
     * @return true|false
     */
    public boolean eventScanLogForImportantIPSProvider() {
        return QUEUE.offer(eventScanLogForImportantIPS());
    }

    /**
     * 重要用户ID
     *
     * @return true|false
     */
    public boolean eventScanLogForImportantUIDSProvider() {
        return QUEUE.offer(eventScanLogForImportantUIDS());
    }

    public boolean eventScanLogForImportantCharsProvider() {
        // Queues the important-keyword scan built by eventScanLogForImportantChars.
        return QUEUE.offer(eventScanLogForImportantChars());
    }

    /**
     * 重要字符预警
     *
     * @return 任务
     */
    public Task eventScanLogForImportantChars() {
        // Finds ERROR logs whose message matches any configured keyword, and reports one row for
        // each source of those logs, with highlighted text and a per-source count.
        return new Task() {
            @Override
            public void run() {
                try {

                    List<String> importantRegexChars = logWarnDaemonProperties.getImportantRegexChars();
                    SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
                    SearchSourceBuilder source = SearchSourceBuilder.searchSource();
                    BoolQueryBuilder bool = QueryBuilders.boolQuery();
                    // At least one should clause must match, so only ERROR logs whose message holds
                    // a keyword are returned; an empty list matches nothing.
                    importantRegexChars.forEach(ic -> bool.should(QueryBuilders.matchQuery("message", ic)));
                    bool.minimumShouldMatch(1);
                    // Caps the returned hits at 10000; only these hits supply message fragments,
                    // while the aggregation counts every match.
                    source.size(10000);
                    // Only the source field is fetched from each hit, the per-source counts come
                    // from a terms aggregation on source.keyword, and matched words in message
                    // come back wrapped in red strong tags for the HTML email.
                    source.query(bool.must(QueryBuilders.matchQuery("level", LOG_LEVEL.ERROR))).fetchSource("source", null)
                            .aggregation(AggregationBuilders.terms("source_agg").field("source.keyword").size(ElasticSearchProperties.MAX_BUCKET_SIZE))
                            .highlighter(new HighlightBuilder().field(new HighlightBuilder.Field("message")).preTags("<strong style=\"color:red\">").postTags("</strong>"));

                    searchRequest.source(source);
                    SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
                    SearchHit[] hits = response.getHits().getHits();
                    // With no hits, nothing is saved, emailed or logged for this pass.
                    if (hits == null || hits.length == 0) {
                        return;
                    }
                    Map<String, ErrorChar> map = new HashMap<>();
                    // The map is keyed by source, so a later hit from the same source replaces an
                    // earlier one. For example, two hits from source A leave one entry holding
                    // only the second hit's fragments.
                    for (SearchHit hit : hits) {
                        StringBuilder sb = new StringBuilder();
                        // 未命中关键字的日志没有高亮片段
                        HighlightField messageField = hit.getHighlightFields().get("message");
                        Text[] messages = messageField == null ? null : messageField.fragments();
                        if (messages != null) {
                            for (Text message : messages) {
                                sb.append(message);
                            }
                        }
                        // The source value is taken from the fetched _source JSON and used as the
                        // map key.
                        map.put(JSON.parseObject(hit.getSourceAsString()).getString("source"), new ErrorChar().setMessage(sb.toString()));
                    }
                    ParsedStringTerms sourceAgg = response.getAggregations().get("source_agg");
                    List<? extends Terms.Bucket> buckets = sourceAgg.getBuckets();
                    if (buckets != null && !buckets.isEmpty()) {
                        for (Terms.Bucket bucket : buckets) {
                            String key = bucket.getKeyAsString();
                            long docCount = bucket.getDocCount();
                            // Buckets with no matching hit are skipped, so only sources that
                            // appeared among the fetched hits get a count.
                            if (map.get(key) != null) {
                                map.get(key).setSource(key).setCount(docCount);
                            }
                        }
                    }
                    List<ErrorChar> errorChars = new ArrayList<>(map.values());
                    String errorCharsJSON = JSONArray.toJSONString(errorChars);
                    // The JSON list becomes the warning metadata; the keyword warning level comes
                    // from configuration, not from the counts.
                    createAndSendAndSave(errorCharsJSON, logWarnDaemonProperties.getCharWarnLevel(), WARN_CAUSE.IMPORTANT_CHAR_HAS_ERROR, IMPORTANT_CHARS_TASK);
                } catch (EmailException | IOException e) {
                    // Only email and I/O failures are wrapped in TaskException here; runtime
                    // exceptions leave run unchanged.
                    throw new TaskException(e);
                }
            }
        }.setName(IMPORTANT_CHARS_TASK);
    }

    /**
     * 重要来源预警
     *
     * @return 任务
     */
    public Task eventScanLogForImportantResources() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // 获取ES中的重要来源日志数据
                    List<String> importantResources = logWarnDaemonProperties.getImportantResources();
                    // Matches on the analysed source field but groups on source.keyword, so each
                    // bucket key is a whole source value.
                    ParsedStringTerms sourceAgg = getParsedStringTerms(importantResources, "source", "source.keyword");
                    // No buckets means no configured source had an ERROR log, so no warning or
                    // record is made.
                    if (sourceAgg.getBuckets() == null || sourceAgg.getBuckets().isEmpty()) {
                        return;
                    }
                    List<ErrorSource> errorSources = new ArrayList<>();
                    // Each bucket becomes one row; for example, buckets {A: 3, B: 1} give the JSON
                    // [{"count":3,"source":"A"},{"count":1,"source":"B"}] in fastjson's default
                    // key order.
                    for (Terms.Bucket bucket : sourceAgg.getBuckets()) {
                        String s = bucket.getKeyAsString();
                        long docCount = bucket.getDocCount();
                        errorSources.add(new ErrorSource().setSource(s).setCount(docCount));
                    }
                    String sourceJson = JSONArray.toJSONString(errorSources);
                    createAndSendAndSave(sourceJson, logWarnDaemonProperties.getRsWarnLevel(), WARN_CAUSE.IMPORTANT_SOURCE_HAS_ERROR, IMPORTANT_RESOURCES_TASK);
                } catch (Exception e) {
                    // Every exception, checked or not, is rethrown wrapped in TaskException.
                    throw new TaskException(e);
                }
            }
        }.setName(IMPORTANT_RESOURCES_TASK);
    }

    /**
     * 重要IP预警
     *
     * @return 任务
     */
    public Task eventScanLogForImportantIPS() {
        return new Task() {
            @Override
            public void run() {
                try {
                    List<String> importantIPS = logWarnDaemonProperties.getImportantIPS();
                    // Both matching and grouping use ipAddress itself, so bucket keys are that
                    // field's indexed values.
                    ParsedStringTerms ipAgg = getParsedStringTerms(importantIPS, "ipAddress", "ipAddress");
                    if (ipAgg.getBuckets() == null || ipAgg.getBuckets().isEmpty()) {
                        return;
                    }
                    List<ErrorIp> errorIps = new ArrayList<>();
                    for (Terms.Bucket bucket : ipAgg.getBuckets()) {
                        long count = bucket.getDocCount();
                        String ip = bucket.getKeyAsString();
                        errorIps.add(new ErrorIp().setIp(ip).setCount(count));
                    }
                    String errorIpsJson = JSONArray.toJSONString(errorIps);
                    createAndSendAndSave(errorIpsJson, logWarnDaemonProperties.getIpWarnLevel(), WARN_CAUSE.IMPORTANT_IP_HAS_ERROR, IMPORTANT_IPS_TASK);
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(IMPORTANT_IPS_TASK);
    }

    /**
     * 重要用户UID预警
     *
     * @return 任务
     */
    public Task eventScanLogForImportantUIDS() {
        return new Task() {
            @Override
            public void run() {
                try {
                    List<String> importantUIDS = logWarnDaemonProperties.getImportantUIDS();
                    // User IDs are matched and grouped on userId in the same way as IPs, then
                    // listed with their ERROR counts.
                    ParsedStringTerms uidAgg = getParsedStringTerms(importantUIDS, "userId", "userId");
                    if (uidAgg.getBuckets() == null || uidAgg.getBuckets().isEmpty()) {
                        return;
                    }
                    List<ErrorUid> errorUids = new ArrayList<>();
                    for (Terms.Bucket bucket : uidAgg.getBuckets()) {
                        long count = bucket.getDocCount();
                        String uid = bucket.getKeyAsString();
                        errorUids.add(new ErrorUid().setId(uid).setCount(count));
                    }
                    String errorUidsJson = JSONArray.toJSONString(errorUids);
                    createAndSendAndSave(errorUidsJson, logWarnDaemonProperties.getUidWarnLevel(), WARN_CAUSE.IMPORTANT_UID_HAS_ERROR, IMPORTANT_UID_TASK);
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(IMPORTANT_UID_TASK);
    }

    /**
     * INFO日志等级的检测
     *
     * @return 任务
     */
    public Task eventScanLogForINFOLevelThreshold() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // Number of INFO logs whose timestamp falls in the last configured interval,
                    // ending when this task runs.
                    final long size = logPerTimeSize(LOG_LEVEL.INFO);
                    // Configured levels 0 to 4 map to judgeAndSave's t1 to t5 and are expected to
                    // rise in that order.
                    final long level0 = logWarnDaemonProperties.getInfoThresholdPerTimeLevel0();
                    final long level1 = logWarnDaemonProperties.getInfoThresholdPerTimeLevel1();
                    final long level2 = logWarnDaemonProperties.getInfoThresholdPerTimeLevel2();
                    final long level3 = logWarnDaemonProperties.getInfoThresholdPerTimeLevel3();
                    final long level4 = logWarnDaemonProperties.getInfoThresholdPerTimeLevel4();
                    // true means the count lay in the normal band, so the task ends without a
                    // record.
                    if (judgeAndSave(LOG_LEVEL.INFO, size, level0, level1, level2, level3, level4)) {
                        return;
                    }
                    // The task record is written only after a warning has been saved and emailed.
                    createAndSaveLog(String.format(THRESHOLD_TASK, LOG_LEVEL.INFO.getValue()));
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(String.format(THRESHOLD_TASK, LOG_LEVEL.INFO.getValue()));
    }

    /**
     * error日志等级的检测
     *
     * @return 任务
     */
    public Task eventScanLogForErrorLevelThreshold() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // Same flow as the INFO task, with the ERROR level and the ERROR thresholds.
                    final long size = logPerTimeSize(LOG_LEVEL.ERROR);
                    final long level0 = logWarnDaemonProperties.getErrorThresholdPerTimeLevel0();
                    final long level1 = logWarnDaemonProperties.getErrorThresholdPerTimeLevel1();
                    final long level2 = logWarnDaemonProperties.getErrorThresholdPerTimeLevel2();
                    final long level3 = logWarnDaemonProperties.getErrorThresholdPerTimeLevel3();
                    final long level4 = logWarnDaemonProperties.getErrorThresholdPerTimeLevel4();
                    if (judgeAndSave(LOG_LEVEL.ERROR, size, level0, level1, level2, level3, level4)) {
                        return;
                    }
                    createAndSaveLog(String.format(THRESHOLD_TASK, LOG_LEVEL.ERROR.getValue()));
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(String.format(THRESHOLD_TASK, LOG_LEVEL.ERROR.getValue()));
    }

    /**
     * debug日志等级的检测
     *
     * @return 任务
     */
    public Task eventScanLogForDebugLevelThreshold() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // Same flow for DEBUG logs.
                    final long size = logPerTimeSize(LOG_LEVEL.DEBUG);
                    final long level0 = logWarnDaemonProperties.getDebugThresholdPerTimeLevel0();
                    final long level1 = logWarnDaemonProperties.getDebugThresholdPerTimeLevel1();
                    final long level2 = logWarnDaemonProperties.getDebugThresholdPerTimeLevel2();
                    final long level3 = logWarnDaemonProperties.getDebugThresholdPerTimeLevel3();
                    final long level4 = logWarnDaemonProperties.getDebugThresholdPerTimeLevel4();
                    if (judgeAndSave(LOG_LEVEL.DEBUG, size, level0, level1, level2, level3, level4)) {
                        return;
                    }
                    createAndSaveLog(String.format(THRESHOLD_TASK, LOG_LEVEL.DEBUG.getValue()));
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(String.format(THRESHOLD_TASK, LOG_LEVEL.DEBUG.getValue()));
    }

    /**
     * warn日志等级的检测
     *
     * @return 任务
     */
    public Task eventScanLogForWarnLevelThreshold() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // Same flow for WARN logs.
                    final long size = logPerTimeSize(LOG_LEVEL.WARN);
                    final long level0 = logWarnDaemonProperties.getWarnThresholdPerTimeLevel0();
                    final long level1 = logWarnDaemonProperties.getWarnThresholdPerTimeLevel1();
                    final long level2 = logWarnDaemonProperties.getWarnThresholdPerTimeLevel2();
                    final long level3 = logWarnDaemonProperties.getWarnThresholdPerTimeLevel3();
                    final long level4 = logWarnDaemonProperties.getWarnThresholdPerTimeLevel4();
                    if (judgeAndSave(LOG_LEVEL.WARN, size, level0, level1, level2, level3, level4)) {
                        return;
                    }
                    createAndSaveLog(String.format(THRESHOLD_TASK, LOG_LEVEL.WARN.getValue()));
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(String.format(THRESHOLD_TASK, LOG_LEVEL.WARN.getValue()));
    }

    /**
     * trace日志等级的检测
     *
     * @return 任务
     */
    public Task eventScanLogForTraceLevelThreshold() {
        return new Task() {
            @Override
            public void run() {
                try {
                    // Same flow for TRACE logs.
                    final long size = logPerTimeSize(LOG_LEVEL.TRACE);
                    final long level0 = logWarnDaemonProperties.getTraceThresholdPerTimeLevel0();
                    final long level1 = logWarnDaemonProperties.getTraceThresholdPerTimeLevel1();
                    final long level2 = logWarnDaemonProperties.getTraceThresholdPerTimeLevel2();
                    final long level3 = logWarnDaemonProperties.getTraceThresholdPerTimeLevel3();
                    final long level4 = logWarnDaemonProperties.getTraceThresholdPerTimeLevel4();
                    if (judgeAndSave(LOG_LEVEL.TRACE, size, level0, level1, level2, level3, level4)) {
                        return;
                    }
                    createAndSaveLog(String.format(THRESHOLD_TASK, LOG_LEVEL.TRACE.getValue()));
                } catch (Exception e) {
                    throw new TaskException(e);
                }
            }
        }.setName(String.format(THRESHOLD_TASK, LOG_LEVEL.TRACE.getValue()));
    }

    /**
     * 判断是否超过阈值并保存日志预警信息 (预警等级)
     *
     * @param level 日志对应的类型
     * @param size  es中的日志真实量
     * @param t1    阈值 <= 时进行四级预警(低于阈值)
     * @param t2    阈值 一级预警
     * @param t3    阈值 二级预警
     * @param t4    阈值 三级预警
     * @param t5    阈值 四级预警
     * @return true 不需要预警 | false 已预警
     * @throws EmailException
     */
    private boolean judgeAndSave(LOG_LEVEL level, long size, final long t1, final long t2, final long t3, final long t4, final long t5) throws EmailException {
        // Link placed in the warning, built from the configured web protocol, host and port.
        String url = HttpUtils.formatUrl(sysProperties.getWebProtocol(), sysProperties.getWebHost(), sysProperties.getWebPort());
        // Each warning gets a fresh snowflake ID and the current time; metadata is the literal
        // "NULL" because a threshold warning carries only a count.
        Warnings warnings = new Warnings().setId(IDUtils.getIdFromSnowFlakeBaseOnMulti()).setTimestamp(new Date())
                .setLogLink(url).setContactInfo("alert-contact@mail.example").setResolutionSuggestion("联系开发人员解决")
                .setSystemName(GLOBAL_SYS_NAME).setSourceIp(sysProperties.getHost()).setMetadata("NULL");
        // The bands are tested from the bottom up, so with thresholds out of order the first
        // matching branch wins. Example with t1..t5 = 0, 100, 500, 1000, 5000: size 0 gives
        // VERY_SERIOUS for too few logs, 50 gives no warning, 300 NORMAL, 700 HEAVY, 2000 SERIOUS
        // and 6000 VERY_SERIOUS.
        if (size <= t1) {
            // 特重要程度 4级别
            warnings.setLevel(WARN_LEVEL.VERY_SERIOUS.getVal()).setCause(String.format(WARN_CAUSE.LESS_THAN_THRESHOLD.getCause(), level.getValue()));
        } else if (size < t2) {
            // Counts above t1 and below t2 are the normal band: nothing is saved or sent.
            return true;
        } else if (size < t3) {
            // 标准 1级别
            warnings.setLevel(WARN_LEVEL.NORMAL.getVal()).setCause(String.format(WARN_CAUSE.GRATER_THAN_THRESHOLD_OF_LEVEL1.getCause(), level.getValue()));
        } else if (size < t4) {
            // 重要 2级别
            warnings.setLevel(WARN_LEVEL.HEAVY.getVal()).setCause(String.format(WARN_CAUSE.GRATER_THAN_THRESHOLD_OF_LEVEL2.getCause(), level.getValue()));
        } else if (size < t5) {
            // 高级 3级别
            warnings.setLevel(WARN_LEVEL.SERIOUS.getVal()).setCause(String.format(WARN_CAUSE.GRATER_THAN_THRESHOLD_OF_LEVEL3.getCause(), level.getValue()));
        } else {
            // 4级别
            warnings.setLevel(WARN_LEVEL.VERY_SERIOUS.getVal()).setCause(String.format(WARN_CAUSE.GRATER_THAN_THRESHOLD_OF_LEVEL4.getCause(), level.getValue()));
        }
        // The warning is saved before the email is built, so it stays stored even if sending then
        // throws.
        warningsService.saveWarningInfo(warnings);
        String html = Template.generateEmailHtml(warnings);
        sendEmail(html);
        return false;
    }

    /**
     * 发送邮件给相关的接收者
     *
     * @param html 预警的html信息
     * @throws EmailException
     */
    private void sendEmail(String html) throws EmailException {
        // Recipients are the keys of the Redis hash; its values are not read here, and each key is
        // cast to String.
        final String[] to = redisTemplate.opsForHash().keys(EmailController.WARN_EMAIL_MAP)
                .stream().map(String.class::cast)
                .toArray(String[]::new);
        // Every recipient gets the same subject and the HTML from Template.generateEmailHtml.
        smsTool.sendEmail(html, WARNING_EMAIL, to);
    }

    /**
     * 往前推一个预警的时间距离  在该距离之内日志的预警量
     *
     * @throws IOException ignore
     */
    private long logPerTimeSize(LOG_LEVEL level) throws IOException {
        // The look-back window equals the loop's sleep interval, so each scan covers about one
        // pass, measured back from when the task actually runs.
        long interval = logWarnDaemonProperties.getInterval();
        TimeUnit timeUnit = logWarnDaemonProperties.getTimeUnit();
        // 获取当前服务器时间
        Date prevTimeDate = DateUtil.getPrevTimeDate(interval, timeUnit);
        Date nowDate = new Date();
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        // Both ends are inclusive, so a log stamped exactly at either bound is counted.
        builder.must(QueryBuilders.rangeQuery("timestamp").gte(prevTimeDate).lte(nowDate));
        // A null level leaves out the level filter and counts all levels.
        if (level != null) {
            builder.must(QueryBuilders.matchQuery("level", level.getValue()));
        }
        // size(0) returns no hits; the value_count aggregation counts the matched documents that
        // have a level value.
        source.query(builder).size(0).aggregation(AggregationBuilders.count("count_agg").field("level"));
        searchRequest.source(source);
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        ParsedValueCount parsedValueCount = response.getAggregations().get("count_agg");
        // This count is the size passed to judgeAndSave.
        return parsedValueCount.getValue();
    }

    /**
     * 辅助创建日志信息
     *
     * @param taskMsg 自定义的任务信息
     */
    private void createAndSaveLog(String taskMsg) {
        // 创建日志并插入到ES的索引库中
        Log log = new Log()
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                .setSource("后台任务:" + taskMsg)
                .setMessage("SUCCESS")
                .setLevel(LOG_LEVEL.INFO.getValue())
                .setTimestamp(new Date())
                .setUserId("后台自动化")
                .setIpAddress("0:0:0:0:0:0");
        // Persists the run record through LogsService; the local variable named log here hides the
        // class logger.
        logsService.saveLog2Db(log);
    }

    /**
     * 时间粒度过滤
     *
     * @return true开启时间计划预警功能 false:关闭时间计划预警功能
     */
    private boolean timeFilter() {
        try {
            // Either bound left unset makes getTime throw NullPointerException, which the catch
            // turns into true.
            long startWarnTime = logWarnDaemonProperties.getStartWarnTime().getTime();
            long closeWarnTime = logWarnDaemonProperties.getCloseWarnTime().getTime();
            long now = new Date().getTime();
            // Inclusive on both ends; with a start of 08:00 and a close of 20:00 on a given day, a
            // pass at 20:00 still runs, while 20:01 or any later day is skipped.
            return now >= startWarnTime && now <= closeWarnTime;
        } catch (NullPointerException e) {
            // 未配置预警时间时默认开启任务
            return true;
        }
    }

    /**
     * 辅助发送邮件并保存预警信息的到ES
     *
     * @param json      预警信息的JSON格式
     * @param warnLevel 预警信息的等级
     * @param warnCause 预警的原因类型
     * @param taskName  任务名称
     * @throws EmailException e
     */
    private void createAndSendAndSave(String json, WARN_LEVEL warnLevel, WARN_CAUSE warnCause, String taskName) throws EmailException {
        // Warning link built the same way as in judgeAndSave.
        String url = HttpUtils.formatUrl(sysProperties.getWebProtocol(), sysProperties.getWebHost(), sysProperties.getWebPort());
        Warnings warnings = new Warnings()
                // ID 雪花算法
                .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                // 时间戳
                .setTimestamp(new Date())
                // 预警相关的详细信息
                .setLogLink(url)
                // 预警联系人
                .setContactInfo("")
                // 解决的方法
                .setResolutionSuggestion("")
                // 系统名称(默认)
                .setSystemName(GLOBAL_SYS_NAME)
                // 来源IP
                .setSourceIp(sysProperties.getHost())
                // 元数据
                .setMetadata(json)
                // 预警等级
                .setLevel(warnLevel.getVal())
                // 预警原因
                .setCause(warnCause.getCause());
        // Order is save, then email, then run record; if the email throws, the warning stays saved
        // but no record is written.
        warningsService.saveWarningInfo(warnings);
        String html = Template.generateEmailHtml(warnings);
        sendEmail(html);
        // 日志记录预警任务
        createAndSaveLog(taskName);
    }

    /**
     * 辅助获取ERROR日志的聚合数据信息
     *
     * @param params   自定义参数
     * @param field    匹配参数的域
     * @param aggField 聚合的域
     * @return log-ES
     * @throws IOException ignore
     */
    private ParsedStringTerms getParsedStringTerms(List<String> params, String field, String aggField) throws IOException {
        // Builds an ERROR-only query whose hits are not read; only the terms aggregation is
        // returned.
        SearchRequest searchRequest = new SearchRequest("joe_lib_sys_running_log");
        SearchSourceBuilder source = SearchSourceBuilder.searchSource();
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // At least one should clause must match, so a log counts only when one of the params
        // matches it; an empty list matches nothing. No time range is applied, so every pass
        // aggregates over all matching ERROR logs in the index. The terms aggregation keeps
        // Elasticsearch's default bucket count (10), so only the most frequent values are reported.
        params.forEach(param -> boolQuery.should(QueryBuilders.matchQuery(field, param)));
        source.query(boolQuery.minimumShouldMatch(1).must(QueryBuilders.matchQuery("level", LOG_LEVEL.ERROR.getValue())));
        // The aggregation name must match the one read back from the response below.
        source.aggregation(AggregationBuilders.terms("common_agg").field(aggField));
        searchRequest.source(source);
        SearchResponse response = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // Callers read buckets from the returned object directly.
        return response.getAggregations().get("common_agg");
    }
}
