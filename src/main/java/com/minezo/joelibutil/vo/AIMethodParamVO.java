/*
 * Carries a stack trace and a method's source as text; Lombok's @Data generates the accessors and
 * equality methods.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;

@Data
public class AIMethodParamVO {
    private String stackTrace;
    private String methodSource;
}
