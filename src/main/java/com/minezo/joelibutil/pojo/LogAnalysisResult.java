/*
 * Holds the outcome of a log analysis as plain data: an overall tally of entries by level, plus
 * lists of per-level counts grouped by beginTime, source, IP and user. Lombok generates getters,
 * setters, equals, hashCode and toString for the outer class and each nested class.
 */
package com.minezo.joelibutil.pojo;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;
import java.util.List;

/**
 * With chain = true each setter returns this, so a result can be built in one expression, e.g. new
 * TimeAgg().setSumOfLog(3).setInfoOfLog(2).
 */
@Data
@Accessors(chain = true)
public class LogAnalysisResult {

    /**
     * Nothing here ties sumOfLog to the per-level counts, so the class does not check that they
     * add up.
     */
    @Data
    @Accessors(chain = true)
    public static class TimeAgg {
        private Date beginTime;
        private int durable;
        /**
         * Primitive long counts default to 0, so a count that was never set reads as zero, not
         * null.
         */
        private long sumOfLog;
        private long infoOfLog;
        private long warnOfLog;
        private long errorOfLog;
        private long debugOfLog;
        private long traceOfLog;
    }

    @Data
    @Accessors(chain = true)
    public static class LogLevel {
        private long infoNum;
        private long warnNum;
        private long errorNum;
        private long debugNum;
        private long traceNum;
    }

    @Data
    @Accessors(chain = true)
    public static class SourceAgg {
        private String source;
        private long sumOfLog;
        private long infoOfLog;
        private long warnOfLog;
        private long errorOfLog;
        private long debugOfLog;
        private long traceOfLog;
    }

    @Data
    @Accessors(chain = true)
    public static class IPAgg {
        private String ip;
        private long sumOfLog;
        private long infoOfLog;
        private long warnOfLog;
        private long errorOfLog;
        private long debugOfLog;
        private long traceOfLog;
    }

    @Data
    @Accessors(chain = true)
    public static class UserAgg {
        private String userId;
        private long sumOfLog;
        private long infoOfLog;
        private long warnOfLog;
        private long errorOfLog;
        private long debugOfLog;
        private long traceOfLog;
    }

    /**
     * List fields stay null until set, so a reader cannot assume an empty list.
     */
    private List<TimeAgg> timeAggs;
    private LogLevel logLevel;
    private List<SourceAgg> sourceAggs;
    private List<IPAgg> ipAggs;
    private List<UserAgg> userAggs;
}
