/*
 * Service contract for the role-permission join table: binding and unbinding a pair, listing
 * permission ids for a role or role ids for a permission, and counting one permission's bindings.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.SysRolePermission;

import java.util.List;

/**
* @description 针对表【t_sys_role_permission(角色权限中间表)】的数据库操作Service
*/
public interface SysRolePermissionService extends IService<SysRolePermission> {

    boolean bind(SysRolePermission sysRolePermission);

    List<String> getAllPermissionIdsByRoleId(String roleId);

    List<String> getAllRoleIdsByPermissionId(String permissionId);

    boolean unbind(SysRolePermission sysRolePermission);

    int getBindingCount(String permissionId);
}
