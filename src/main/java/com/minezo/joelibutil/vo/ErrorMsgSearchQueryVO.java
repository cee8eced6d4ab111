/*
 * Log search criteria with chainable setters: query text, a from offset and page size, a sort
 * field and its direction flag.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 日志搜索条件
 */
@Data
@Accessors(chain = true)
public class ErrorMsgSearchQueryVO {
    private String queryString;

    private Integer from;

    private Integer size;

    private String sortField;

    /**
     * 1 升序, 其他 降序
     */
    private Integer asc;
}
