/*
 * Talks to the ERNIE chat service over HTTP. Each chat call first posts the configured api key and
 * secret to the token path to obtain an access_token, then posts the conversation to the chat path
 * with that token in the query string. Both requests go through post, which expects the HTTP
 * helper's reply to parse as an AjaxResult with code 200 and hands back its data as text; any
 * other reply throws IllegalStateException. The chat text is then parsed into YiYanResp. No token
 * is kept between calls, so every question makes two requests.
 */
package com.minezo.joelibutil.ai;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.minezo.joelibutil.config.AiConfig;
import com.minezo.joelibutil.pojo.AjaxResult;
import com.minezo.joelibutil.util.orign.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 百度文心一言(ERNIE)的客户端: 先用 apiKey/securityKey 换取 access_token, 再调用对话接口
 */
@Component
public class YiYanBaidu {
    /**
     * Both paths are String.format templates whose %s slots are filled in order, then appended to
     * baseUrl by post.
     */
    private static final String TOKEN_PATH = "/oauth/2.0/token?grant_type=client_credentials&client_id=%s&client_secret=%s";

    private static final String CHAT_PATH = "/rpc/2.0/ai_custom/v1/wenxinworkshop/chat/completions?access_token=%s";

    private static final String USER = "user";

    private static final String ASSISTANT = "assistant";

    private final AiConfig aiConfig;

    private final String baseUrl;

    /**
     * baseUrl comes from common.ai.base-url, with a default in the annotation; paths begin with a
     * slash and are concatenated directly, so the configured value should not end with one.
     */
    public YiYanBaidu(AiConfig aiConfig, @Value("${common.ai.base-url:https://aip.baidubce.com}") String baseUrl) {
        this.aiConfig = aiConfig;
        this.baseUrl = baseUrl;
    }

    /**
     * 单独提问, 不带上下文
     */
    public YiYanResp askStandAlone(String question) {
        // With contents null, size is 0 and the message list holds only the question; the four
        // tuning values and the user id go into the body as null.
        return askBaseOnText(question, null, null, null, null, null, null);
    }

    /**
     * 基于上下文提问: contents 与 answers 按顺序交替作为用户与 AI 的发言, 最后是 newest
     */
    public YiYanResp askBaseOnText(String newest, List<String> contents, List<String> answers,
                                   Float temperature, Float topP, Float penaltyScore, String userId) {
        List<Map<String, String>> messages = new ArrayList<>();
        // Pairs contents[i] with answers[i]. For example, contents [a, b] and answers [x] give
        // user a, assistant x, user b, then user newest; extra answers beyond contents are
        // ignored.
        int size = contents == null ? 0 : contents.size();
        for (int i = 0; i < size; i++) {
            messages.add(message(USER, contents.get(i)));
            if (answers != null && i < answers.size()) {
                messages.add(message(ASSISTANT, answers.get(i)));
            }
        }
        // The newest question is always the last user message.
        messages.add(message(USER, newest));
        Map<String, Object> body = new HashMap<>();
        body.put("messages", messages);
        body.put("temperature", temperature);
        body.put("top_p", topP);
        body.put("penalty_score", penaltyScore);
        body.put("user_id", userId);
        // The token request must succeed before the chat request is sent; a failure in either
        // surfaces as IllegalStateException from post.
        String resp = post(String.format(CHAT_PATH, getAccessToken()), body);
        return JSON.parseObject(resp, YiYanResp.class);
    }

    private String getAccessToken() {
        String resp = post(String.format(TOKEN_PATH, aiConfig.getApiKey(), aiConfig.getSecurityKey()), null);
        // The token reply is read as a JSON object; a missing access_token yields null, which
        // String.format writes into the chat path as the text null.
        return JSON.parseObject(resp).getString("access_token");
    }

    private String post(String path, Object body) {
        AjaxResult result = JSON.parseObject(HttpUtils.doPost(baseUrl + path, body), AjaxResult.class);
        // A reply that does not parse to an AjaxResult, or any code other than 200, aborts the
        // call with the result's message, or null when there is none.
        if (result == null || result.getCode() != AjaxResult.SUCCESS) {
            throw new IllegalStateException("ERNIE请求失败: " + (result == null ? null : result.getMessage()));
        }
        // String.valueOf turns the data back into text for the next parse; null data becomes the
        // text null.
        return String.valueOf(result.getData());
    }

    /**
     * Builds one chat message with the role and content keys the chat body expects.
     */
    private static Map<String, String> message(String role, String content) {
        Map<String, String> message = new HashMap<>();
        message.put("role", role);
        message.put("content", content);
        return message;
    }

    /**
     * 对话接口的返回
     */
    @Data
    public static class YiYanResp {
        private String id;

        /**
         * The answer text; on failure it is empty and errorMsg carries the service's message.
         */
        private String result;

        /**
         * Maps the service's snake_case error_msg key onto this field.
         */
        @JSONField(name = "error_msg")
        private String errorMsg;
    }
}
