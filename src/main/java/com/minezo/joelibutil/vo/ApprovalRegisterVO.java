/*
 * Invitation-code request; bean validation requires a non-blank, well-formed email, a non-blank
 * cause and the approver's id.
 */
package com.minezo.joelibutil.vo;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 申请邀请码
 */
@Data
public class ApprovalRegisterVO {
    @NotBlank
    @Email
    private String email;

    @NotBlank
    private String cause;

    /**
     * 审核人id
     */
    @NotBlank
    private String approvalId;
}
