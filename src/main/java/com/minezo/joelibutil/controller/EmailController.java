/*
 * Handles binding of warning-mail addresses in Redis, and passes warning and invitation requests
 * to SMSTool. A send request stores the BCrypt hash of the caller's bound id under the plain
 * address key for 30 minutes and has a confirmation mailed. Confirming checks a random key kept
 * under the address plus ":" plus SMSToolImpl.WARN_EMAIL_BIND_KEY, clears the "<email>:*" keys and
 * copies the hash into the WARN_EMAIL_MAP hash. judgeBound reads that hash, and cancelBound
 * removes the entry and the address key once the raw bound id matches. Send must come before
 * confirm.
 */
package com.minezo.joelibutil.controller;

import com.alibaba.fastjson2.JSON;
import com.google.zxing.WriterException;
import com.minezo.joelibutil.entity.DeadLockWarn;
import com.minezo.joelibutil.entity.GCWarn;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.util.SMSTool;
import com.minezo.joelibutil.util.impl.SMSToolImpl;
import com.minezo.joelibutil.vo.ApprovalRegisterVO;
import com.minezo.joelibutil.vo.CancelBoundVO;
import com.minezo.joelibutil.vo.ConfirmBoundVO;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 邮件Controller
 * 用于短信和邮件的提醒操作
 */
@RestController
@RequestMapping("/email")
public class EmailController {


    private final SMSTool smsTool;
    private final StringRedisTemplate redisTemplate;
    private final BCryptPasswordEncoder bCryptPasswordEncoder;
    /**
     * log提醒的邮箱变量
     */
    public static final String WARN_EMAIL_MAP = "WARN_EMAIL_MAP";

    public EmailController(SMSTool smsTool, StringRedisTemplate redisTemplate, BCryptPasswordEncoder bCryptPasswordEncoder) {
        this.smsTool = smsTool;
        this.redisTemplate = redisTemplate;
        this.bCryptPasswordEncoder = bCryptPasswordEncoder;
    }

    /**
     * 确认log等级的邮箱是不是正确的
     */
    @GetMapping("/confirm/bound")
    @PreAuthorize("hasAnyAuthority('**', 'GETconfirmBoundForWarn', 'GET*')")
    public AjaxResult confirmBoundForWarn(String email, String bindRandomKey) {
        // The request's key must equal the value stored under "<email>:" plus WARN_EMAIL_BIND_KEY;
        // a differing stored value is reported as an expired QR code.
        if (!Objects.equals(redisTemplate.opsForValue().get(email + ":" + SMSToolImpl.WARN_EMAIL_BIND_KEY), bindRandomKey)) {
            return AjaxResult.markError("该二维码已过期");
        }

        // An address already in WARN_EMAIL_MAP has finished confirming, so a repeat is refused
        // before any key is touched.
        if (redisTemplate.opsForHash().get(WARN_EMAIL_MAP, email) != null) {
            return AjaxResult.markError("不能重复确认");
        }

        // The plain address key holds the hash written by confirmBoundForWarnToSend; without it
        // there is nothing to copy into the map.
        if (redisTemplate.opsForValue().get(email) == null) {
            return AjaxResult.markError("尚未绑定, 不能确认");
        }
        // The pattern matches every temporary key of this address, including the bind key checked
        // above.
        Set<String> keys = redisTemplate.keys(email + ":*");
        if (keys != null && !keys.isEmpty()) {
            // 清除验证码相关的key
            redisTemplate.delete(keys);
        }

        // 过期时间设为永久
        redisTemplate.expire(email, Integer.MAX_VALUE, TimeUnit.DAYS);
        // cancelBound later matches the raw bound id against this copied hash. requireNonNull
        // throws if the address key disappeared after the check above.
        redisTemplate.opsForHash().put(WARN_EMAIL_MAP, email, Objects.requireNonNull(redisTemplate.opsForValue().get(email)));
        return AjaxResult.markSuccess("绑定成功, 请返回页面点击确认");
    }

    /**
     * 发送subject到邮箱
     */
    @PostMapping("/confirm/bound/send")
    @PreAuthorize("hasAnyAuthority('**', 'POSTconfirmBoundForWarnToSend', 'POST*')")
    public AjaxResult confirmBoundForWarnToSend(@RequestBody ConfirmBoundVO vo) {
        // Only the BCrypt hash is kept, so the caller must remember the raw bound id to unbind
        // later.
        vo.setBoundId(bCryptPasswordEncoder.encode(vo.getBoundId()));

        // 获取锁
        Boolean ifAbsent = redisTemplate.opsForValue().setIfAbsent(vo.getTo(), vo.getBoundId(), 30, TimeUnit.MINUTES);

        // setIfAbsent writes only when the address key is absent, so a pending binding (30-minute
        // TTL) or a confirmed one (TTL made very long) blocks a new send; only an explicit FALSE
        // counts as taken.
        if (Boolean.FALSE.equals(ifAbsent)) {
            // 说明已经绑定
            return AjaxResult.markError("不能重复绑定");
        }


        // Any failure while sending becomes the same generic error, so callers never see an
        // exception from this endpoint. The lock is released, so the send may be tried again.
        try {
            smsTool.sendSMS2EmailForOneASEmailConfirm(vo.getTo(), vo.getSubject());
        } catch (Exception e) {
            redisTemplate.delete(vo.getTo());
            return AjaxResult.markError("发生了未知错误");
        }
        return AjaxResult.markSuccess();

    }

    /**
     * 解绑日志提醒的邮箱
     */
    @PostMapping("/cancel/bound")
    @PreAuthorize("hasAnyAuthority('**', 'POSTcancelBound', 'POST*')")
    public AjaxResult cancelBound(@RequestBody CancelBoundVO vo) {
        // Null when the address was never confirmed; the BCrypt check below then fails and the
        // request is refused.
        String boundId = (String) redisTemplate.opsForHash().get(WARN_EMAIL_MAP, vo.getEmail());

        if (!bCryptPasswordEncoder.matches(vo.getBoundId(), boundId)) {
            return AjaxResult.markError("绑定密码错误, 不能解绑");
        }
        // The hash delete returns the number of removed fields, so 0 means the entry was gone
        // after the password check.
        if (redisTemplate.opsForHash().delete(WARN_EMAIL_MAP, vo.getEmail()) == 0) {
            return AjaxResult.markError("解绑失败, 请输入正确的邮箱");
        }
        // 删除绑定的中间信息
        if (Boolean.FALSE.equals(redisTemplate.delete(vo.getEmail()))) {
            return AjaxResult.markError("解绑失败, 请输入正确的邮箱");
        }
        return AjaxResult.markSuccess("解绑成功");
    }

    /**
     * 判断当前的邮箱是否已经绑定
     */
    @PostMapping("/judge/bound")
    @PreAuthorize("hasAnyAuthority('**', 'POSTjudgeBound', 'POST*')")
    public AjaxResult judgeBound(@RequestBody String email) {
        // 请求体为JSON, 从中取出email字段
        email = (String) JSON.parseObject(email).get("email");
        // Only a confirmed entry in WARN_EMAIL_MAP counts as bound; a pending address key alone
        // still gives an error result.
        if (redisTemplate.opsForHash().get(WARN_EMAIL_MAP, email) != null) {
            return AjaxResult.markSuccess();
        }
        return AjaxResult.markError();
    }

    /**
     * 希望激活码
     */
    @PostMapping("/want/invited")
    public AjaxResult wantToGetInvitedCode(@RequestBody @Valid ApprovalRegisterVO vo) throws EmailException, IOException, WriterException {
        // The body passes bean validation first; mail, IO and QR-code errors propagate to the
        // caller.
        smsTool.sendSMS2EmailForOneAsWantCodeConfirm(vo);
        return AjaxResult.markSuccess();
    }

    /**
     * 发送GC警告信息
     */
    @PreAuthorize("hasAnyAuthority('**', 'POSTsendGCWarn', 'POST*')")
    @PostMapping("/gc/warn")
    public AjaxResult sendGCWarn(@RequestBody GCWarn gcWarn) throws EmailException {
        // Each of these three fields, when blank, gets the same placeholder text before the mail
        // is built.
        String defaultStr = "暂未设置信息";
        if (StringUtils.isBlank(gcWarn.getPhenomenon())) {
            gcWarn.setPhenomenon(defaultStr);
        }
        if (StringUtils.isBlank(gcWarn.getResult())) {
            gcWarn.setResult(defaultStr);
        }
        if (StringUtils.isBlank(gcWarn.getReason())) {
            gcWarn.setReason(defaultStr);
        }

        smsTool.sendEmailAsGCWarn(gcWarn);
        return AjaxResult.markSuccess();
    }

    /**
     * 发送死锁警告信息
     */
    @PreAuthorize("hasAnyAuthority('**', 'POSTsendDeadLockWarn', 'POST*')")
    @PostMapping("/deadLock/warn")
    public AjaxResult sendDeadLockWarn(@RequestBody List<DeadLockWarn> deadLockWarns) throws EmailException {
        smsTool.sendEmailASDeadLockWarn(deadLockWarns);
        return AjaxResult.markSuccess();
    }
}
