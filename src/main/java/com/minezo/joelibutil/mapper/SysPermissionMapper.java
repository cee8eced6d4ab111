/*
 * MyBatis mapper for SysPermission that adds listing, insert, delete, conditional update and
 * id-list lookup statements beside BaseMapper's CRUD.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.SysPermission;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface SysPermissionMapper extends BaseMapper<SysPermission> {
    List<SysPermission> getAll();

    /**
     * When the mapped statement is an insert, update or delete, MyBatis turns its row count into
     * this boolean, which is true when the count is above zero.
     */
    boolean addPermission(@Param("sysPermission") SysPermission sysPermission);

    boolean delPermission(@Param("permissionId") String permissionId);

    boolean conditionUpdatePermission(@Param("sysPermission") SysPermission sysPermission);

    List<SysPermission> getByIds(@Param("permissionIds") List<String> permissionIds);

    List<SysPermission> getOfPageByNoBind(@Param("roleId") String roleId);
}
