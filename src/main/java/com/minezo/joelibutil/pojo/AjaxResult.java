/*
 * Uniform response envelope holding a numeric code, a message and optional data; the factories
 * preset code 200 with "success" or code 500 with "error".
 */
package com.minezo.joelibutil.pojo;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 统一的返回结果
 */
@Data
@Accessors(chain = true)
public class AjaxResult {
    public static final int SUCCESS = 200;

    public static final int ERROR = 500;

    private int code;

    private String message;

    private Object data;

    public static AjaxResult markSuccess() {
        return new AjaxResult().setCode(SUCCESS).setMessage("success");
    }

    public static AjaxResult markSuccess(Object data) {
        return markSuccess().setData(data);
    }

    public static AjaxResult markError() {
        return new AjaxResult().setCode(ERROR).setMessage("error");
    }

    public static AjaxResult markError(String msg) {
        // Keeps code 500 but replaces the default message with msg.
        return markError().setMessage(msg);
    }
}
