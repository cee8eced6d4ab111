package com.minezo.joelibutil.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.minezo.joelibutil.entity.LoginUser;
import com.minezo.joelibutil.entity.SysRole;
import com.minezo.joelibutil.exception.RoleException;
import com.minezo.joelibutil.mapper.SysRoleMapper;
import com.minezo.joelibutil.mapper.SysRolePermissionMapper;
import com.minezo.joelibutil.mapper.SysUserMapper;
import com.minezo.joelibutil.service.SysRoleService;
import com.minezo.joelibutil.util.orign.IDUtils;

import java.util.Date;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @className ：com.minezo.joelibutil.service.impl.SysRoleServiceImpl
 */
@Service
public class SysRoleServiceImpl extends ServiceImpl<SysRoleMapper, SysRole> implements SysRoleService {

    private final SysRoleMapper sysRoleMapper;

    private final SysUserMapper sysUserMapper;

    private final SysRolePermissionMapper sysRolePermissionMapper;

    public SysRoleServiceImpl(SysRoleMapper sysRoleMapper, SysUserMapper sysUserMapper, SysRolePermissionMapper sysRolePermissionMapper) {
        this.sysRoleMapper = sysRoleMapper;
        this.sysUserMapper = sysUserMapper;
        this.sysRolePermissionMapper = sysRolePermissionMapper;
    }

    /**
     * Add role to db
     *
     * @param sysRole role entity
     * @return result
     */
    @Override
    public boolean addRole(SysRole sysRole) {
        // The creator comes from the Spring Security context, and the principal must be a
        // LoginUser. With no authentication or a null user id, RoleException is thrown before
        // anything is written.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String createId = null;
        if (authentication != null) {
            LoginUser user = (LoginUser) authentication.getPrincipal();
            createId = user.getSysUser().getId();
        }
        if (createId == null) {
            throw new RoleException();
        }
        // The id, creator and creation time are always set here, replacing caller values.
        sysRole.setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                .setCreateBy(createId)
                .setCreateTime(new Date());
        return this.sysRoleMapper.addRole(sysRole);
    }

    /**
     * Get roles
     *
     * @return All roles
     */
    @Override
    public List<SysRole> getRoles() {
        return this.sysRoleMapper.getRoles();
    }

    /**
     * Update role by condition
     *
     * @param sysRole role entity
     * @return result
     */
    @Override
    public boolean conditionUpdateRole(SysRole sysRole) {
        // Same rule as addRole: no authenticated user id means RoleException. updateBy and
        // updateTime are stamped on the entity before the conditional update.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String updateId = null;
        if (authentication != null) {
            LoginUser user = (LoginUser) authentication.getPrincipal();
            updateId = user.getSysUser().getId();
        }
        if (updateId == null) {
            throw new RoleException();
        }
        return this.sysRoleMapper.conditionUpdateRole(sysRole.setUpdateBy(updateId).setUpdateTime(new Date()));
    }

    /**
     * delete role
     *
     * @param roleId role id
     * @return result
     */
    @Override
    @Transactional
    public boolean delRole(String roleId) {
        // The count is taken first so the binding delete runs only when bindings exist. Because &&
        // short-circuits, a failed role delete skips the binding delete. With zero bindings, the
        // result depends on the role delete alone. Both steps share one transaction.
        int cnt = this.sysRolePermissionMapper.getBindingCountByRoleId(roleId);
        return this.sysRoleMapper.delRole(roleId) && (cnt == 0 || this.sysRolePermissionMapper.delByRoleId(roleId));
    }

    /**
     * Check whether the role was both created and last updated by "-1"
     *
     * @param roleId role id
     * @return true if createBy and updateBy are both "-1", false otherwise
     */
    @Override
    public boolean valid(String roleId) {
        // True only when both createBy and updateBy equal "-1".
        SysRole sysRole = this.sysRoleMapper.getById(roleId);
        return sysRole.getCreateBy().equals("-1") && sysRole.getUpdateBy().equals("-1");
    }

    /**
     * Get sys roles by ids
     *
     * @param roleIds role ids
     * @return all sys roles
     */
    @Override
    public List<SysRole> getByIds(List<String> roleIds) {
        return this.sysRoleMapper.getByIds(roleIds);
    }

    /**
     * Get user count by role id
     *
     * @param roleId role id
     * @return bind user count
     */
    @Override
    public int getUserCount(String roleId) {
        // Counts the users holding the role through the user mapper, not the role mapper.
        return this.sysUserMapper.getUserCount(roleId);
    }
}
