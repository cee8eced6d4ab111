/*
 * Builds PageUtil.PageParam objects for each PageHelper.startPage variant, and sets the mode
 * number that PageUtil.initPage switches on to pick the matching call. Each builder fills only the
 * fields its mode reads.
 */
package com.minezo.joelibutil.util.orign.page;

public class PageParamFactory {

    /**
     * 默认当前页
     */
    private final int DEFAULT_PAGE_NUM = 1;

    /**
     * 默认每页条数
     */
    private final int DEFAULT_PAGE_SIZE = 10;


    /**
     * 构造函数私有化
     */
    private PageParamFactory() {}

    /**
     * Returns a fresh factory on each call. The private constructor only forces callers to go
     * through this method.
     */
    public static PageParamFactory getInstance() {
        return new PageParamFactory();
    }

    /**
     * Defaults to page 1 with 10 rows per page, in mode 1.
     */
    public PageUtil.PageParam initialPageParam() {
        return new PageUtil.PageParam()
                .setPageNum(DEFAULT_PAGE_NUM)
                .setPageSize(DEFAULT_PAGE_SIZE)
                .setMode(1);
    }

    public PageUtil.PageParam initialPageParam(final int pageNum, final int pageSize) {
        return new PageUtil.PageParam()
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .setMode(1);
    }

    public PageUtil.PageParam initialPageParam(final int pageNum, final int pageSize, final String orderBy) {
        return new PageUtil.PageParam()
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .setOrderBy(orderBy)
                .setMode(2);
    }

    public PageUtil.PageParam initialPageParam(final int pageNum, final int pageSize, final boolean count) {
        return new PageUtil.PageParam()
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .setCount(count)
                .setMode(3);
    }

    /**
     * Mode 4 is the only mode that sets reasonable and pageSizeZero. Null Boolean arguments are
     * stored as given.
     */
    public PageUtil.PageParam initialPageParam(final int pageNum, final int pageSize, final boolean count, final Boolean reasonable, final Boolean pageSizeZero) {
        return new PageUtil.PageParam()
                .setPageNum(pageNum)
                .setPageSize(pageSize)
                .setCount(count)
                .setReasonable(reasonable)
                .setPageSizeZero(pageSizeZero)
                .setMode(4);
    }
}
