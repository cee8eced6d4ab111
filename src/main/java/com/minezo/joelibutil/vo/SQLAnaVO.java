/*
 * Holds a slow-SQL analysis report: one overall set of counts split by statement kind, plus lists
 * that split the same counts by date, user name, JDBC URL and duration stage. Each grouping type
 * pairs one key with its own SlowSQLInterView, so every grouping carries the same five counters.
 * Lombok @Data generates getters, setters, equals, hashCode and toString, and chain = true makes
 * each setter return this so a report can be filled in one chained expression.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;
import java.util.List;

@Data
@Accessors(chain = true)
public class SQLAnaVO {

    /**
     * The counters are boxed Long, so a count that was never set stays null rather than zero.
     */
    @Data
    @Accessors(chain = true)
    public static class SlowSQLInterView {
        /** 总慢sql数量 */
        private Long totalSlowSQLCount;
        /** select总慢sql数量 */
        private Long selectSlowSQLCount;
        /** insert总慢sql数量 */
        private Long insertSlowSQLCount;
        /** update总慢sql数量 */
        private Long updateSlowSQLCount;
        /** delete总慢sql数量 */
        private Long deleteSlowSQLCount;
    }

    @Data
    @Accessors(chain = true)
    public static class TimeAgg {
        /** 日期 */
        private Date curTime;
        /** 数据库总览 */
        private SlowSQLInterView slowSQLInterView;
    }

    @Data
    @Accessors(chain = true)
    public static class UserAgg {
        /** 用户名 */
        private String username;
        /** 数据库总览 */
        private SlowSQLInterView slowSQLInterView;
    }

    @Data
    @Accessors(chain = true)
    public static class URLAgg {
        /** 数据库 */
        private String jdbcUrl;
        /** 数据库总览 */
        private SlowSQLInterView slowSQLInterView;
    }

    /**
     * The stage is kept as a String label, not as a numeric duration.
     */
    @Data
    @Accessors(chain = true)
    public static class DurationAgg {
        /** 阶段 */
        private String duration;
        /** 数据库总览 */
        private SlowSQLInterView slowSQLInterView;
    }

    /** 总览 */
    private SlowSQLInterView slowSQLInterView;
    /** 日期分布 */
    private List<TimeAgg> timeAggs;
    /** 用户名分布 */
    private List<UserAgg> userAggs;
    /** 数据库分布 */
    private List<URLAgg> urlAggs;
    /** 耗时分布 */
    private List<DurationAgg> durationAggs;
}
