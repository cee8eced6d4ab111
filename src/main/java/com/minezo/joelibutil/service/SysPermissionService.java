/*
 * Service contract for permission records, with PageHelper paging over all permissions or over
 * those not bound to a given role. It also offers add, delete by id, conditional update and lookup
 * by a list of ids.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.github.pagehelper.PageInfo;
import com.minezo.joelibutil.entity.SysPermission;

import java.util.List;

/**
* @description 针对表【t_sys_permission(权限表)】的数据库操作Service
*/
public interface SysPermissionService extends IService<SysPermission> {

    PageInfo<SysPermission> getOfPage(int pageNum, int pageSize);

    boolean addPermission(SysPermission permission);

    boolean delPermission(String permissionId);

    boolean conditionUpdatePermission(SysPermission permission);

    List<SysPermission> getByIds(List<String> permissionIds);

    PageInfo<SysPermission> getOfPageByNoBind(int pageNum, int pageSize,String roleId);
}
