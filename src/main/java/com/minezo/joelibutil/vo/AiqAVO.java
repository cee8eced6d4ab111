/*
 * Request body for a context question: the newest question plus earlier contents and answers,
 * paired by index.
 */
package com.minezo.joelibutil.vo;

import java.util.List;

import lombok.Data;

/**
 * 基于上下文提问, contents 与 answers 按顺序一问一答
 */
@Data
public class AiqAVO {
    private String userId;

    private String newestContent;

    private List<String> contents;

    private List<String> answers;
}
