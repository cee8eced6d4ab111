/*
 * Turns exceptions thrown by web handlers into responses. An AccessDeniedException becomes a 200
 * with SecurityConfig.NO_SUCH_AUTH in the SecurityConfig.ERROR header and no body, and anything
 * else becomes a 500.
 */
package com.minezo.joelibutil.handler;

import com.minezo.joelibutil.config.SecurityConfig;
import com.minezo.joelibutil.pojo.AjaxResult;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * @Description 存放授权服的所有Handler，用于拦截异常
 */
@Slf4j
@RestControllerAdvice
public class AuthHandler {


    /**
     * 处理无权访问的异常，并返回错误
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<String> handleAccessDeniedException(AccessDeniedException accessDeniedException) {
        // 将错误码放到 headers 中
        return ResponseEntity.ok().header(SecurityConfig.ERROR, SecurityConfig.NO_SUCH_AUTH).build();
    }

    /**
     * Every other throwable is logged and becomes a 500 carrying an error result.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<Object> handleNormalException(Throwable throwable) {
        // Spring picks the closest matching handler, so AccessDeniedException goes to the method
        // above and never reaches here.
        log.error("请求处理失败", throwable);
        return ResponseEntity.internalServerError().body(AjaxResult.markError());
    }
}
