/*
 * Handles methods annotated with Page. Before the method runs, it reads the page number and page
 * size from the arguments whose names the annotation gives, defaults them to page 1 and 10 rows,
 * and passes them to PageTool. Around the call, it wraps the returned list in PageHelper's
 * PageInfo. The annotated method must therefore return a List.
 */
package com.minezo.joelibutil.aop;

import com.github.pagehelper.PageInfo;
import com.minezo.joelibutil.anno.Page;
import com.minezo.joelibutil.util.PageTool;
import com.minezo.joelibutil.util.orign.ClazzUtil;
import com.minezo.joelibutil.util.orign.MapUtil;
import com.minezo.joelibutil.util.orign.page.PageParamFactory;
import com.minezo.joelibutil.util.orign.page.PageUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * 处理 Page 注解
 */

@Aspect
@Order(0)
public class PageAOP {

    private static final Logger log = LoggerFactory.getLogger(PageAOP.class);

    /**
     * Binding the annotation to the parameter named page passes its attributes into both pieces of
     * advice.
     */
    @Pointcut("@annotation(page)") // 使用形参也可以,
    public void targetAnno(Page page) {
    }

    private final PageTool pageTool;

    public PageAOP(PageTool pageTool) {
        this.pageTool = pageTool;
    }

    @Before("targetAnno(page)")
    public void before(JoinPoint joinPoint, Page page) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();

        // 因为可能分页的一些属性的命名会不一样, 所以单靠形参无法获取到具体的前台传递的分页信息,
        // 故需要从注解中获取前台传递过来的变量名称
        List<String> paramsName = ClazzUtil.getAllParamsName(method);
        Object[] args = joinPoint.getArgs();
        // Pairs each parameter name with its argument, so the names configured in the annotation
        // can be looked up.
        Map<String, String> map = MapUtil.listToMap(paramsName, Arrays.asList(args));

        // 分页参数只有 pageNum 和 pageSize
        Integer pageNum = null; // 当前页
        // isNotEmpty is false for null and "", so a missing or blank value falls back to the
        // default; a non-numeric value such as "abc" makes Integer.valueOf throw before the method
        // runs.
        if (StringUtils.isNotEmpty(map.get(page.pageNum())))
            pageNum = Integer.valueOf(map.get(page.pageNum()));
        Integer pageSize = null; // 每页数据条数
        if (StringUtils.isNotEmpty(map.get(page.pageSize())))
            pageSize = Integer.valueOf(map.get(page.pageSize()));

        // 给默认值
        pageNum = pageNum == null ? 1 : pageNum;
        // For example, a call supplying only pageNum "3" gives page 3 with 10 rows.
        pageSize = pageSize == null ? 10 : pageSize;

        PageUtil.PageParam pageParam = PageParamFactory.getInstance()
                .initialPageParam(pageNum, pageSize);

        pageTool.initPage(pageParam);
    }

    @Around("targetAnno(page)")
    public Object around(ProceedingJoinPoint proceedingJoinPoint, Page page) throws Throwable {
        // The result must be a List, because it is cast before being wrapped with its paging
        // details.
        Object data = proceedingJoinPoint.proceed();
        // 包含详细分页信息的实体类
        return new PageInfo((List) data);
    }

}
