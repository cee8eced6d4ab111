/*
 * MyBatis mapper for the SysRolePermission link entity. It binds and unbinds pairs, lists ids on
 * either side of a link, counts bindings and deletes by role, alongside BaseMapper's CRUD.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.SysRolePermission;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface SysRolePermissionMapper extends BaseMapper<SysRolePermission> {
    List<String> queryAuthByRoleId(@Param("roleId") String roleId);

    boolean bind(@Param("sysRolePermission") SysRolePermission sysRolePermission);

    List<String> getAllPermissionIdsByRoleId(@Param("roleId") String roleId);

    List<String> getAllRoleIdsByPermissionId(@Param("permissionId") String permissionId);

    boolean unbind(@Param("sysRolePermission") SysRolePermission sysRolePermission);

    int getBindingCount(@Param("permissionId") String permissionId);

    boolean delByRoleId(@Param("roleId") String roleId);

    int getBindingCountByRoleId(@Param("roleId") String roleId);
}
