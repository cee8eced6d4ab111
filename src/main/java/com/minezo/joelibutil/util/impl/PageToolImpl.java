/*
 * Spring bean named pageTool with a single void method that passes a PageParam to
 * PageUtil.initPage, where any setup takes place.
 */
package com.minezo.joelibutil.util.impl;

import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.util.PageTool;
import com.minezo.joelibutil.util.orign.page.PageUtil;

import org.springframework.stereotype.Component;

@Component("pageTool")
public class PageToolImpl implements PageTool {
    @Logging
    public void initPage(PageUtil.PageParam pageParam) {
        PageUtil.initPage(pageParam);
    }
}
