/*
 * A permission row. NotBlank makes validation reject a null or whitespace-only name, permission
 * string or description; the permission string is the HTTP method followed by the handler name.
 */
package com.minezo.joelibutil.entity;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 权限表 t_sys_permission
 */
@Data
@Accessors(chain = true)
public class SysPermission {
    private String id;

    /**
     * 权限名称
     */
    @NotBlank
    private String permissionName;

    /**
     * 权限字符, 请求方法 + 处理方法名, 例如 GETgetAllRoles
     */
    @NotBlank
    private String permission;

    /**
     * 权限描述
     */
    @NotBlank
    private String description;
}
