/*
 * Stand-in server (see StandInServer): paths of the app's Profile area: the user's own details and the
 * WeChat sign-in and binding. WeChat itself is not rebuilt: the server would trade the app's auth code
 * with WeChat for the user's unionid; here the code names the WeChat identity (one code, one unionid).
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;

final class Profile {

    /** Answer of Account/wechatLogin for a WeChat no account is bound to (the app reads the unionid). */
    static final int WECHAT_NOT_BOUND = 20058;

    private Profile() {
    }

    static void register(StandInServer s) {
        // The home tab's own update check, answered from the version the update host offers.
        s.routes.put("System/checkUpdate", call -> {
            if (s.latestVersion.getIntValue("vercode") <= call.num("version_code")) {
                return null;
            }
            JSONObject data = new JSONObject(true);
            data.put("version", s.latestVersion.getString("vername"));
            data.put("url", s.latestVersion.getString("url"));
            return data;
        });
        s.routes.put("User/updateInfo", call -> {
            for (String key : new String[]{"avatar", "name"}) {
                if (call.body.containsKey(key)) {
                    call.user.put(key, call.str(key));
                }
            }
            if (call.body.containsKey("gender")) {
                call.user.put("gender", (int) call.num("gender"));
            }
            return "";
        });

        s.open.put("Account/wechatUnionid", call -> unionidOf(call.str("code")));
        s.open.put("Account/wechatLogin", call -> {
            JSONObject answer = unionidOf(call.str("code"));
            JSONObject user = boundTo(s, answer.getString("unionid"));
            if (user == null) {
                throw new StandInServer.Fail(WECHAT_NOT_BOUND, "该微信未绑定手机号", answer);
            }
            JSONObject info = Accounts.userInfo(s, user);
            info.put("token", s.issueToken(user.getLongValue("id")));
            return info;
        });
        // binds a WeChat to a mobile number on the login screen: an existing account keeps its
        // password, a new number becomes an account with the password given
        s.open.put("Account/wechatLink", call -> {
            String country = call.str("country_code");
            String mobile = call.str("mobile");
            String sent = s.smsCodeFor(country, mobile);
            if (sent == null || !sent.equals(call.str("sms_code"))) {
                throw new StandInServer.Fail(5, "验证码错误");
            }
            String unionid = call.str("unionid");
            JSONObject user = Accounts.findUser(s, country, mobile);
            if (user == null) {
                user = new JSONObject(true);
                user.put("id", s.newId());
                user.put("country_code", country);
                user.put("mobile", mobile);
                user.put("password", call.str("password_transmit"));
                user.put("name", "");
                user.put("avatar", "");
                user.put("gender", 0);
                s.users.put(user.getLong("id"), user);
            }
            link(s, user, unionid);
            JSONObject info = Accounts.userInfo(s, user);
            info.put("token", s.issueToken(user.getLongValue("id")));
            return info;
        });
        s.routes.put("User/wechatLink", call -> {
            link(s, call.user, call.str("unionid"));
            return "";
        });
        s.routes.put("User/wechatUnlink", call -> {
            call.user.remove("unionid");
            call.user.remove("wechat");
            return "";
        });
    }

    /** The WeChat identity an auth code stands for. */
    static JSONObject unionidOf(String code) {
        JSONObject answer = new JSONObject(true);
        answer.put("unionid", "o" + StandInServer.md5("wechat:" + code).substring(0, 27));
        return answer;
    }

    static JSONObject boundTo(StandInServer s, String unionid) {
        for (JSONObject user : s.users.values()) {
            if (unionid.equals(user.getString("unionid"))) {
                return user;
            }
        }
        return null;
    }

    private static void link(StandInServer s, JSONObject user, String unionid) throws StandInServer.Fail {
        JSONObject bound = boundTo(s, unionid);
        if (bound != null && bound != user) {
            throw new StandInServer.Fail(6, "该微信已绑定其他账号");
        }
        JSONObject wechat = new JSONObject(true);
        wechat.put("id", user.getLongValue("id"));
        wechat.put("unionid", unionid);
        wechat.put("nickname", "微信用户" + unionid.substring(unionid.length() - 4));
        wechat.put("headimgurl", "");
        user.put("unionid", unionid);
        user.put("wechat", wechat);
    }
}
