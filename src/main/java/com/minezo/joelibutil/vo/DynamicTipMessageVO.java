/*
 * Tip text and its score, both as strings, with chainable setters.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DynamicTipMessageVO {
    private String tip;

    private String score;
}
