package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.entity.SysRolePermission;
import com.minezo.joelibutil.mapper.SysRolePermissionMapper;
import com.minezo.joelibutil.service.SysRolePermissionService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * @className ：com.minezo.joelibutil.service.impl.SysRolePermissionServiceImpl
 * @description ：SysRolePermission Service Implement
 */
@Service
public class SysRolePermissionServiceImpl extends ServiceImpl<SysRolePermissionMapper, SysRolePermission> implements SysRolePermissionService {

    private final SysRolePermissionMapper sysRolePermissionMapper;

    public SysRolePermissionServiceImpl(SysRolePermissionMapper sysRolePermissionMapper) {
        this.sysRolePermissionMapper = sysRolePermissionMapper;
    }

    /**
     * bind relations between roles and permissions
     *
     * @param sysRolePermission sysRolePermission entity
     * @return bind result
     */
    @Override
    public boolean bind(SysRolePermission sysRolePermission) {
        return this.sysRolePermissionMapper.bind(sysRolePermission);
    }

    /**
     * Get all permission ids by role id
     *
     * @param roleId role id
     * @return all permission ids
     */
    @Override
    public List<String> getAllPermissionIdsByRoleId(String roleId) {
        // Reads the relation from role to permission ids; getAllRoleIdsByPermissionId below reads
        // the same relation the other way.
        return this.sysRolePermissionMapper.getAllPermissionIdsByRoleId(roleId);
    }

    /**
     * Get all role ids by permission id
     *
     * @param permissionId permission id
     * @return all role ids
     */
    @Override
    public List<String> getAllRoleIdsByPermissionId(String permissionId) {
        return this.sysRolePermissionMapper.getAllRoleIdsByPermissionId(permissionId);
    }

    /**
     * Unbind relations between role and permission
     *
     * @param sysRolePermission sysRolePermission
     * @return result
     */
    @Override
    public boolean unbind(SysRolePermission sysRolePermission) {
        return this.sysRolePermissionMapper.unbind(sysRolePermission);
    }

    /**
     * Get binding count of permission
     *
     * @param permissionId permission id
     * @return binding count
     */
    @Override
    public int getBindingCount(String permissionId) {
        // Number of roles bound to the permission. A nonzero result means the permission is still
        // in use.
        return this.sysRolePermissionMapper.getBindingCount(permissionId);
    }
}
