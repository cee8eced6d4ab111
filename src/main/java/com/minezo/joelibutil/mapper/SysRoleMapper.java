/*
 * MyBatis mapper for SysRole that declares role lookup, insert, list, conditional update and
 * delete statements beside BaseMapper's CRUD.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.SysRole;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface SysRoleMapper extends BaseMapper<SysRole> {
    String queryRoleById(@Param("roleId") String roleId);

    boolean addRole(@Param("sysRole") SysRole sysRole);

    List<SysRole> getRoles();

    boolean conditionUpdateRole(@Param("sysRole") SysRole sysRole);

    boolean delRole(@Param("roleId") String roleId);

    SysRole getById(@Param("roleId") String roleId);

    /**
     * The whole id list is passed as one collection under the name roleIds, and the mapped
     * statement reads it by that name.
     */
    List<SysRole> getByIds(@Param("roleIds") List<String> roleIds);
}
