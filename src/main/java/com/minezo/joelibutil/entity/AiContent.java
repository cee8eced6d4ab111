/*
 * One row of t_ai_content: a single utterance by the user or by the AI, with the question and
 * answer of one exchange linked through a shared relationship id.
 */
package com.minezo.joelibutil.entity;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * AI交互内容表 t_ai_content
 */
@Data
@Accessors(chain = true)
public class AiContent {
    private String id;

    /**
     * 0 用户 1 AI, 见 AIRole
     */
    private Integer role;

    private String content;

    private String userId;

    /**
     * 一问一答共享的关系id
     */
    private String relationship;

    private Date createTime;
}
