/*
 * Walks one warning-mail address through its whole life against the email endpoints. It covers
 * failed sends to an unusable address, a successful bind mail whose QR link confirms the binding,
 * GC and deadlock warning mails, and unbinding with a wrong and then the right bound password.
 * Mails are read back through awaitMails, mailText and qrText from the shared test base. Indexes 0
 * to 2 rely on the bind, GC and deadlock mails arriving in that order.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.minezo.joelibutil.support.ServiceTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Warning-mail addresses and the GC and deadlock warning mails.
 */
class EmailTest extends ServiceTest {

    @Test
    void warningAddressIsBoundConfirmedWarnedAndCancelled() throws Exception {
        String admin = admin();
        // a failed send leaves the address free for another try
        String typo = "ops " + UUID.randomUUID().toString().substring(0, 8);
        assertEquals("发生了未知错误", post("/email/confirm/bound/send", Map.of("to", typo, "subject", "绑定", "boundId", "pw1"), admin).message());
        assertEquals("发生了未知错误", post("/email/confirm/bound/send", Map.of("to", typo, "subject", "绑定", "boundId", "pw1"), admin).message());

        String email = "ops+" + UUID.randomUUID().toString().substring(0, 8) + "@joelib.local";
        // The address is URL-encoded because a raw '+' would read as a space in the query string.
        String query = "/email/confirm/bound?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
        assertEquals("尚未绑定, 不能确认", get(query, admin).message());
        assertEquals(200, post("/email/confirm/bound/send", Map.of("to", email, "subject", "绑定", "boundId", "pw1"), admin).code());
        assertEquals("不能重复绑定", post("/email/confirm/bound/send", Map.of("to", email, "subject", "绑定", "boundId", "pw1"), admin).message());
        // Waits for exactly one mail to this address and pulls the confirm link out of the QR
        // image it carries.
        String link = qrText(mailText(awaitMails(email, 1, 5).getJSONObject(0)));
        assertTrue(link.contains(query + "&bindRandomKey="), link);
        assertEquals("该二维码已过期", get(query + "&bindRandomKey=wrong", admin).message());
        // Before the link is visited, the address is not judged bound.
        assertEquals(500, post("/email/judge/bound", Map.of("email", email), admin).code());
        // Only the path from /email/confirm onward is replayed against the test server, whatever
        // host the mail put in front of it.
        assertEquals("绑定成功, 请返回页面点击确认", get(link.substring(link.indexOf("/email/confirm")), admin).data());
        assertEquals(200, post("/email/judge/bound", Map.of("email", email), admin).code());

        assertEquals(200, post("/email/gc/warn", Map.of("reason", "老年代已满"), admin).code());
        assertEquals(200, post("/email/deadLock/warn", List.of(Map.of("threadId", "7", "threadName", "worker-7",
                "lockName", "lockA", "lockOwnerId", "8", "lockOwnerName", "worker-8")), admin).code());
        JSONArray mails = awaitMails(email, 3, 5);
        assertEquals("GC预警", mails.getJSONObject(1).getString("subject"));
        String gc = mailText(mails.getJSONObject(1));
        // No custom text has been set, so the GC mail carries the default placeholder next to the
        // given reason.
        assertTrue(gc.contains("老年代已满") && gc.contains("暂未设置信息"), gc);
        assertTrue(mailText(mails.getJSONObject(2)).contains("worker-8"));

        assertEquals("绑定密码错误, 不能解绑", post("/email/cancel/bound", Map.of("email", email, "boundId", "wrong"), admin).message());
        assertEquals("解绑成功", post("/email/cancel/bound", Map.of("email", email, "boundId", "pw1"), admin).data());
        assertEquals(500, post("/email/judge/bound", Map.of("email", email), admin).code());
    }
}
