/*
 * Declares a single initialisation step taking a PageUtil.PageParam and returning nothing.
 */
package com.minezo.joelibutil.util;

import com.minezo.joelibutil.util.orign.page.PageUtil;

public interface PageTool {

    void initPage(PageUtil.PageParam pageParam);
}
