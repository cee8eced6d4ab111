/*
 * For methods annotated @IP, finds the HttpServletRequest argument by parameter name and works out
 * the client IP from proxy headers or, failing those, the remote address. It stores the IP in
 * THREAD_LOCAL_IP before the method runs, and the after advice clears it once the call ends. The
 * field is public and static, so code running inside the annotated method on the same thread can
 * read it.
 */
package com.minezo.joelibutil.aop;

import com.minezo.joelibutil.anno.IP;
import com.minezo.joelibutil.util.orign.ClazzUtil;
import com.minezo.joelibutil.util.orign.MapUtil;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

// Outside LogAop, so the IP is set before and removed after the call is logged; both come after
// ExposeInvocationInterceptor (HIGHEST_PRECEDENCE + 1), which the bound annotation needs.
@Order(Ordered.HIGHEST_PRECEDENCE + 2)
@Aspect
public class IPAop {
    private static final Logger log = LoggerFactory.getLogger(IPAop.class);
    /**
     * Stays unset for the call when no matching request argument is found, because before returns
     * without setting it.
     */
    public static final ThreadLocal<String> THREAD_LOCAL_IP = new ThreadLocal<>();

    @Pointcut("@annotation(ip)")
    public void targetAnno(IP ip) {
    }

    @Before(value = "targetAnno(ip)")
    public void before(JoinPoint joinPoint, IP ip) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        List<String> paramsName = ClazzUtil.getAllParamsName(method);
        Object[] args = joinPoint.getArgs();
        // Pairs parameter names with args by position, so ip.value() must equal the request
        // parameter's name as returned by ClazzUtil.getAllParamsName.
        Map<String, Object> map = MapUtil.listToMapObj(paramsName, Arrays.asList(args));
        HttpServletRequest request = null;
        // If the name is missing or its value is not a request, nothing is stored and the method
        // still runs.
        if (map.containsKey(ip.value()) && map.get(ip.value()) instanceof HttpServletRequest) {
            request = (HttpServletRequest) map.get(ip.value());
        } else {
            return;
        }
        String ipAddr = getIpAddr(request);
        THREAD_LOCAL_IP.set(ipAddr);
    }

    /**
     * The IP belongs to this call only; a pooled thread must not carry it into its next request.
     */
    @After(value = "targetAnno(ip)")
    public void after(IP ip) {
        THREAD_LOCAL_IP.remove();
    }

    /**
     * Each fallback runs only when the value so far is empty or equals "unknown" in any letter
     * case. The remote address is used only after all four headers fail this check.
     */
    private String getIpAddr(HttpServletRequest request) {
        String ipAddr = null;
        //首先获取Header中的X-Forwarded-For
        ipAddr = request.getHeader("X-Forwarded-For");
        final String unknown = "unknown";
        //若无法从X-Forwarded-For中得到IP地址则检查Header中的X-Real-IP
        if (StringUtils.isEmpty(ipAddr) || unknown.equalsIgnoreCase(ipAddr)) {
            ipAddr = request.getHeader("X-Real-IP");
        }
        //获取代理服务器的IP地址
        if (StringUtils.isEmpty(ipAddr) || unknown.equalsIgnoreCase(ipAddr)) {
            ipAddr = request.getHeader("Proxy-Client-IP");
        }
        //处理基于 WebLogic 部署的项目的情况
        if (StringUtils.isEmpty(ipAddr) || unknown.equalsIgnoreCase(ipAddr)) {
            ipAddr = request.getHeader("WL-Proxy-Client-IP");
        }
        //如果还是无法获取到IP则取请求的远程地址, 若为本地回环地址则取本机的IP
        if (StringUtils.isEmpty(ipAddr) || unknown.equalsIgnoreCase(ipAddr)) {
            ipAddr = request.getRemoteAddr();
            // Only these two exact loopback strings trigger the local host lookup. If getLocalHost
            // fails, the loopback address is returned as is.
            if (ipAddr.equals("127.0.0.1") || ipAddr.equals("0:0:0:0:0:0:0:1")) {
                //根据网卡取本机配置的IP
                InetAddress inet = null;
                try {
                    inet = InetAddress.getLocalHost();
                } catch (UnknownHostException e) {
                    log.error("无法获取本机IP, 原因是:" + e);
                }
                if (inet != null) {
                    ipAddr = inet.getHostAddress();
                }
            }
        }
        //对于经过多级代理可能导致多个IP, 取第一个
        if (StringUtils.isNotEmpty(ipAddr) && ipAddr.contains(",")) {
            ipAddr = ipAddr.substring(0, ipAddr.indexOf(","));
        }
        return ipAddr;
    }
}
