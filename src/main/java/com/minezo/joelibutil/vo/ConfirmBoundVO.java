/*
 * Mail recipient, subject and bound id for confirming an email binding.
 */
package com.minezo.joelibutil.vo;

import lombok.Data;

@Data
public class ConfirmBoundVO {
    /**
     * 绑定的邮箱
     */
    private String to;

    private String subject;

    /**
     * 绑定密码
     */
    private String boundId;
}
