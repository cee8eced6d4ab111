/*
 * Before each @Idempotence method runs, builds the key IDEMPOTENCE:class:method:value, where value
 * is the argument of the parameter named by the annotation. For DEFAULT or REDIS it calls setnx
 * with the annotation's expiry, and a false result throws MultiInvokeException, so the method
 * never runs. A blank value skips the check, and the other storage types only log a warning and
 * let the call through.
 */
package com.minezo.joelibutil.aop;

import com.minezo.joelibutil.anno.Idempotence;
import com.minezo.joelibutil.exception.MultiInvokeException;
import com.minezo.joelibutil.util.RedisTool;
import com.minezo.joelibutil.util.orign.ClazzUtil;
import com.minezo.joelibutil.util.orign.MapUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * <p>
 * 幂等性AOP
 * <p>
 */
@Aspect
@Order(0)
public class IdempotenceAOP {

    private static final Logger log = LoggerFactory.getLogger(IdempotenceAOP.class);

    private final RedisTool redisTool;

    /**
     * When no RedisTool is injected, an anonymous RedisTool subclass is used instead, so redisTool
     * is never null.
     */
    public IdempotenceAOP(RedisTool redisTool) {
        this.redisTool = redisTool != null ? redisTool : new RedisTool() {
        };
    }

    private static final String IDEMPOTENCE_PREFIX = "IDEMPOTENCE:";

    @Pointcut("@annotation(idempotence)")
    public void targetAnno(Idempotence idempotence) {
    }

    @Before(value = "targetAnno(idempotence)")
    public void before(JoinPoint joinPoint, Idempotence idempotence) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        String methodName = method.getName();
        Class<?> clazz = method.getDeclaringClass();
        String clazzName = clazz.getName();

        List<String> paramsName = ClazzUtil.getAllParamsName(method);

        Object[] args = joinPoint.getArgs();
        String value = idempotence.value();
        // Argument values come back as strings keyed by parameter name. A name that is missing
        // gives null, which isBlank treats as blank, so the check is skipped.
        Map<String, String> map = MapUtil.listToMap(paramsName, Arrays.asList(args));
        String userId = map.get(value);
        if (StringUtils.isBlank(userId)) {
            //实际项目中建议给一个异常, 防止恶意调用
            return;
        }

        StringBuilder sb = new StringBuilder();
        // For example, class com.example.OrderService, method pay and userId 42 give
        // IDEMPOTENCE:com.example.OrderService:pay:42. The key is per class, method and user, not
        // per full argument set.
        sb.append(IDEMPOTENCE_PREFIX).append(clazzName).append(":").append(methodName)
                .append(":").append(userId);
        String onlyId = sb.toString();
        // 尚未开发的存储方式只做提示, 不拦截调用
        Boolean isSuccess = true;
        String tip = "尚未开发, 敬请期待";
        switch (idempotence.operationType()) {
            case DEFAULT:
            case REDIS:
                isSuccess = redisOperation(idempotence, onlyId);
                break;
            case MYSQL:
                log.warn(tip);
                break;
            case ORACLE:
                log.warn(tip);
                break;
            case MONGODB:
                log.warn(tip);
                break;
            default:
                log.warn(tip);
        }

        // isSuccess starts as true, so only a false result from setnx blocks the call.
        if (!isSuccess) {
            log.error("该方法被" + userId + "违规调用了多次, 不予调用");
            throw new MultiInvokeException();
        }
    }

    private Boolean redisOperation(Idempotence idempotence, String onlyId) {
        // Stores an empty value, because only whether the key exists and when it expires matter.
        return redisTool.setnx(onlyId, "", idempotence.time(), idempotence.timeUnit());
    }
}
