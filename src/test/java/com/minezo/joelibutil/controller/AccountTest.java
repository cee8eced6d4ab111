/*
 * Drives the account endpoints over HTTP through the ServiceTest helpers: registration by
 * invitation or by the default code, its duplicate and missing-field rules, roles and permissions
 * with their bindings, and profile changes confirmed through a mailed link. Each test builds its
 * own names from a random 8-character prefix, so reruns do not collide with users made earlier.
 * The asserted messages are the server's own replies, so changing their wording breaks these
 * tests.
 */
package com.minezo.joelibutil.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.support.ServiceTest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Registration, roles, permissions, their links and users, through the running service.
 */
class AccountTest extends ServiceTest {

    /**
     * These are the first 8 characters of a random UUID, all hex digits, since the first hyphen
     * comes after them.
     */
    private static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Every field derives from name, so a second registration with the same name collides on every
     * unique field, and changing one field at a time reaches each uniqueness check in turn.
     */
    private Map<String, String> registration(String name, String code) {
        Map<String, String> body = new HashMap<>();
        body.put("username", name);
        body.put("nickname", "nick" + name);
        body.put("password", "pw" + name);
        body.put("email", name + "@joelib.local");
        body.put("phone", "139" + Math.abs(name.hashCode()));
        body.put("invitedCode", code);
        return body;
    }

    /** Registers a user with the default code and answers its id. */
    private String registerUser(String name) throws Exception {
        // Registration needs no token, and its reply carries a message rather than the id, so the
        // id is then looked up by user name in the admin's user list.
        assertEquals(200, post("/user/register", registration(name, "$23nn"), null).code());
        return get("/user/get/users", admin()).dataArray().stream().map(JSONObject.class::cast)
                .filter(u -> name.equals(u.getString("userName"))).findFirst().orElseThrow().getString("id");
    }

    @Test
    void registrationByInvitationMailsTheApproverAndThenTheCode() throws Exception {
        // The approver list needs no token and lists ADMIN_ID first.
        JSONArray checkPeople = get("/user/get/checkPeople", null).dataArray();
        assertEquals(ADMIN_ID, checkPeople.getJSONObject(0).getString("id"));

        String name = "u" + unique();
        String email = name + "@joelib.local";
        // Counting the approver's mails first lets the wait target exactly one more.
        int approverMails = mails("admin@joelib.local").size();
        assertEquals(200, post("/email/want/invited", Map.of("email", email, "cause", "加入团队", "approvalId", ADMIN_ID), null).code());
        JSONArray toApprover = awaitMails("admin@joelib.local", approverMails + 1, 5);
        // The newest mail is the last one, and its text must hold the approval link built from the
        // email and the approver id.
        String approval = mailText(toApprover.getJSONObject(toApprover.size() - 1));
        assertTrue(approval.contains("/user/invited/" + email + "/" + ADMIN_ID), approval);

        // Following that link without a token mails the code to the applicant.
        assertEquals("发送邀请码成功", get("/user/invited/" + email + "/" + ADMIN_ID, null).data());
        // The code is the first word wrapped in strong tags in the applicant's mail.
        Matcher code = Pattern.compile("<strong>(\\w+)</strong>").matcher(mailText(awaitMails(email, 1, 5).getJSONObject(0)));
        assertTrue(code.find());

        // A wrong code is refused before the right one is tried, so the name is still free for the
        // real registration.
        assertEquals("违规注册", post("/user/register", registration(name, "wrong"), null).message());
        assertEquals("注册成功", post("/user/register", registration(name, code.group(1)), null).data());
        JSONObject user = get("/user/get/users", admin()).dataArray().stream().map(JSONObject.class::cast)
                .filter(u -> name.equals(u.getString("userName"))).findFirst().orElseThrow();
        // A user registered by invitation records the approver as creator and gets roleId -1.
        assertEquals(ADMIN_ID, user.getString("createBy"));
        assertEquals("-1", user.getString("roleId"));
        // A non-empty token shows the new account can log in.
        assertFalse(login(name, "pw" + name).isEmpty());
    }

    @Test
    void registrationRulesForDuplicatesMissingFieldsAndTheDefaultCode() throws Exception {
        String name = "d" + unique();
        // With only the username given, the incomplete form is refused.
        assertEquals("信息填写不完善", post("/user/register", Map.of("username", name), null).message());
        String id = registerUser(name);
        // With the default code, the creator is this fixed id rather than the admin.
        assertEquals("1792822890089938944", get("/user/get/users", admin()).dataArray().stream().map(JSONObject.class::cast)
                .filter(u -> id.equals(u.getString("id"))).findFirst().orElseThrow().getString("createBy"));

        Map<String, String> again = registration(name, "$23nn");
        // Each retry changes the field the previous reply named, so the checks must run in order:
        // username, nickname, email, then phone.
        assertEquals("用户名发生了重复", post("/user/register", again, null).message());
        again.put("username", "o" + name);
        assertEquals("昵称发生了重复", post("/user/register", again, null).message());
        again.put("nickname", "o" + name);
        assertEquals("邮箱发生了重复", post("/user/register", again, null).message());
        again.put("email", "o" + name + "@joelib.local");
        assertEquals("手机号发生了重复", post("/user/register", again, null).message());
    }

    @Test
    void rolesPermissionsLinksAndUsers() throws Exception {
        String admin = admin();
        // Requests missing required role or permission fields are refused with these messages.
        assertEquals("缺少角色名称或角色描述", post("/user/add/role", Map.of("roleName", "r"), admin).message());
        assertEquals("权限信息缺失, 无法创建", post("/user/add/permission", Map.of("permissionName", "p"), admin).message());
        JSONObject role = post("/user/add/role", Map.of("roleName", "r" + unique(), "role", "reader", "description", "读"), admin).dataObject();
        String roleId = role.getString("id");
        // The creator of the new role is the admin whose token made the call.
        assertEquals(ADMIN_ID, role.getString("createBy"));
        // p1's permission is the one that later lets the user call /user/get/role; p2 stays
        // unbound to the role.
        String p1 = post("/user/add/permission", Map.of("permissionName", "p1", "permission", "GETgetAllRoles", "description", "d"), admin).dataObject().getString("id");
        String p2 = post("/user/add/permission", Map.of("permissionName", "p2", "permission", "GETgetAllUsers", "description", "d"), admin).dataObject().getString("id");
        assertTrue(get("/user/get/role", admin).dataArray().stream().anyMatch(r -> roleId.equals(((JSONObject) r).getString("id"))));
        assertTrue(get("/user/get/permission/1/1000", admin).dataObject().getIntValue("total") >= 2);
        // The path segments are page number and page size, so a size of 1 returns one row.
        assertEquals(1, get("/user/get/permission/1/1", admin).dataObject().getJSONArray("list").size());

        assertEquals(200, get("/user/bindPR/" + roleId + "/" + p1, admin).code());
        // Binding the same role and permission twice is refused.
        assertEquals("不能重复绑定", get("/user/bindPR/" + roleId + "/" + p1, admin).message());
        assertEquals(p1, get("/user/get/permission/byRoleId/" + roleId, admin).dataArray().getJSONObject(0).getString("id"));
        assertEquals(roleId, get("/user/get/role/byPermissionId/" + p1, admin).dataArray().getJSONObject(0).getString("id"));
        assertEquals(0, get("/user/get/role/byPermissionId/" + p2, admin).dataArray().size());
        // noBind lists the permissions not bound to the role: p2 is in it, p1 is not.
        JSONArray noBind = get("/user/get/permission/noBind/1/1000/" + roleId, admin).dataObject().getJSONArray("list");
        assertTrue(noBind.stream().anyMatch(p -> p2.equals(((JSONObject) p).getString("id"))));
        assertFalse(noBind.stream().anyMatch(p -> p1.equals(((JSONObject) p).getString("id"))));
        // A bound permission cannot be deleted; unbinding and rebinding then show both directions
        // work.
        assertEquals("不可以删除绑定过角色的权限", get("/user/del/permission/" + p1, admin).message());
        assertEquals(200, get("/user/unbindPR/" + roleId + "/" + p1, admin).code());
        assertEquals(0, get("/user/get/permission/byRoleId/" + roleId, admin).dataArray().size());
        assertEquals(200, get("/user/bindPR/" + roleId + "/" + p1, admin).code());

        assertEquals(200, post("/user/update/role", Map.of("id", roleId, "description", "只读"), admin).code());
        assertEquals(200, post("/user/update/permission", Map.of("id", p2, "description", "全部用户"), admin).code());
        // Role id 1 and id -1 are refused for update and delete.
        assertEquals("无权更新超级管理员或其他系统用户", post("/user/update/role", Map.of("id", "1", "roleName", "x"), admin).message());
        assertEquals("无权删除超级管理员或其他系统用户", get("/user/del/-1", admin).message());

        String name = "b" + unique();
        String userId = registerUser(name);
        // Code 500 means the user has no role yet; after binding, the same check answers 200.
        assertEquals(500, get("/user/judge/user/bind/role/" + userId, admin).code());
        assertEquals(200, get("/user/bind/roleAndUser/" + roleId + "/" + userId, admin).code());
        assertEquals(200, get("/user/judge/user/bind/role/" + userId, admin).code());
        assertEquals(userId, get("/user/getUsers/" + roleId, admin).dataArray().getJSONObject(0).getString("id"));
        // A role bound to a user cannot be deleted until the user is unbound.
        assertEquals("该角色已经绑定过用户, 不可以删除", get("/user/del/" + roleId, admin).message());

        // the role's permission opens its handler and no other
        String userToken = login(name, "pw" + name);
        assertEquals(200, get("/user/get/role", userToken).code());
        // The denied call carries error 1003.
        assertEquals("1003", get("/user/get/users", userToken).error);

        // The update records the admin as updateBy; the phone takes a fresh value, so the phone
        // uniqueness check passes.
        assertEquals(200, post("/user/update/user/bySuperman", Map.of("id", userId, "status", "0", "phone", "138" + unique().hashCode()), admin).code());
        assertEquals(ADMIN_ID, get("/user/get/users", admin).dataArray().stream().map(JSONObject.class::cast)
                .filter(u -> userId.equals(u.getString("id"))).findFirst().orElseThrow().getString("updateBy"));
        // Teardown runs in dependency order: unbind the user, delete the role, which also drops
        // its permission links, then the permission and the user.
        assertEquals(200, get("/user/unbind/roleAndUser/" + userId, admin).code());
        assertEquals(500, get("/user/judge/user/bind/role/" + userId, admin).code());
        assertEquals(200, get("/user/del/" + roleId, admin).code());
        assertEquals(0, get("/user/get/role/byPermissionId/" + p1, admin).dataArray().size());
        assertEquals(200, get("/user/del/permission/" + p1, admin).code());
        assertEquals(200, get("/user/del/user/" + userId, admin).code());
        assertFalse(get("/user/get/users", admin).dataArray().stream().anyMatch(u -> userId.equals(((JSONObject) u).getString("id"))));
    }

    @Test
    void profileChangeIsAppliedThroughTheMailedLink() throws Exception {
        String name = "p" + unique();
        String userId = registerUser(name);
        String token = login(name, "pw" + name);
        // The admin requests a password change, which is not applied until the mailed link is
        // followed.
        assertEquals(200, post("/user/attempt/update/user", Map.of("id", userId, "password", "changed1"), admin()).code());
        // The link travels inside a QR code in the mail.
        String link = qrText(mailText(awaitMails(name + "@joelib.local", 1, 5).getJSONObject(0)));
        // Only the path is kept, so the request goes to the test server whatever host the link
        // names.
        String path = link.substring(link.indexOf("/user/update/user"));
        assertEquals("更新成功", get(path, null).data());
        // The link works once; a second use is refused.
        assertEquals("更新凭证已失效", get(path, null).message());
        get("/user/logout", token);
        // Logging in with changed1 shows the new password took effect.
        assertFalse(login(name, "changed1").isEmpty());
    }
}
