/*
 * Exposes the /user REST endpoints for login, logout, registration, profile reads and the
 * administration of users, roles, permissions and their bindings; each one delegates to one of
 * four services and wraps the outcome in an AjaxResult. Endpoints that read the current user take
 * the LoginUser principal from Spring Security's SecurityContextHolder, so they rely on an
 * authentication already set for the request. Most admin endpoints carry @PreAuthorize accepting
 * '**', the HTTP method joined to the method name (such as 'POSTaddRole'), or the HTTP method
 * followed by '*'. Boolean service results map to a success or error reply, and role and
 * permission deletes first refuse while bindings still exist.
 */
package com.minezo.joelibutil.controller;

import com.github.pagehelper.PageInfo;
import com.google.zxing.WriterException;
import com.minezo.joelibutil.config.RegisterProperties;
import com.minezo.joelibutil.entity.LoginUser;
import com.minezo.joelibutil.entity.SysPermission;
import com.minezo.joelibutil.entity.SysRole;
import com.minezo.joelibutil.entity.SysRolePermission;
import com.minezo.joelibutil.entity.SysUser;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.service.SysPermissionService;
import com.minezo.joelibutil.service.SysRolePermissionService;
import com.minezo.joelibutil.service.SysRoleService;
import com.minezo.joelibutil.service.SysUserService;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.valid.Create;
import com.minezo.joelibutil.valid.RoleInsert;
import com.minezo.joelibutil.vo.CheckPeopleVO;
import com.minezo.joelibutil.vo.RegisterVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
public class UserController {

    /**
     * Handles login, logout, registration, invitation codes, and the reading and updating of users
     * and their role links.
     */
    private final SysUserService sysUserService;

    /**
     * Covers role CRUD, the protected-role test valid and the count of users holding a role.
     */
    private final SysRoleService sysRoleService;

    private final SysPermissionService sysPermissionService;

    /**
     * Holds the role-to-permission links: bind, unbind, binding counts and id lookups in both
     * directions.
     */
    private final SysRolePermissionService sysRolePermissionService;

    /**
     * Read for one value only, the default role id that unbindRoleAndUser assigns in place of a
     * removed role.
     */
    private final RegisterProperties registerProperties;

    /**
     * Spring injects every collaborator through this single constructor, and the final fields keep
     * them fixed after construction.
     */
    public UserController(SysUserService sysUserService,
                          SysRoleService sysRoleService,
                          SysPermissionService sysPermissionService,
                          SysRolePermissionService sysRolePermissionService,
                          RegisterProperties registerProperties) {
        this.sysUserService = sysUserService;
        this.sysRoleService = sysRoleService;
        this.sysPermissionService = sysPermissionService;
        this.sysRolePermissionService = sysRolePermissionService;
        this.registerProperties = registerProperties;
    }

    /**
     * The service's string result carries three outcomes: the sentinel "repeat_login" for a user
     * already logged in, a non-empty token on success, and an empty or null value for bad
     * credentials.
     */
    @PostMapping("/login")
    public AjaxResult login(@RequestBody SysUser sysUser) {
        try {

            String jwt = sysUserService.login(sysUser);
            // The sentinel is tested before the emptiness check because it is itself non-empty and
            // would otherwise be sent back to the client as a token.
            if ("repeat_login".equals(jwt)) {
                return AjaxResult.markError("不可以重复登录");
            }

            if (StringUtils.isNotEmpty(jwt)) {
                return AjaxResult.markSuccess(jwt);
            } else {
                return AjaxResult.markError("用户名或密码错误");
            }
        } catch (Exception e) {
            // Any exception from the service becomes an error reply carrying its message, so
            // failures never escape this method.
            return AjaxResult.markError(e.getMessage());
        }
    }

    @GetMapping("/logout")
    public AjaxResult logout() {
        return sysUserService.logout() ? AjaxResult.markSuccess("退出登录成功") : AjaxResult.markError("退出登录失败");
    }

    /**
     * 用户在登录之后的某些请求中会访问该接口，为他们提供一些必要的信息
     * @return 一些必要的信息
     */
    @GetMapping("/getSimpleInfo")
    public AjaxResult getUserSimpleInfo() {

        // The cast to LoginUser means this endpoint works only when the authenticated principal is
        // a LoginUser.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();

        SysUser sysUser = loginUser.getSysUser();
        // The principal supplies only the id; reading the user again from the service means
        // changes made after login show up in the reply.
        sysUser = sysUserService.getUerInfoById(sysUser.getId());
        // A new SysUser carrying just id, user name, nickname and avatar is returned, so the other
        // stored fields stay out of the reply.
        SysUser res = new SysUser()
                .setId(sysUser.getId())
                .setUserName(sysUser.getUserName())
                .setNickName(sysUser.getNickName())
                .setAvatar(sysUser.getAvatar());

        return AjaxResult.markSuccess(res);
    }

    /**
     * 获取用户全部的信息
     * @return 用户的一些信息
     */
    @GetMapping("/getInfo")
    public AjaxResult getUserInfo() {

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        String id = loginUser.getSysUser().getId();

        // Unlike getSimpleInfo, the whole user is returned as the service supplies it.
        SysUser sysUser = sysUserService.getUerInfoById(id);
        return AjaxResult.markSuccess(sysUser);
    }

    /**
     * 分析登录的token凭证
     * @return 分析登录凭证
     */
    @GetMapping("/anaLogin")
    public AjaxResult anaLogin() {
        // The body does no work: a success reply only tells the client that its request, with its
        // token, got through to the controller.
        return AjaxResult.markSuccess();
    }

    /**
     * 注册
     * @param registerVO 注册填写的信息
     * @return 注册成功或失败
     */
    @PostMapping("/register")
    public AjaxResult register(@RequestBody @Validated(Create.class) RegisterVO registerVO,
                               BindingResult bindingResult) {
        // Only constraints in the Create group are checked, and any field error yields one generic
        // message instead of per-field details.
        if (!bindingResult.getFieldErrors().isEmpty()) {
            return AjaxResult.markError("信息填写不完善");
        }
        // The service builds the AjaxResult itself, so its messages pass to the client unchanged.
        return sysUserService.register(registerVO);
    }

    /**
     * 邮箱发送邀请码
     * @param email 目标邮件
     * @return 发送成功
     */
    @GetMapping("/invited/{email}/{approvalId}")
    public AjaxResult getInvitedCode(@PathVariable String email, @PathVariable String approvalId) throws EmailException, IOException, WriterException {
        // Email, IO and WriterException failures propagate out of this method, so the success
        // message is sent only when the service returns normally; no authority is declared for
        // this endpoint.
        sysUserService.getInvitedCode(email, approvalId);
        return AjaxResult.markSuccess("发送邀请码成功");
    }

    /**
     * 添加角色
     *
     * @param sysRole 角色信息
     * @return ajax
     */
    @PostMapping("/add/role")
    @PreAuthorize("hasAnyAuthority('**', 'POSTaddRole', 'POST*')")
    public AjaxResult addRole(@RequestBody @Validated(RoleInsert.class) SysRole sysRole, BindingResult bindingResult) {

        // Validation uses the RoleInsert group; every field error gets the same message about the
        // role name or description.
        if (!bindingResult.getFieldErrors().isEmpty()) {
            return AjaxResult.markError("缺少角色名称或角色描述");
        }

        boolean isAdd = sysRoleService.addRole(sysRole);
        // The posted role object is echoed back on success, so any field the service filled in on
        // it shows in the reply.
        return isAdd ? AjaxResult.markSuccess(sysRole) : AjaxResult.markError();
    }

    /**
     * 获得全部的角色
     * @return ajax
     */
    @GetMapping("/get/role")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetAllRoles', 'GET*')")
    public AjaxResult getAllRoles() {

        List<SysRole> sysRoles = sysRoleService.getRoles();
        return AjaxResult.markSuccess(sysRoles);
    }

    /**
     * 根据id有条件的更新角色
     * @param sysRole 角色
     * @return ajax
     */
    @PostMapping("/update/role")
    @PreAuthorize("hasAnyAuthority('**', 'POSTconditionUpdateRole', 'POST*')")
    public AjaxResult conditionUpdateRole(@RequestBody SysRole sysRole) {

        // valid returning true marks a protected role; the test runs first so such a role never
        // reaches conditionUpdateRole.
        if (sysRoleService.valid(sysRole.getId())) {
            return AjaxResult.markError("无权更新超级管理员或其他系统用户");
        }

        boolean isUpdated = sysRoleService.conditionUpdateRole(sysRole);
        return isUpdated ? AjaxResult.markSuccess(sysRole) : AjaxResult.markError();
    }

    /**
     * 根据id有条件的删除相应的角色
     * @param roleId 角色id
     * @return ajax
     */
    @GetMapping("/del/{roleId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETdelRole', 'GET*')")
    public AjaxResult delRole(@PathVariable String roleId) {

        if (sysRoleService.valid(roleId)) {
            return AjaxResult.markError("无权删除超级管理员或其他系统用户");
        }

        // Protected roles are refused first, then any role still held by at least one user; only a
        // role with a user count of 0 reaches delRole.
        int cnt = sysRoleService.getUserCount(roleId);
        if (cnt > 0) {
            return AjaxResult.markError("该角色已经绑定过用户, 不可以删除");
        }

        boolean isDelete = sysRoleService.delRole(roleId);
        return isDelete ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 展示全部的权限
     * @param pageNum 页数
     * @param pageSize 页大小
     * @return ajax
     */
    @GetMapping("/get/permission/{pageNum}/{pageSize}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetAllPermission', 'GET*')")
    public AjaxResult getAllPermission(@PathVariable int pageNum, @PathVariable int pageSize) {

        // Both page values are bound from the path as int, so a non-numeric segment fails binding
        // before this method runs; the service does the paging and returns a PageInfo.
        PageInfo<SysPermission> sysPermissions = sysPermissionService.getOfPage(pageNum, pageSize);
        return AjaxResult.markSuccess(sysPermissions);
    }

    /**
     * 获得所选角色没有绑定的所有权限
     * @param pageNum 页数
     * @param pageSize 页大小
     * @param roleId 选择的角色
     * @return ajax
     */
    @GetMapping("/get/permission/noBind/{pageNum}/{pageSize}/{roleId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetAllPermissionNoBind', 'GET*')")
    public AjaxResult getAllPermissionNoBind(@PathVariable int pageNum, @PathVariable int pageSize,
                                             @PathVariable String roleId) {

        // Lists, paged the same way, the permissions not yet linked to roleId, which are the
        // candidates for bindPermission2Role.
        PageInfo<SysPermission> sysPermissions = sysPermissionService.getOfPageByNoBind(pageNum, pageSize, roleId);
        return AjaxResult.markSuccess(sysPermissions);
    }

    /**
     * 添加新的权限
     * @param sysPermission 权限
     * @return ajax
     */
    @PostMapping("/add/permission")
    @PreAuthorize("hasAnyAuthority('**', 'POSTaddPermission', 'POST*')")
    public AjaxResult addPermission(@RequestBody @Validated SysPermission sysPermission, BindingResult bindingResult) {

        // Uses the default validation group, unlike the role endpoints, which name a group.
        if (!bindingResult.getFieldErrors().isEmpty()) {
            return AjaxResult.markError("权限信息缺失, 无法创建");
        }

        boolean isAdd = sysPermissionService.addPermission(sysPermission);
        return isAdd ? AjaxResult.markSuccess(sysPermission) : AjaxResult.markError();
    }

    /**
     * 根据id删除权限
     * @param permissionId 权限id
     * @return ajax
     */
    @GetMapping("/del/permission/{permissionId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETdelPermission', 'GET*')")
    public AjaxResult delPermission(@PathVariable String permissionId) {

        // A permission still linked to any role is refused; only a binding count of 0 lets the
        // delete go ahead.
        int cnt = sysRolePermissionService.getBindingCount(permissionId);
        if (cnt > 0) {
            return AjaxResult.markError("不可以删除绑定过角色的权限");
        }

        boolean isDelete = sysPermissionService.delPermission(permissionId);
        return isDelete ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 根据id有条件的更新权限
     * @param sysPermission 权限
     * @return ajax
     */
    @PostMapping("/update/permission")
    @PreAuthorize("hasAnyAuthority('**', 'POSTconditionUpdatePermission', 'POST*')")
    public AjaxResult conditionUpdatePermission(@RequestBody SysPermission sysPermission) {

        // No check runs here, so the service alone decides which fields change.
        boolean isUpdated = sysPermissionService.conditionUpdatePermission(sysPermission);
        return isUpdated ? AjaxResult.markSuccess(sysPermission) : AjaxResult.markError();
    }

    /**
     * 将一种权限绑定到对应的角色上去
     * @param permissionId 权限id
     * @param roleId 角色id
     * @return ajax
     */
    @GetMapping("/bindPR/{roleId}/{permissionId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETbindPermission2Role', 'GET*')")
    public AjaxResult bindPermission2Role(@PathVariable String permissionId, @PathVariable String roleId) {

        try {
            // Spring binds path variables by name, so the declared order of permissionId and
            // roleId need not match the path order {roleId}/{permissionId}; each call draws a new
            // id from IDUtils for the link row.
            SysRolePermission sysRolePermission = new SysRolePermission()
                    .setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                    .setPermissionId(permissionId)
                    .setRoleId(roleId);
            boolean isBind = sysRolePermissionService.bind(sysRolePermission);
            return isBind ? AjaxResult.markSuccess(sysRolePermission) : AjaxResult.markError();
        } catch (Exception e) {
            // Every exception, whatever its cause, is reported as a duplicate binding.
            return AjaxResult.markError("不能重复绑定");
        }
    }

    /**
     * 解绑角色和权限
     * @param permissionId 权限id
     * @param roleId 角色id
     * @return ajax
     */
    @GetMapping("/unbindPR/{roleId}/{permissionId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETunbindPermission2Role', 'GET*')")
    public AjaxResult unbindPermission2Role(@PathVariable String permissionId, @PathVariable String roleId) {

        try {
            // No id is set, so the link to remove is described only by its permission and role
            // ids.
            SysRolePermission sysRolePermission = new SysRolePermission()
                    .setPermissionId(permissionId)
                    .setRoleId(roleId);
            boolean isUnBind = sysRolePermissionService.unbind(sysRolePermission);
            return isUnBind ? AjaxResult.markSuccess() : AjaxResult.markError();
        } catch (Exception e) {
            // Any exception is reported with the same duplicate-unbind message.
            return AjaxResult.markError("不能重复解除");
        }
    }

    /**
     * 根据roleId获取其所绑定的全部权限
     * @param roleId 角色id
     * @return ajax
     */
    @GetMapping("/get/permission/byRoleId/{roleId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetPermissionsByRoleId', 'GET*')")
    public AjaxResult getPermissionsByRoleId(@PathVariable String roleId) {

        List<String> permissionIds = sysRolePermissionService.getAllPermissionIdsByRoleId(roleId);
        // An empty id list returns a new empty list at once, so getByIds is never called without
        // ids; a role with no permissions yields [].
        if (permissionIds.isEmpty()) {
            return AjaxResult.markSuccess(new ArrayList<>(0));
        }

        List<SysPermission> sysPermissions = sysPermissionService.getByIds(permissionIds);
        return AjaxResult.markSuccess(sysPermissions);
    }

    /**
     * 根据permissionId获得绑定的全部角色
     * @param permissionId 权限id
     * @return ajax
     */
    @GetMapping("/get/role/byPermissionId/{permissionId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetAllRolesByPermissionId', 'GET*')")
    public AjaxResult getAllRolesByPermissionId(@PathVariable String permissionId) {

        List<String> roleIds = sysRolePermissionService.getAllRoleIdsByPermissionId(permissionId);
        // Same short-circuit as getPermissionsByRoleId, here for the roles linked to one
        // permission.
        if (roleIds.isEmpty()) {
            return AjaxResult.markSuccess(new ArrayList<>(0));
        }

        List<SysRole> sysRoles = sysRoleService.getByIds(roleIds);
        return AjaxResult.markSuccess(sysRoles);
    }

    /**
     * 获得可以审查操作的用户
     * @return ajax
     */
    @GetMapping("/get/checkPeople")
    public AjaxResult getAllCheckPeople() {

        // No authority is declared, so any request that reaches the controller gets this list.
        List<CheckPeopleVO> checkPeopleVOS = sysUserService.getAllCheckPeople();
        return AjaxResult.markSuccess(checkPeopleVOS);
    }

    /**
     * 获取全部的用户
     * @return ajax
     */
    @GetMapping("/get/users")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetAllUsers', 'GET*')")
    public AjaxResult getAllUsers() {

        List<SysUser> sysUsers = sysUserService.getAllUsers();
        return AjaxResult.markSuccess(sysUsers);
    }

    /**
     * 检查用户是否绑定了角色
     * @param userId 用户id
     * @return ajax
     */
    @GetMapping("/judge/user/bind/role/{userId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETjudgeUserIfBindRole', 'GET*')")
    public AjaxResult judgeUserIfBindRole(@PathVariable String userId) {

        // The answer travels in the reply status alone: success when the user has a role, error
        // otherwise.
        boolean isBind = sysUserService.judgeUserIfBindRole(userId);
        return isBind ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 绑定用户和角色
     * @param roleId 角色id
     * @param userId 用户id
     * @return ajax
     */
    @GetMapping("/bind/roleAndUser/{roleId}/{userId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETbindRoleAndUser', 'GET*')")
    public AjaxResult bindRoleAndUser(@PathVariable String roleId, @PathVariable String userId) {

        // Sets roleId as the user's role through the service; unbindRoleAndUser reuses this same
        // call.
        boolean isBind = sysUserService.bindRoleAndUser(roleId, userId);
        return isBind ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 解绑用户和角色, 用户重新绑定到默认角色
     * @param userId 用户id
     * @return ajax
     */
    @GetMapping("/unbind/roleAndUser/{userId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETunbindRoleAndUser', 'GET*')")
    public AjaxResult unbindRoleAndUser(@PathVariable String userId) {

        // Unbinding is a rebind: the user is given the configured default role rather than left
        // without one.
        boolean isBind = sysUserService.bindRoleAndUser(registerProperties.getDefaultRoleId(), userId);
        return isBind ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 删除用户
     * @param userId 用户id
     * @return ajax
     */
    @GetMapping("/del/user/{userId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETdelUser', 'GET*')")
    public AjaxResult delUser(@PathVariable String userId) {

        boolean isDeleted = sysUserService.delUserById(userId);
        return isDeleted ? AjaxResult.markSuccess() : AjaxResult.markError();
    }

    /**
     * 更新用户的信息
     * @param sysUser 用户信息
     * @return ajax
     */
    @PostMapping("/update/user/bySuperman")
    @PreAuthorize("hasAnyAuthority('**', 'POSTupdateUserBySuperUser', 'POST*')")
    public AjaxResult updateUserBySuperUser(@RequestBody SysUser sysUser) {

        // Failure here carries its own message, and success returns no data.
        boolean isUpdated = sysUserService.updateUserBySuperUser(sysUser);
        return isUpdated ? AjaxResult.markSuccess() : AjaxResult.markError("更新失败");
    }

    /**
     * 获得关联角色的全部用户
     * @param roleId 角色id
     * @return ajax
     */
    @GetMapping("/getUsers/{roleId}")
    @PreAuthorize("hasAnyAuthority('**', 'GETgetUsersByRoleId', 'GET*')")
    public AjaxResult getUsersByRoleId(@PathVariable String roleId) {

        List<SysUser> users = sysUserService.getUsersByRoleId(roleId);
        return AjaxResult.markSuccess(users);
    }

    /**
     * 该方法表示试图去更新当前用户的信息
     * @param sysUser 用户信息
     * @return ajax
     */
    @PostMapping("/attempt/update/user")
    @PreAuthorize("hasAnyAuthority('**', 'POSTattemptToUpdateUser', 'POST*')")
    public AjaxResult attemptToUpdateUser(@RequestBody SysUser sysUser) throws EmailException, IOException, WriterException {

        // First of two steps: the new details go to the service only, and updateUser later
        // completes the change using the updatedId credential; email, IO and WriterException
        // failures propagate to the caller.
        sysUserService.attemptToUpdateUser(sysUser);
        return AjaxResult.markSuccess();
    }

    /**
     * 该方法表示用户继续曾经试图更新的操作
     * @param updatedId 更新的用户凭证
     * @return ajax
     */
    @GetMapping("/update/user")
    public AjaxResult updateUser(String updatedId) {

        // updatedId has no annotation, so Spring binds it from an optional request parameter of
        // the same name, null when absent. No authority check is declared. An unknown or used id
        // updates nothing and is refused.
        if (!sysUserService.updateUser(updatedId)) {
            return AjaxResult.markError("更新凭证已失效");
        }
        return AjaxResult.markSuccess("更新成功");
    }
}
