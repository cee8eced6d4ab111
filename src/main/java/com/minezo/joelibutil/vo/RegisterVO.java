/*
 * Registration form whose constraints run only when the Create validation group is requested; then
 * every field but avatar must be non-blank, and email well-formed.
 */
package com.minezo.joelibutil.vo;

import com.minezo.joelibutil.valid.Create;

import javax.validation.constraints.Email;
import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 注册信息
 */
@Data
public class RegisterVO {
    @NotBlank(groups = Create.class)
    private String username;

    @NotBlank(groups = Create.class)
    private String nickname;

    @NotBlank(groups = Create.class)
    private String password;

    @NotBlank(groups = Create.class)
    @Email(groups = Create.class)
    private String email;

    @NotBlank(groups = Create.class)
    private String phone;

    /**
     * Avatar has no constraint, so it may be null or blank even under Create.
     */
    private String avatar;

    @NotBlank(groups = Create.class)
    private String invitedCode;
}
