/*
 * A role row. roleName and description are NotBlank only in the RoleInsert validation group, so
 * they are checked only when validation runs with that group. The role string has no constraint at
 * all, and the audit fields are plain values.
 */
package com.minezo.joelibutil.entity;

import com.minezo.joelibutil.valid.RoleInsert;

import java.util.Date;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 角色表 t_sys_role
 */
@Data
@Accessors(chain = true)
public class SysRole {
    private String id;

    /**
     * 角色名称
     */
    @NotBlank(groups = RoleInsert.class)
    private String roleName;

    /**
     * 角色权限字符, 例如 **
     */
    private String role;

    /**
     * 角色描述
     */
    @NotBlank(groups = RoleInsert.class)
    private String description;

    private String createBy;

    private Date createTime;

    private String updateBy;

    private Date updateTime;
}
