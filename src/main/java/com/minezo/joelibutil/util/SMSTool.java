/*
 * Declares mail-sending operations. There is a general send to one address, a send with varargs
 * HTML parts, and dedicated sends for codes, registration approval, user updates, SQL task
 * reminders, GC warnings and deadlock warnings.
 */
package com.minezo.joelibutil.util;

import com.google.zxing.WriterException;
import com.minezo.joelibutil.entity.DeadLockWarn;
import com.minezo.joelibutil.entity.GCWarn;
import com.minezo.joelibutil.vo.ApprovalRegisterVO;

import java.io.IOException;
import java.util.List;

import org.apache.commons.mail.EmailException;

// 邮件发送的方法
public interface SMSTool {

    /**
     * Besides EmailException, this and the other single-recipient senders also declare IOException
     * and ZXing's WriterException, which callers must handle.
     */
    void sendSMS2EmailForOne(String email, String subject, String html) throws EmailException, IOException, WriterException;

    /**
     * 发送邮件接口
     * @throws EmailException
     */
    void sendEmail(String to, String subject, String... html) throws EmailException;

    void sendSMS2EmailForOneASEmailConfirm(String to, String code) throws IOException, WriterException, EmailException;

    void sendSMS2EmailForOneAsInvitedCode(String email, String name, String code) throws EmailException, IOException, WriterException;

    /**
     * Takes all of its input as one ApprovalRegisterVO rather than separate String arguments.
     */
    void sendSMS2EmailForOneAsWantCodeConfirm(ApprovalRegisterVO approvalRegisterVO) throws EmailException, IOException, WriterException;

    void sendSMS2EmailForOneAsConfirmUpdateUser(String email, String content) throws IOException, WriterException, EmailException;

    void sendSMS2EmailForOneASSQLTaskRemind(String email, String remindMsg) throws EmailException, IOException, WriterException;

    // 监听GC 到达各种指标 执行方法的方法
    void sendEmailAsGCWarn(GCWarn warn) throws EmailException;

    // 监听死锁 执行方法的方法
    void sendEmailASDeadLockWarn(List<DeadLockWarn> deadLockWarns) throws EmailException;
}
