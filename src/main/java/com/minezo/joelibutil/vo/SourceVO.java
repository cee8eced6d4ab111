/*
 * Lombok-generated accessors expose a class, method name and argument list.
 */
package com.minezo.joelibutil.vo;

import java.util.List;

import lombok.Data;

/**
 * 填充所在源信息
 */
@Data
public class SourceVO {

    private String clazz;

    private String methodName;

    private List<String> methodArgs;
}
