/*
 * Manages user accounts, stored through SysUserMapper, with Redis holding pending invites, pending
 * edits and login sessions. Registration checks that four fields are unique, then accepts either
 * the invite that getInvitedCode stored for that email in the INVITED_MAP hash or the configured
 * default invite code. Profile edits take two steps: attemptToUpdateUser caches the edited user
 * under a random id and emails that id, and updateUser later reads, removes and applies it. login
 * caches the LoginUser under LOGIN:<userId> for 30 minutes and refuses a new login while that key
 * exists; logout deletes the key.
 */
package com.minezo.joelibutil.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.google.zxing.WriterException;
import com.minezo.joelibutil.config.RegisterProperties;
import com.minezo.joelibutil.entity.LoginUser;
import com.minezo.joelibutil.entity.SysUser;
import com.minezo.joelibutil.mapper.SysUserMapper;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.service.SysUserService;
import com.minezo.joelibutil.util.SMSTool;
import com.minezo.joelibutil.util.orign.DateUtil;
import com.minezo.joelibutil.util.orign.IDUtils;
import com.minezo.joelibutil.util.orign.JWTUtil;
import com.minezo.joelibutil.util.orign.UserUtil;
import com.minezo.joelibutil.vo.CheckPeopleVO;
import com.minezo.joelibutil.vo.RegisterVO;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/*
 * @Description sysUserService
 */

@Service
public class SysUserServiceImpl extends ServiceImpl<SysUserMapper, SysUser> implements SysUserService
{
    /**
     * Shared store for the invite hash, the pending-update keys and the login sessions.
     */
    private final RedisTemplate<Object, Object> redisTemplate;
    private final AuthenticationManager authenticationManager;
    private final SysUserMapper sysUserMapper;
    private final BCryptPasswordEncoder bCryptPasswordEncoder;
    private final RegisterProperties registerProperties;
    private final SMSTool smsTool;
    /**
     * Session key prefix: the key is "LOGIN:" plus the user id, and its value is the LoginUser.
     */
    public static final String USER_LOG_IN = "LOGIN:";
    /**
     * Returned by login in place of a token when a session key already exists.
     */
    public static final String REPEAT_LOGIN = "repeat_login";
    /**
     * Redis hash whose field is an email and whose value is invite code, SPLIT, approval id.
     */
    public static final String INVITED_MAP = "INVITED_MAP";
    /**
     * Also passed to String.split, which reads it as a regex; "&" has no special meaning there, so
     * it splits literally.
     */
    public static final String SPLIT = "&";
    /**
     * Prefix for pending edits; these keys get no expiry and stay until updateUser reads them.
     */
    private static final String UPDATE_PREFIX = "UPDATE:";

    public SysUserServiceImpl(RedisTemplate<Object, Object> redisTemplate, AuthenticationManager authenticationManager, SysUserMapper sysUserMapper, BCryptPasswordEncoder bCryptPasswordEncoder, RegisterProperties registerProperties, SMSTool smsTool)
    {
        this.redisTemplate = redisTemplate;
        this.authenticationManager = authenticationManager;
        this.sysUserMapper = sysUserMapper;
        this.bCryptPasswordEncoder = bCryptPasswordEncoder;
        this.registerProperties = registerProperties;
        this.smsTool = smsTool;
    }

    /**
     * 将用户注册到数据库中。要求用户名、昵称、邮箱和手机号不能与数据库中已有的记录重复。
     * 若邀请码正确，则将用户的创建者设置为邀请码绑定的id标识；
     * 若与默认邀请码一致，则以默认创建者注册；否则不予注册
     *
     * @param registerVO 前端传来的封装起来的json字符串
     * @return 返回注册结果
     */
    @SuppressWarnings("ALL")
    public AjaxResult register(RegisterVO registerVO)
    {
        // The four duplicate checks run in this order, and the first conflict returns its own
        // message; nothing is written until all four pass.
        if (sysUserMapper.getSizeByUsername(registerVO.getUsername()) != 0)
            return AjaxResult.markError("用户名发生了重复");
        if (sysUserMapper.getSizeByNickName(registerVO.getNickname()) != 0)
            return AjaxResult.markError("昵称发生了重复");
        if (sysUserMapper.getSizeByEmail(registerVO.getEmail()) != 0)
            return AjaxResult.markError("邮箱发生了重复");
        if (sysUserMapper.getSizeByPhone(registerVO.getPhone()) != 0)
            return AjaxResult.markError("手机号发生了重复");
        // New users get a snowflake id, a bcrypt-hashed password that expires one month ahead,
        // status "0" and user type "1"; role and creator are set below.
        SysUser sysUser = new SysUser().setId(IDUtils.getIdFromSnowFlakeBaseOnMulti())
                .setUserName(registerVO.getUsername())
                .setNickName(registerVO.getNickname())
                .setPassword(bCryptPasswordEncoder.encode(registerVO.getPassword()))
                .setPasswordExpireTime(DateUtil.afterMonth(1))
                .setStatus("0")
                .setEmail(registerVO.getEmail())
                .setPhone(registerVO.getPhone())
                .setAvatar(registerVO.getAvatar())
                .setUserType("1");
        // The invite is looked up by the email being registered, so a code only matches a
        // registration that uses the address it was issued for.
        String invitedAndApproval = (String) redisTemplate.opsForHash().get(INVITED_MAP, registerVO.getEmail());
        String[] split = null;
        if (invitedAndApproval != null)
            split = invitedAndApproval.split(SPLIT);
        // With a stored value "abc123&42" and an entered code "abc123", the user is created with
        // createBy "42", the approval id from the invite.
        if (split != null && split[0].equals(registerVO.getInvitedCode()))
        {
            sysUser.setRoleId(registerProperties.getDefaultRoleId())
                    .setCreateBy(split[1])
                    .setCreateTime(new Date())
                    .setDelFlag("0");
        }
        else
        {
            // Without a matching invite, only the configured default code is accepted, and the
            // default creator id is recorded.
            if (registerProperties.getDefaultInvitedCode().equals(registerVO.getInvitedCode()))
                sysUser.setRoleId(registerProperties.getDefaultRoleId())
                        .setCreateBy(registerProperties.getDefaultCreatedId())
                        .setCreateTime(new Date())
                        .setDelFlag("0");
            else
                return AjaxResult.markError("违规注册");
        }
        // The outcome depends only on the boolean that saveUser returns.
        return sysUserMapper.saveUser(sysUser) ? AjaxResult.markSuccess("注册成功") : AjaxResult.markError("注册失败");
    }

    @Override
    @SuppressWarnings("ALL")
    public void getInvitedCode(String email, String approvalId) throws EmailException, IOException, WriterException
    {
        HashOperations<Object, Object, Object> hash = redisTemplate.opsForHash();
        String invitedCode = IDUtils.getRandomKeyFromUUID();
        // A new put for the same email replaces the earlier value, so only the most recent code
        // for an address matches at registration.
        hash.put(INVITED_MAP, email, invitedCode + SPLIT + approvalId);
        // Only the code is emailed; the approval id stays in Redis.
        smsTool.sendSMS2EmailForOneAsInvitedCode(email, "注册邀请码", invitedCode);
    }

    @Override
    public List<CheckPeopleVO> getAllCheckPeople()
    {
        return sysUserMapper.getAllCheckPeople();
    }

    //当前登录用户绑定该角色和用户
    @Override
    public boolean bindRoleAndUser(String roleId, String userId)
    {
        // The current login's user id is recorded as the one who made the change.
        String updateUserId = UserUtil.getUserId();
        return sysUserMapper.bindRoleAndUser(roleId, userId, updateUserId);
    }

    @Override
    public List<SysUser> getUsersByRoleId(String roleId)
    {
        return sysUserMapper.getUsersByRoleId(roleId);
    }

    @Override
    @SuppressWarnings("ALL")
    public void attemptToUpdateUser(SysUser sysUser) throws EmailException, IOException, WriterException
    {
        // This random id is both the Redis key suffix and the confirmation value sent by email.
        String updatedId = IDUtils.getIdFromUUID();
        // A non-empty password is hashed and gets a fresh one-month expiry; a null or empty one is
        // left as it is.
        if (StringUtils.isNotEmpty(sysUser.getPassword()))
            sysUser.setPassword(bCryptPasswordEncoder.encode(sysUser.getPassword()))
                    .setPasswordExpireTime(DateUtil.afterMonth(1));
        redisTemplate.opsForValue().set(UPDATE_PREFIX + updatedId, sysUser);
        // The confirmation goes to the address already stored for this id, not to any email set on
        // the edited object.
        String email = sysUserMapper.getEmailById(sysUser.getId());
        smsTool.sendSMS2EmailForOneAsConfirmUpdateUser(email, updatedId);
    }

    @Override
    @SuppressWarnings("ALL")
    public boolean updateUser(String updatedId)
    {
        // The cast expects the Redis value serializer to return a fastjson JSONObject. An unknown
        // or already used id gives null, and the method returns false.
        JSONObject cached = (JSONObject) redisTemplate.opsForValue().get(UPDATE_PREFIX + updatedId);
        if (cached == null)
            return false;
        SysUser sysUser = cached.to(SysUser.class);
        // The key is deleted before the update is applied, so each confirmation id works once.
        redisTemplate.delete(UPDATE_PREFIX + updatedId);
        // The mapper's result is not checked; true means only that a pending edit was found.
        sysUserMapper.updateUser(sysUser);
        return true;
    }

    @Override
    public List<SysUser> getAllUsers()
    {
        return sysUserMapper.getAllUsers();
    }

    @Override
    public boolean judgeUserIfBindRole(String userId)
    {
        String roleId = sysUserMapper.getRoleIdByUserId(userId);
        // True when the stored role differs from the default role; a user with no role id also
        // gives true if the default role id is not null.
        return !Objects.equals(roleId, registerProperties.getDefaultRoleId());
    }

    @Override
    public boolean delUserById(String userId)
    {
        return sysUserMapper.delUserById(userId);
    }

    @Override
    public boolean updateUserBySuperUser(SysUser sysUser)
    {
        String id = UserUtil.getUserId();
        // The edit is stamped with the current user as updater and with the current time.
        return sysUserMapper.updateUserBySuperUser(sysUser.setUpdateBy(id).setUpdateTime(DateUtil.now()));
    }

    @Override
    public SysUser getUerInfoById(String id)
    {
        return sysUserMapper.getUerInfoById(id);
    }

    /**
     * 从用户名和 密码生成token
     *
     * @param sysUser 封装在SysUser中的用户信息
     * @return 返回token, 未通过验证返回Null, 重复登录返回repeat_login
     */

    public String login(SysUser sysUser)
    {
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken
                (sysUser.getUserName(), sysUser.getPassword());
        // The principal is cast to LoginUser, the type that UserDetailServiceImpl builds.
        Authentication authenticate = authenticationManager.authenticate(authenticationToken);
        if (authenticate == null)
            return null;
        LoginUser loginUser = (LoginUser) authenticate.getPrincipal();
        String userId = loginUser.getSysUser().getId();
        // The repeat check comes before token creation, so a refused login issues no JWT and
        // leaves the last login time unchanged.
        if (Boolean.TRUE.equals(redisTemplate.hasKey(USER_LOG_IN + userId)))
            return REPEAT_LOGIN;
        // The token carries only the user id; the cached LoginUser holds the user's details and
        // authorities.
        String jwt = JWTUtil.createJWT(userId);
        // After 30 minutes the key expires and the next login succeeds without a logout.
        redisTemplate.opsForValue().set(USER_LOG_IN + userId, loginUser, 30, TimeUnit.MINUTES);
        sysUserMapper.updateLastLoginTime(userId);
        return jwt;
    }

    /**
     * 删除当前登录用户的登录缓存
     *
     * @return 返回是否成功
     */
    public boolean logout()
    {
        // Requires an authenticated request whose principal is a LoginUser.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();
        String userId = loginUser.getSysUser().getId();
        // False when no session key existed to delete.
        return Boolean.TRUE.equals(redisTemplate.delete(USER_LOG_IN + userId));
    }
}
