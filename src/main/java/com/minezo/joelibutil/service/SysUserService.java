/*
 * Service contract for users, covering login (returning a String), logout, registration,
 * invitation codes mailed to an address, and role binding and lookup. Self-updates go through
 * attemptToUpdateUser, which per its javadoc notifies a super admin. They are applied later by
 * updateUser with a people id, while super users update directly through updateUserBySuperUser.
 * The mail methods declare EmailException, IOException and WriterException from the ZXing encoder.
 */
package com.minezo.joelibutil.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.google.zxing.WriterException;
import com.minezo.joelibutil.entity.SysUser;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.vo.CheckPeopleVO;
import com.minezo.joelibutil.vo.RegisterVO;

import java.io.IOException;
import java.util.List;

import org.apache.commons.mail.EmailException;

public interface SysUserService extends IService<SysUser> {
    String login(SysUser sysUser);

    boolean logout();

    AjaxResult register(RegisterVO registerVO);

    /** 接受用户请求并向他们的邮件发送随机的邀请码以及二维码 */
    void getInvitedCode(String email, String code) throws EmailException, IOException, WriterException;

    /** 获取所有check接收人 */
    List<CheckPeopleVO> getAllCheckPeople();

    boolean bindRoleAndUser(String userId, String roleId);

    List<SysUser> getUsersByRoleId(String roleId);

    /** 用户想要更新自己的用户信息, 但是应该通知到超级管理员 */
    void attemptToUpdateUser(SysUser sysUser) throws EmailException, IOException, WriterException;

    /** 用户的条件更新, 更新凭证不存在或已使用时返回false */
    boolean updateUser(String peopleId);

    List<SysUser> getAllUsers();

    boolean judgeUserIfBindRole(String id);

    boolean delUserById(String id);

    boolean updateUserBySuperUser(SysUser sysUser);

    SysUser getUerInfoById(String id);
}
