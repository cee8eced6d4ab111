/*
 * Join row of t_sys_role_permission linking one role id to one permission id.
 */
package com.minezo.joelibutil.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 角色权限中间表 t_sys_role_permission
 */
@Data
@Accessors(chain = true)
public class SysRolePermission {
    private String id;

    private String roleId;

    private String permissionId;
}
