/*
 * MyBatis mapper for SysUser covering lookups by username and id, size counts on username,
 * nickname, email and phone, insert, updates, delete, role binding and a CheckPeopleVO list.
 */
package com.minezo.joelibutil.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.minezo.joelibutil.anno.SQL;
import com.minezo.joelibutil.entity.SysUser;
import com.minezo.joelibutil.vo.CheckPeopleVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

@SQL
public interface SysUserMapper extends BaseMapper<SysUser> {
    SysUser queryUserDetailByUsername(@Param("username") String username);

    int getSizeByUsername(@Param("userName") String userName);

    int getSizeByNickName(@Param("nickName") String nickName);

    int getSizeByEmail(@Param("email") String email);

    int getSizeByPhone(@Param("phone") String phone);

    boolean saveUser(@Param("sysUser") SysUser sysUser);

    void updateLastLoginTime(@Param("userId") String userId);

    /**
     * The argument reaches the statement as approvalId, even though the method is getEmailById.
     */
    String getEmailById(@Param("approvalId") String approvalId);

    List<CheckPeopleVO> getAllCheckPeople();

    boolean bindRoleAndUser(@Param("roleId") String roleId, @Param("userId") String userId, @Param("updateUserId") String updateUserId);

    List<SysUser> getUsersByRoleId(@Param("roleId") String roleId);

    void updateUser(@Param("sysUser") SysUser sysUser);

    List<SysUser> getAllUsers();

    String getRoleIdByUserId(@Param("userId") String userId);

    boolean delUserById(@Param("userId") String userId);

    boolean updateUserBySuperUser(@Param("sysUser") SysUser sysUser);

    SysUser getUerInfoById(@Param("id") String id);

    int getUserCount(@Param("roleId") String roleId);
}
