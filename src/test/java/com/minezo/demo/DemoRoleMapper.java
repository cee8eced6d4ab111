/*
 * MyBatis mapper the demo app scans; all reads every role, ordered by id.
 */
package com.minezo.demo;

import com.minezo.joelibutil.entity.SysRole;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface DemoRoleMapper {
    @Select("SELECT * FROM t_sys_role ORDER BY id")
    List<SysRole> all();
}
