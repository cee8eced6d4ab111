/*
 * Service contract for roles: add, list, conditional update, delete, a name check through valid,
 * lookup by ids, and a count of users holding a role.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.minezo.joelibutil.entity.SysRole;

import java.util.List;

/**
* @description 针对表【t_sys_role(角色表)】的数据库操作Service
*/
public interface SysRoleService extends IService<SysRole> {

    boolean addRole(SysRole role);

    List<SysRole> getRoles();

    boolean conditionUpdateRole(SysRole role);

    boolean delRole(String roleId);

    boolean valid(String roleName);

    List<SysRole> getByIds(List<String> roleIds);

    int getUserCount(String roleId);
}
