/*
 * Sends HTML emails through Apache Commons Email for address confirmation, registration
 * invitations, approval requests, account-change confirmation, slow-SQL task reminders and GC or
 * deadlock warnings. Every send path gets an unsent message from buildHtmlEmail, which applies the
 * shared SMTP settings from EmailProperties, may attach a file, and then calls send. The templated
 * methods fill HTML with String.format and pass it to sendSMS2EmailForOne. Some embed a QR code of
 * a link built on getDestination. Warning emails take their recipients from the Redis hash
 * WARN_EMAIL_MAP, while the confirmation flow writes a bind key to Redis that its link also
 * carries.
 */
package com.minezo.joelibutil.util.impl;

import com.google.zxing.WriterException;
import com.minezo.joelibutil.anno.Logging;
import com.minezo.joelibutil.config.EmailProperties;
import com.minezo.joelibutil.config.SysProperties;
import com.minezo.joelibutil.entity.DeadLockWarn;
import com.minezo.joelibutil.entity.GCWarn;
import com.minezo.joelibutil.html.Template;
import com.minezo.joelibutil.mapper.SysUserMapper;
import com.minezo.joelibutil.util.IDTool;
import com.minezo.joelibutil.util.QRCodeTool;
import com.minezo.joelibutil.util.SMSTool;
import com.minezo.joelibutil.vo.ApprovalRegisterVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service("smsTool")
public class SMSToolImpl implements SMSTool {
    @Autowired
    private EmailProperties emailProperties;
    @Autowired
    private QRCodeTool qrCodeTool;
    @Autowired
    private IDTool idTool;
    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private SysProperties sysProperties;

    @Autowired
    private SysUserMapper sysUserMapper;

    /**
     * Suffix of the Redis string key holding the pending bind id for an address, which is stored
     * as "<email>:WARN_EMAIL_BIND_KEY".
     */
    public static final String WARN_EMAIL_BIND_KEY = "WARN_EMAIL_BIND_KEY";

    /**
     * Relative to the process working directory. The uploaded-file overload turns it into an
     * absolute path before writing.
     */
    public static final String DEFAULT_FILE_PATH = "./temp/";

    /**
     * Name of the Redis hash whose field names are the warning recipients. The hash values are
     * never read here.
     */
    public static final String WARN_EMAIL_MAP = "WARN_EMAIL_MAP";

    @Override
    @Logging
    public void sendSMS2EmailForOne(String to, String subject, String html) throws EmailException, IOException, WriterException {
        HtmlEmail htmlEmail = buildHtmlEmail(html, subject, new String[]{to});
        htmlEmail.send();
    }

    @Override
    public void sendEmail(String html,String subject,String... to) throws EmailException {
        HtmlEmail htmlEmail = buildHtmlEmail(html, subject, to);
        htmlEmail.send();
    }

    /**
     * Attaches a file from disk by its absolute path under its own name. With autoDel the file is
     * removed only after send returns, so if building or sending throws, the file stays on disk.
     * The result of delete is ignored.
     */
    public void sendEmailWithFile(String html,String subject,File file,String description,boolean autoDel,String... to) throws EmailException {
        HtmlEmail htmlEmail = buildHtmlEmail(html, subject, to);
        EmailAttachment emailAttachment = new EmailAttachment();
        emailAttachment.setDescription(description);
        emailAttachment.setName(file.getName());
        emailAttachment.setDisposition(EmailAttachment.ATTACHMENT);
        emailAttachment.setPath(file.getAbsolutePath());
        htmlEmail.attach(emailAttachment);
        htmlEmail.send();
        if (autoDel) {
            file.delete();
        }
    }

    /**
     * A MultipartFile has no path of its own, so it is first written to DEFAULT_FILE_PATH under a
     * fresh id. The attachment keeps the uploaded file name.
     */
    public void sendEmailWithFile(String html, String subject, MultipartFile multipartFile, String description, boolean autoDel, String... to) throws Exception {
        MultiPartEmail htmlEmail = buildHtmlEmail(html, subject, to);
        EmailAttachment emailAttachment = new EmailAttachment();
        emailAttachment.setDescription(description);
        emailAttachment.setName(multipartFile.getOriginalFilename());
        emailAttachment.setDisposition(EmailAttachment.ATTACHMENT);
        // An absolute path, so the servlet container does not resolve it under its own temp folder.
        File file = new File(DEFAULT_FILE_PATH + idTool.getIdFromSnowFlakeBaseOnSingle()).getAbsoluteFile();
        // Creates the temp folder on first use. The boolean result is ignored, and mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try {
            multipartFile.transferTo(file);
            emailAttachment.setPath(file.getAbsolutePath());
            htmlEmail.attach(emailAttachment);
            htmlEmail.send();
        } finally {
            // Runs whether transferTo or send failed, so the temporary copy is removed on any
            // outcome when autoDel is set.
            if (autoDel) {
                file.delete();
            }
        }
    }

    /**
     * The attachment is read from the URL rather than from a local file, under the given fileName,
     * and nothing is deleted afterwards.
     */
    public void sendEmailWithFile(String html, String subject, String fileName, URL url,String description, String... to) throws EmailException {
        HtmlEmail htmlEmail = buildHtmlEmail(html, subject, to);
        EmailAttachment emailAttachment = new EmailAttachment();
        emailAttachment.setDescription(description);
        emailAttachment.setName(fileName);
        emailAttachment.setDisposition(EmailAttachment.ATTACHMENT);
        emailAttachment.setURL(url);
        htmlEmail.attach(emailAttachment);
        htmlEmail.send();
    }

    /**
     * Returns the message unsent so callers can add attachments before sending. The sender account
     * is both the SMTP login and the From address, and server identity checking is on whether or
     * not SSL-on-connect is enabled.
     */
    private HtmlEmail buildHtmlEmail(String html, String subject, String[] to) throws EmailException {
        HtmlEmail htmlEmail = new HtmlEmail();
        htmlEmail.setHostName(emailProperties.getHostName());
        htmlEmail.setAuthentication(emailProperties.getEmailSenderUserName(), emailProperties.getEmailSenderAuth());
        htmlEmail.setSSLOnConnect(emailProperties.isUseSSLConnection());
        htmlEmail.setSSLCheckServerIdentity(true);
        htmlEmail.setFrom(emailProperties.getEmailSenderUserName());
        htmlEmail.setHtmlMsg(html);
        htmlEmail.addTo(to);
        htmlEmail.setCharset("UTF-8");
        htmlEmail.setSubject(subject);
        return htmlEmail;
    }

    @Override
    public void sendSMS2EmailForOneASEmailConfirm(String to, String subject) throws IOException, WriterException, EmailException {
        // A fresh IDTool id serves as the bind key. Storing it under the address replaces any
        // earlier key for that address, so only the most recently emailed link matches what Redis
        // holds.
        String bindRandomKey = idTool.getIdFromSnowFlakeBaseOnSingle();
        // The base address is joined in before formatting. The %s placeholders then take the
        // URL-encoded email and the key, giving
        // "<protocol>://<host>:<port>/email/confirm/bound?email=<to>&bindRandomKey=<key>".
        String url = String.format(getDestination() + "/email/confirm/bound?email=%s&bindRandomKey=%s", URLEncoder.encode(to, StandardCharsets.UTF_8), bindRandomKey);
        // Written before the email is sent, so a failed send still leaves this key stored.
        redisTemplate.opsForValue().set(to + ":" + WARN_EMAIL_BIND_KEY, bindRandomKey);
        // The link is encoded into a QR image, returned as Base64 and embedded below as a PNG data
        // URI. The email itself carries no clickable link.
        String qrCodeStoreURL2BASE64 = qrCodeTool.getQRCodeStoreURL2BASE64(url, new ByteArrayOutputStream(), true);
        String html = String.format("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\"><title>邮箱确认</title>" +
                "<style>body{font-family:Arial,sans-serif;background:#f4f4f4;color:#333;padding:20px;margin:0}h2,p{margin:10px 0}a{text-decoration:none}" +
                ".container{background:#fff;padding:20px;border-radius:5px;box-shadow:0 0 10px rgba(0,0,0,.1);max-width:600px;margin:0 auto;text-align:center}</style></head><body>" +
                "<div class=\"container\"><h2>请扫描以下二维码确认您的邮箱地址</h2><img src=\"data:image/png;base64,%s\" alt=\"确认邮箱二维码\">" +
                "<p>扫描后，您将收到一条提示信息。</p></div></body></html>", qrCodeStoreURL2BASE64);
        sendSMS2EmailForOne(to, subject, html);
    }

    @Override
    public void sendSMS2EmailForOneAsInvitedCode(String to, String subject, String invitedCode) throws EmailException, IOException, WriterException {
        // The invitation code is placed into the strong tag exactly as passed in.
        String html = String.format("<!DOCTYPE html><html lang=\"zh\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"><title>注册邀请码</title><style>" +
                "body{font-family:Arial,sans-serif;margin:0;padding:20px;background-color:#f5f5f5;}" +
                ".container{max-width:600px;margin:0 auto;background-color:#fff;padding:30px;box-shadow:0 0 10px rgba(0,0,0,0.1);}" +
                "h1{text-align:center;}" +
                "p{margin:15px 0;}</style></head><body><div class=\"container\"><h1>注册邀请码</h1>" +
                "<p>感谢您接受我们的注册邀请！请按照以下步骤完成注册。</p>" +
                "<p>您的邀请码是：<strong>%s</strong> 请在注册时使用此邀请码。</p>" +
                "<p>请返回主页面注册</p>" +
                "<p>如果您没有主动请求此邀请，请忽略此邮件。</p>" +
                "<p>如果您在注册过程中遇到任何问题，请随时联系我们。</p>" +
                "<p>祝好！</p><p>Joelib</p></div></body></html>",invitedCode);
        sendSMS2EmailForOne(to,subject,html);
    }

    @Override
    public void sendSMS2EmailForOneAsWantCodeConfirm(ApprovalRegisterVO vo) throws EmailException, IOException, WriterException {
        // The notice goes to the approver, whose address is looked up from approvalId, not to the
        // applicant.
        String target = vo.getEmail();
        String cause = vo.getCause();
        String approvalId = vo.getApprovalId();
        String approvalEmail = sysUserMapper.getEmailById(approvalId);
        // The applicant email and the approval id become two path segments of the link, in that
        // order.
        String url = getDestination() + "/user/invited/%s/%s";
        url = String.format(url, target, approvalId);
        // Cause, applicant email and link are HTML-escaped before insertion. String.valueOf makes
        // a null cause or email appear as the text "null" instead of throwing.
        String html = String
                .format("<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "<head>\n" +
                        "<meta charset=\"UTF-8\">\n" +
                        "<title>注册审核通知</title>\n" +
                        "<style>\n" +
                        ".button-container {\n" +
                        "display: flex;\n" +
                        "justify-content: space-between;\n" +
                        "margin-top: 20px;\n" +
                        "}\n" +
                        ".button {\n" +
                        "display: inline-block;\n" +
                        "padding: 10px 20px;\n" +
                        "background-color: #4CAF50; /* Green */\n" +
                        "border: none;\n" +
                        "color: white;\n" +
                        "text-align: center;\n" +
                        "text-decoration: none;\n" +
                        "font-size: 16px;\n" +
                        "margin: 4px 2px;\n" +
                        "cursor: pointer;\n" +
                        "transition-duration: 0.4s;\n" +
                        "}\n" +
                        ".button.cancel {\n" +
                        "background-color: #f44336; /* Red */\n" +
                        "}\n" +
                        ".button:hover {\n" +
                        "box-shadow: 0 12px 16px 0 rgba(0,0,0,0.24), 0 17px 50px 0 rgba(0,0,0,0.19);\n" +
                        "}\n" +
                        "</style>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "<div>\n" +
                        "<h1>注册审核通知</h1>\n" +
                        "<p>亲爱的审核人，</p>\n" +
                        "<p>有一个新的注册申请需要您进行审核。审核原因如下：</p>\n" +
                        "<p>审核原因: %s</p>\n" +
                        "<p>申请人邮箱: %s</p>\n" +
                        "<div class=\"button-container\">\n" +
                        "<a href=\"%s\" class=\"button\">确认</a>\n" +
                        "<button class=\"button cancel\" onclick=\"return false;\">取消</button>\n" +
                        "</div>\n" +
                        "</div>\n" +
                        "</body>\n" +
                        "</html>", HtmlUtils.htmlEscape(String.valueOf(cause)), HtmlUtils.htmlEscape(String.valueOf(target)), HtmlUtils.htmlEscape(url));
        // If the mapper finds no address for approvalId, a null recipient reaches
        // sendSMS2EmailForOne.
        sendSMS2EmailForOne(approvalEmail, "审核通知", html);
    }

    @Override
    public void sendSMS2EmailForOneAsConfirmUpdateUser(String email, String updatedId) throws IOException, WriterException, EmailException {
        // updatedId is appended as the only query parameter. The link then reaches the user only
        // as a QR image, built the same way as in the email confirmation.
        String url = String.format(getDestination() + "/user/update/user?updatedId=%s", updatedId);
        String qrCode = qrCodeTool.getQRCodeStoreURL2BASE64(url, new ByteArrayOutputStream(), true);
        String html = String.format("<html><head><style>body{font-family: Arial, sans-serif;} .container{max-width: 600px; margin: 0 auto;} " +
                ".header{background-color: #f2f2f2; padding: 20px;} .logo{text-align: center;} .content{padding: 20px;} " +
                ".title{font-size: 20px; font-weight: bold;} .qr-code{text-align: center; margin: 20px 0;} " +
                ".button{display: inline-block; background-color: #4CAF50; color: white; text-align: center; padding: 10px 20px; " +
                "text-decoration: none; font-size: 16px; border-radius: 4px;}</style></head><body><div class=\"container\"><div class=\"header\">" +
                "<div class=\"logo\"><img src=\"your_logo_url\" alt=\"Logo\"></div></div><div class=\"content\"><h2 class=\"title\">确认您的信息更改</h2>" +
                "<p>尊敬的用户，我们已收到您更改个人信息的请求。为了确保安全，我们需要您通过扫描以下二维码来确认更改：</p>" +
                "<div class=\"qr-code\"><img src=\"data:image/png;base64,%s\" alt=\"QR Code\"></div>" +
                "<p>请使用您的手机扫描上述二维码以确认信息更改。如果您没有进行此操作，请忽略此邮件。如果您有任何疑问或需要进一步帮助，请联系我们的客户服务团队。</p>" +
                "<a href=\"your_support_url\" class=\"button\">联系客服</a></div></div></body></html>", qrCode);
        sendSMS2EmailForOne(email, "账号更新通知", html);
    }

    @Override
    public void sendSMS2EmailForOneASSQLTaskRemind(String taskId, String to) throws EmailException, IOException, WriterException {
        // The task id is shown as plain text. The message tells the reader to open the task centre
        // by hand.
        String html = String
                .format("<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "    <title>慢SQL任务提醒</title>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "    <h1>慢SQL任务提醒</h1>\n" +
                        "    <p>您好，</p>\n" +
                        "    <p>有一个慢SQL任务需要您的关注。请根据以下慢SQL的ID前往个人任务中心查询任务并完成任务：</p>\n" +
                        "    <p><strong>任务ID:</strong> %s </p>\n" +
                        "    <p>请注意，此邮件未提供直接跳转链接，请手动前往慢SQL编排中心进行操作。</p>\n" +
                        "    <p>谢谢！</p>\n" +
                        "</body>\n" +
                        "</html>", taskId);
        sendSMS2EmailForOne(to,"任务提醒",html);
    }


    @Override
    public void sendEmailAsGCWarn(GCWarn gcWarn) throws EmailException {
        String html = Template.getGCWarnTemplate(gcWarn);
        // The hash field names are read as Objects and turned into strings with String.valueOf,
        // and every field becomes a To recipient of one message.
        sendEmail(html, "GC预警",redisTemplate.opsForHash().keys(WARN_EMAIL_MAP).stream().map(String::valueOf).toArray(String[]::new));
    }

    @Override
    public void sendEmailASDeadLockWarn(List<DeadLockWarn> deadLockWarns) throws EmailException {
        String html = Template.getDeadLockWarnTemplate(deadLockWarns);
        // Uses the same recipient set as the GC warning, so both warning types always reach the
        // same addresses.
        sendEmail(html,"死锁预警",redisTemplate.opsForHash().keys(WARN_EMAIL_MAP).stream().map(String::valueOf).toArray(String[]::new));
    }

    /**
     * The port is always written out and there is no trailing slash, so callers append paths that
     * start with "/".
     */
    private String getDestination(){
        return sysProperties.getProtocol() + "://" + sysProperties.getHost() + ":" + sysProperties.getPort();
    }
}
