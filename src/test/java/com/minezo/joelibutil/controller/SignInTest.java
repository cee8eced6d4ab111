/*
 * Signs in through the API and reads full and reduced user info, then checks the repeat-login
 * refusal, sign-out, and the refusal of wrong passwords, unknown users and malformed tokens.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.support.ServiceTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SignInTest extends ServiceTest {

    @Test
    void signInInfoAndSignOutThroughTheEncryptedApi() throws Exception {
        // Removes the admin's Redis login entry so that the sign-in below is not refused as a
        // repeat login.
        stringRedisTemplate.delete("LOGIN:" + ADMIN_ID);
        Reply login = post("/user/login", Map.of("userName", ADMIN, "password", ADMIN_PASSWORD), null);
        assertEquals(200, login.code());
        String token = (String) login.data();

        JSONObject info = get("/user/getInfo", token).dataObject();
        assertEquals(ADMIN_ID, info.getString("id"));
        assertEquals("admin@joelib.local", info.getString("email"));
        // Full info leaves out the password; the simple info also drops the email.
        assertNull(info.get("password"));
        JSONObject simple = get("/user/getSimpleInfo", token).dataObject();
        assertEquals("管理员", simple.getString("nickName"));
        assertNull(simple.get("email"));

        assertEquals("不可以重复登录", post("/user/login", Map.of("userName", ADMIN, "password", ADMIN_PASSWORD), null).message());
        assertEquals(200, get("/user/anaLogin", token).code());

        assertEquals("退出登录成功", get("/user/logout", token).data());
        // After logout the same token is refused with error 1002 and no body.
        Reply refused = get("/user/getInfo", token);
        assertEquals("1002", refused.error);
        assertNull(refused.raw);
    }

    @Test
    void wrongPasswordOrUnknownUserIsRefused() throws Exception {
        assertEquals(500, post("/user/login", Map.of("userName", ADMIN, "password", "wrong"), null).code());
        assertEquals("用户名或密码错误", post("/user/login", Map.of("userName", "nobody", "password", "x"), null).message());
        // A string that is not a JWT is refused with the same 1002 error as a signed-out token.
        assertEquals("1002", get("/user/getInfo", "not-a-jwt").error);
    }
}
