/*
 * Reply to a question, with chainable setters: answer text, question and answer ids, and their
 * relationship key.
 */
package com.minezo.joelibutil.vo;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AskRespVO {
    private String result;

    /**
     * 问题id, 回答id
     */
    private List<String> ids;

    private String relationship;
}
