package com.minezo.joelibutil.util.orign.page;

import com.github.pagehelper.PageHelper;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分页工具类
 */
public class PageUtil {


    private final static Logger log = LoggerFactory.getLogger(PageUtil.class);

    /**
     * 封装分页参数, 代表调用PageHelper.startPage方法的四种选择
     * <p>
     *     mode 0:默认无模式, 不提供开箱即用的分页参数  <br/>
     *     mode 1:int pageNum, int pageSize            <br/>
     *     mode 2:int pageNum, int pageSize, String orderBy <br/>
     *     mode 3:int pageNum, int pageSize, boolean count <br/>
     *     mode 4:int pageNum, int pageSize, boolean count, Boolean reasonable, Boolean pageSizeZero
     * </p>
     */
    @Data
    @Accessors(chain = true)
    public static class PageParam {

        /**
         * 当前页
         */
        private int pageNum;

        /**
         * 当前页显示条数
         */
        private int pageSize;

        /**
         * 是否记录总物理记录数
         */
        private Boolean count;

        /**
         * 分页排序
         */
        private String orderBy;

        /**
         * 是否开启合理化, 默认关闭 false 不开启, pageNum 小于 1 会查询第一页, pageNum > pages 会查询最后一页
         */
        private Boolean reasonable;

        /**
         * 设置为true是查询全部数据, 即设置pageSize
         */
        private Boolean pageSizeZero;

        /**
         * startPage方法的四种模式
         * <p>   mode 0:默认无模式, 不提供开箱即用的参数 <br/>
         *     mode 1:int pageNum, int pageSize            <br/>
         *     mode 2:int pageNum, int pageSize, String orderBy <br/>
         *     mode 3:int pageNum, int pageSize, boolean count <br/>
         *     mode 4:int pageNum, int pageSize, boolean count, Boolean reasonable, Boolean pageSizeZero
         * </p>
         */
        private int mode = 0;
    }

    /**
     * PageHelper分页工具类, 初始化分页参数
     * @param pageParam 封装分页参数
     */
    public static void initPage(final PageParam pageParam) {
        // The mode chooses the startPage overload. Fields not used by that mode are ignored, e.g.
        // orderBy is dropped in mode 1.
        switch (pageParam.getMode()) {
            case 1:
                // PageHelper applies this to the next query run on the same thread, so initPage
                // must be called right before that query.
                PageHelper.startPage(pageParam.getPageNum(), pageParam.getPageSize());
                break;
            case 2:
                PageHelper.startPage(pageParam.getPageNum(), pageParam.getPageSize(), pageParam.getOrderBy());
                break;
            case 3:
                // count is unboxed here, so it must be non-null in mode 3. The factory always sets
                // it from a primitive.
                PageHelper.startPage(pageParam.getPageNum(), pageParam.getPageSize(), pageParam.getCount());
                break;
            case 4:
                PageHelper.startPage(pageParam.getPageNum(), pageParam.getPageSize(), pageParam.getCount(),
                        pageParam.getReasonable(), pageParam.getPageSizeZero());
                break;
            // Mode 0, the default for a PageParam built without the factory, lands here. Nothing
            // is started, and the next query runs unpaged.
            default:
                log.error("参数不正确, 无法分页, 参考原因: 没有使用工厂类初始化参数");
                break;
        }
    }
}
