package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.github.pagehelper.PageInfo;
import com.github.pagehelper.page.PageMethod;
import com.minezo.joelibutil.entity.SysPermission;
import com.minezo.joelibutil.mapper.SysPermissionMapper;
import com.minezo.joelibutil.service.SysPermissionService;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * @className ：com.minezo.joelibutil.service.impl.SysPermissionServiceImpl
 * @description ：permission service impl
 */
@Service
public class SysPermissionServiceImpl extends ServiceImpl<SysPermissionMapper, SysPermission> implements SysPermissionService {

    private final SysPermissionMapper sysPermissionMapper;

    public SysPermissionServiceImpl(SysPermissionMapper sysPermissionMapper) {
        this.sysPermissionMapper = sysPermissionMapper;
    }

    /**
     * Get by page
     *
     * @param pageNum  Page no
     * @param pageSize Page size
     * @return All permission
     */
    @Override
    public PageInfo<SysPermission> getOfPage(int pageNum, int pageSize) {
        // startPage applies only to the next query on this thread, so it must stay directly before
        // getAll. PageInfo then wraps that paged result together with its totals.
        PageMethod.startPage(pageNum, pageSize);
        return new PageInfo<>(this.sysPermissionMapper.getAll());
    }

    /**
     * Adding permission
     *
     * @param sysPermission permission entity
     * @return result
     */
    @Override
    public boolean addPermission(SysPermission sysPermission) {
        // The id is always generated here, replacing any id the caller set.
        sysPermission.setId(IDUtils.getIdFromSnowFlakeBaseOnMulti());
        return this.sysPermissionMapper.addPermission(sysPermission);
    }

    /**
     * Delete permission
     *
     * @param permissionId permission id
     * @return result
     */
    @Override
    public boolean delPermission(String permissionId) {
        return this.sysPermissionMapper.delPermission(permissionId);
    }

    /**
     * Update permission by condition
     *
     * @param sysPermission permission entity
     * @return result
     */
    @Override
    public boolean conditionUpdatePermission(SysPermission sysPermission) {
        return this.sysPermissionMapper.conditionUpdatePermission(sysPermission);
    }

    /**
     * Get permissions by permission ids
     *
     * @param permissionIds permission ids
     * @return permissions
     */
    @Override
    public List<SysPermission> getByIds(List<String> permissionIds) {
        return this.sysPermissionMapper.getByIds(permissionIds);
    }

    /**
     * Get permissions not bound to the role by page
     *
     * @param pageNum  Page no
     * @param pageSize Page size
     * @param roleId   role id
     * @return Unbound permissions
     */
    @Override
    public PageInfo<SysPermission> getOfPageByNoBind(int pageNum, int pageSize, String roleId) {
        // Same rule as getOfPage: startPage must sit directly before the mapper call it pages.
        PageMethod.startPage(pageNum, pageSize);
        return new PageInfo<>(this.sysPermissionMapper.getOfPageByNoBind(roleId));
    }
}
