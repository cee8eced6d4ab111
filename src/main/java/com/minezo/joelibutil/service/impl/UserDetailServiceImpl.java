/*
 * Builds the Spring Security user for a username: it loads the user row, gathers the permission
 * strings of the user's role and adds the role name as one more authority, then wraps these in a
 * LoginUser.
 */
package com.minezo.joelibutil.service.impl;

import com.minezo.joelibutil.entity.LoginUser;
import com.minezo.joelibutil.entity.SysUser;
import com.minezo.joelibutil.exception.UserException;
import com.minezo.joelibutil.mapper.SysRoleMapper;
import com.minezo.joelibutil.mapper.SysRolePermissionMapper;
import com.minezo.joelibutil.mapper.SysUserMapper;

import java.util.List;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/*
 * @Description UserDetails所需的对数据库的操作的框架
 */
@Service
public class UserDetailServiceImpl implements UserDetailsService
{
    private final SysUserMapper sysUserMapper;
    private final SysRolePermissionMapper sysRolePermissionMapper;
    private final SysRoleMapper sysRoleMapper;

    public UserDetailServiceImpl(SysUserMapper sysUserMapper, SysRolePermissionMapper sysRolePermissionMapper, SysRoleMapper sysRoleMapper)
    {
        this.sysUserMapper = sysUserMapper;
        this.sysRoleMapper = sysRoleMapper;
        this.sysRolePermissionMapper = sysRolePermissionMapper;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException
    {
        SysUser sysUser = sysUserMapper.queryUserDetailByUsername(username);
        // An unknown username throws UserException, not UsernameNotFoundException.
        if (sysUser == null)
            throw new UserException();
        String roleId = sysUser.getRoleId();
        // The returned list must be mutable because the role name is added to it below.
        List<String> auths = sysRolePermissionMapper.queryAuthByRoleId(roleId);
        String role = sysRoleMapper.queryRoleById(roleId);
        // The role name is added only when the role id resolves to a role.
        if (role != null)
            auths.add(role);
        return new LoginUser().setSysUser(sysUser).setAuths(auths);
    }
}
