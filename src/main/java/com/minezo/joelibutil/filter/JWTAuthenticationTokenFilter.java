/*
 * Authenticates each request from the token header. It parses the JWT, takes its subject as the
 * user id and looks up LOGIN data for that user in redis; when found, it stores a LoginUser
 * authentication in the security context. A missing header, an unparsable or expired token, or
 * absent cache data simply lets the request continue unauthenticated. The chain is always
 * continued exactly once, so rejecting unauthenticated calls is left to later security checks.
 * Because a valid JWT alone is not enough, deleting the redis entry logs a user out even if the
 * token has not expired.
 */
package com.minezo.joelibutil.filter;

import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.entity.LoginUser;
import com.minezo.joelibutil.service.impl.SysUserServiceImpl;
import com.minezo.joelibutil.util.orign.JWTUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 从请求头 token 中取出 JWT, 其 subject 为用户id, 以 redis 中 LOGIN:用户id 的登录信息认证本次请求。
 * 没有 token 或没有登录信息时, 请求以未认证的身份继续
 */
@Component
public class JWTAuthenticationTokenFilter extends OncePerRequestFilter {
    /**
     * Name of the request header that carries the JWT.
     */
    public static final String TOKEN_HEADER = "token";

    private final RedisTemplate<Object, Object> redisTemplate;

    public JWTAuthenticationTokenFilter(RedisTemplate<Object, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String token = request.getHeader(TOKEN_HEADER);
        // isEmpty treats both a missing header and an empty value as no token.
        if (StringUtils.isEmpty(token)) {
            filterChain.doFilter(request, response);
            return;
        }
        String userId;
        try {
            // Any exception from parsing, including an expired signature, is caught below and
            // treated as not logged in.
            userId = JWTUtil.parseJWT(token).getSubject();
        } catch (Exception e) {
            // 非法或过期的 token 视为未登录
            filterChain.doFilter(request, response);
            return;
        }
        // The key is the login prefix from SysUserServiceImpl followed by the user id, so it must
        // match how that class stores login data.
        Object cache = redisTemplate.opsForValue().get(SysUserServiceImpl.USER_LOG_IN + userId);
        // Only a cached value that comes back as a fastjson JSONObject is used; null for a missing
        // key, or any other type, leaves the request unauthenticated.
        if (cache instanceof JSONObject) {
            LoginUser loginUser = ((JSONObject) cache).to(LoginUser.class);
            UsernamePasswordAuthenticationToken authenticationToken =
                    new UsernamePasswordAuthenticationToken(loginUser, null, loginUser.getAuthorities());
            SecurityContextHolder.getContext().setAuthentication(authenticationToken);
        }
        // Runs for authenticated and unauthenticated requests alike.
        filterChain.doFilter(request, response);
    }
}
