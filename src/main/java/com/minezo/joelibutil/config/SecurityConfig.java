/*
 * Configures request security with CSRF off, no HTTP session, and jwtAuthenticationTokenFilter
 * placed before UsernamePasswordAuthenticationFilter, so each request is authenticated by that
 * filter rather than by a server session. Paths fall into three groups: anonymous only, open to
 * all, and authenticated for everything else. @PreAuthorize checks on controller methods are
 * enabled by the class annotation, and failures are reported through the error header.
 */
package com.minezo.joelibutil.config;

import com.minezo.joelibutil.filter.JWTAuthenticationTokenFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * @description : 系统鉴权配置类
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    private final JWTAuthenticationTokenFilter jwtAuthenticationTokenFilter;

    public SecurityConfig(JWTAuthenticationTokenFilter jwtAuthenticationTokenFilter) {
        this.jwtAuthenticationTokenFilter = jwtAuthenticationTokenFilter;
    }

    /**
     * 错误flag 需要登录
     */
    public static final String NEED_LOG_IN = "1002";

    /**
     * 错误flag 权限不足
     */
    public static final String NO_SUCH_AUTH = "1003";

    /**
     * 错误header
     */
    public static final String ERROR = "error";

    /**
     * Exposed as a bean so other components can hash and check passwords; BCrypt salts each encode
     * call, so the same password gives different hashes and must be compared with matches, not
     * string equality.
     */
    @Bean
    public BCryptPasswordEncoder bCryptPasswordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.csrf()
            .disable()
            // 关闭session, 使用jwt
            .sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .authorizeRequests()
            // 对于登录, 注册等 只允许匿名发起请求
            .antMatchers(
                    "/email/want/invited",
                    "/user/login", "/user/register",
                    "/user/get/checkPeople", "/user/invited/**",
                    "/user/update/user")
            .anonymous()
            // 所有人都可以访问
            .antMatchers("/alibaba/**", "/socket/**")
            .permitAll()
            .anyRequest()
            .authenticated();
        // 使用filter来判断请求是否具有jwt
        http.addFilterBefore(jwtAuthenticationTokenFilter, UsernamePasswordAuthenticationFilter.class);
        // 处理鉴权异常, 前后端分离, 不需要login
        http.exceptionHandling().authenticationEntryPoint((request, response, authenticationException) -> {
            // 返回错误的状态码
            response.addHeader(ERROR, NEED_LOG_IN);
        }).accessDeniedHandler((request, response, accessDeniedException) -> {
            // 权限不足的异常
            response.addHeader(ERROR, NO_SUCH_AUTH);
        });
        // 开启跨域访问
        http.cors();
    }

    /**
     * Overridden only to publish the adapter's AuthenticationManager as a bean, so it can be
     * injected elsewhere instead of staying internal to this configuration.
     */
    @Override
    @Bean
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }
}
