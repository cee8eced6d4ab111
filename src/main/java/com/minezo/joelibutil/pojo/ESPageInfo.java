/*
 * One page of Elasticsearch results together with its paging counters and flags describing the
 * page's position.
 */
package com.minezo.joelibutil.pojo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * ES 聚合分页结果
 */
@Data
@Accessors(chain = true)
public class ESPageInfo {
    private List<?> data;

    private int pageNum;

    private int pageSize;

    private int pages;

    private long total;

    private boolean firstPage;

    private boolean lastPage;

    private boolean hasPrevPage;

    private boolean hasNextPage;
}
