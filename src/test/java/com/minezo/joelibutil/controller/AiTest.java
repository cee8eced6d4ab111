/*
 * Tests the AI help endpoints and the client class against a local AI service whose answers start
 * with a fixed prefix and a running message count. It covers the one-question error suggestion
 * with its length limit and its truncation flag, context questions with saved history and deletion
 * by relationship, and the client failing on a wrong key pair or a host that does not answer.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.ai.YiYanBaidu;
import com.minezo.joelibutil.config.AiConfig;
import com.minezo.joelibutil.support.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AI help through YiYanBaidu and the ERNIE stand-in of stubs/ernie.
 */
class AiTest extends ServiceTest {

    /**
     * Supplies the valid key pair, so the failing client below can reuse the real api key.
     */
    @Autowired
    private AiConfig aiConfig;

    @Test
    void errorSuggestionIsAskedInOneQuestionWithinTheLimit() throws Exception {
        String admin = admin();
        // With the path flag false, an over-long input is refused instead of cut, as the later
        // calls show.
        String answer = (String) post("/ai/suggestion/error/false", Map.of("methodSource", "int f() { return 1 / 0; }",
                "stackTrace", "java.lang.ArithmeticException: / by zero"), admin).data();
        assertTrue(answer.startsWith("ERNIE-STUB 第1条消息"), answer);
        // both parts travel compressed (ZipTool.compressString drops the whitespace)
        assertTrue(answer.contains("intf(){return1/0;}") && answer.contains("/byzero"), answer);

        // With the flag true and a source beginning with the old-source marker, this fixed reply
        // comes back.
        assertEquals("# 废旧源码不需要分析", post("/ai/suggestion/error/true", Map.of("methodSource",
                "# 错误发生在更新前的源码, 无法查看 \n # 否则: 请查看GIT分支版本查看", "stackTrace", "x"), admin).data());

        // 700 repeats of a 19-character frame give 13,300 characters, past the limit.
        String longTrace = "at a.B.c(B.java:1) ".repeat(700);
        assertEquals("字符超长, 请减少字符", post("/ai/suggestion/error/false", Map.of("methodSource", "void g() {}",
                "stackTrace", longTrace), admin).message());
        // With the flag true, the trace is cut to fit while the source stays whole.
        String cut = (String) post("/ai/suggestion/error/true", Map.of("methodSource", "void g() {}", "stackTrace", longTrace), admin).data();
        assertTrue(cut.contains("voidg(){}") && cut.length() < longTrace.length(), cut.substring(0, 80));
    }

    @Test
    void questionsAreAskedWithTheirHistorySavedListedAndDeleted() throws Exception {
        String admin = admin();
        String userId = "ai-" + UUID.randomUUID().toString().substring(0, 8);
        // The first question goes with empty history; the reply holds two ids, one for the
        // question and one for the answer.
        JSONObject first = post("/ai/getAnswer/byQuestion", Map.of("userId", userId, "newestContent", "什么是JVM",
                "contents", List.of(), "answers", List.of()), admin).dataObject();
        assertEquals("ERNIE-STUB 第1条消息, 回答: 什么是JVM", first.getString("result"));
        assertEquals(2, first.getJSONArray("ids").size());
        // The second call resends the earlier pair, so the service sees three messages and numbers
        // this one 3.
        JSONObject second = post("/ai/getAnswer/byQuestion", Map.of("userId", userId, "newestContent", "那GC呢",
                "contents", List.of("什么是JVM"), "answers", List.of(first.getString("result"))), admin).dataObject();
        assertEquals("ERNIE-STUB 第3条消息, 回答: 那GC呢", second.getString("result"));

        JSONArray history = get("/ai/history/" + userId, admin).dataArray();
        // History holds both turns, oldest first, with role 0 for questions and 1 for answers;
        // both rows of a turn share its relationship.
        assertEquals(4, history.size());
        assertEquals("什么是JVM", history.getJSONObject(0).getString("content"));
        assertEquals(0, history.getJSONObject(0).getIntValue("role"));
        assertEquals(1, history.getJSONObject(1).getIntValue("role"));
        assertEquals(first.getString("relationship"), history.getJSONObject(1).getString("relationship"));

        // Deleting by relationship removes the first turn's two rows; a second delete finds
        // nothing and fails with 500.
        assertEquals(200, get("/ai/del/" + first.getString("relationship"), admin).code());
        assertEquals(500, get("/ai/del/" + first.getString("relationship"), admin).code());
        JSONArray left = get("/ai/history/" + userId, admin).dataArray();
        assertEquals(2, left.size());
        assertEquals("那GC呢", left.getJSONObject(0).getString("content"));
    }

    @Test
    void aWrongKeyPairGetsNoAnswer() {
        // The right api key with a wrong secret key must throw IllegalStateException instead of
        // answering.
        AiConfig wrong = new AiConfig();
        wrong.setApiKey(aiConfig.getApiKey());
        wrong.setSecurityKey("not-the-secret");
        YiYanBaidu client = new YiYanBaidu(wrong, "http://127.0.0.1:8190");
        assertThrows(IllegalStateException.class, () -> client.askStandAlone("hi"));
        // a host that does not answer fails the question once
        assertThrows(IllegalStateException.class, () -> new YiYanBaidu(aiConfig, "http://127.0.0.1:1").askStandAlone("hi"));
    }
}
