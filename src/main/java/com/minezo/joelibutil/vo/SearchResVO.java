/*
 * Carries a log search result: the matching Log entries plus summary fields about the latest and
 * most frequent source. Lombok generates the accessors, and its setters can be chained.
 */
package com.minezo.joelibutil.vo;

import com.minezo.joelibutil.entity.Log;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;
import java.util.List;

@Data
@Accessors(chain = true)
public class SearchResVO {
    /** 具体日志 */
    private List<Log> logs;
    /** 最后发生时间 */
    private Date lastOccur;
    /** 最后发生源 */
    private String lastSource;
    /** 最常发生源 */
    private String occurMaxSource;
    /** 按用户追踪 */
    private String findByUserId;
    /** 入参打印 */
    private String param;
}
