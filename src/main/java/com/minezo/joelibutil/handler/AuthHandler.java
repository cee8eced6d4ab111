package com.minezo.joelibutil.handler;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * @Description 存放授权服的所有Handler，用于拦截异常
 */
@RestControllerAdvice
public class AuthHandler {


    /**
     * 处理无权访问的异常，并返回错误
     */
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<String> handleAccessDeniedException(AccessDeniedException accessDeniedException) {
        // 将错误码放到 headers 中
        return ResponseEntity.ok().header("error", "1003").build();
    }

    /**
     * Every other throwable becomes an empty 200 with no error header, so callers cannot tell it
     * from success by status.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<Object> handleNormalException(Throwable throwable) {
        return ResponseEntity.ok().build();
    }
}
