/*
 * Stand-in server (see StandInServer): accounts, the user's own information and the creation of an
 * organisation, answering as the app's Account/* and User/* calls read them.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Accounts {

    private Accounts() {
    }

    static void register(StandInServer s) {
        s.open.put("Account/smsCode", call -> {
            s.sendSms(call.str("country_code"), call.str("mobile"));
            return "";
        });
        s.open.put("Account/mobileExistence", call -> {
            JSONObject data = new JSONObject();
            data.put("existence", findUser(s, call.str("country_code"), call.str("mobile")) != null);
            return data;
        });
        s.open.put("Account/smsCodeVerify", call -> {
            checkSms(s, call);
            return "";
        });
        s.open.put("Account/register", call -> {
            checkSms(s, call);
            String country = call.str("country_code");
            String mobile = call.str("mobile");
            if (findUser(s, country, mobile) != null) {
                throw new StandInServer.Fail(2, "该手机号已注册");
            }
            JSONObject user = new JSONObject(true);
            user.put("id", s.newId());
            user.put("country_code", country);
            user.put("mobile", mobile);
            user.put("password", call.str("password_transmit"));
            user.put("name", "");
            user.put("avatar", "");
            user.put("gender", 0);
            s.users.put(user.getLong("id"), user);
            return "";
        });
        s.open.put("Account/resetPassword", call -> {
            checkSms(s, call);
            JSONObject user = findUser(s, call.str("country_code"), call.str("mobile"));
            if (user == null) {
                throw new StandInServer.Fail(3, "该手机号未注册");
            }
            user.put("password", call.str("password_transmit"));
            return "";
        });
        s.open.put("Account/login", call -> {
            JSONObject user = findUser(s, call.str("country_code"), call.str("account"));
            if (user == null || !user.getString("password").equals(call.str("password_transmit"))) {
                throw new StandInServer.Fail(4, "账号或密码错误");
            }
            JSONObject info = userInfo(s, user);
            info.put("token", s.issueToken(user.getLongValue("id")));
            return info;
        });

        s.routes.put("User/info", call -> userInfo(s, call.user));
        s.routes.put("User/modifyPassword", call -> {
            call.user.put("password", call.str("password_transmit"));
            return "";
        });
        // the device's push registration id, where the server sends this user's pushes
        s.routes.put("User/updateRegid", call -> {
            call.user.put("regid", call.str("regid"));
            return "";
        });
        s.routes.put("User/createOrganization", call -> {
            JSONObject org = new JSONObject(true);
            long orgId = s.newId();
            org.put("id", orgId);
            org.put("name", call.str("name"));
            org.put("address", call.body.getString("address"));
            org.put("contact", call.body.getString("contact"));
            org.put("phone", call.body.getString("phone"));
            org.put("province_number", call.num("province_number"));
            org.put("city_number", call.num("city_number"));
            org.put("district_number", call.num("district_number"));
            // A new organisation has bought no service: its expiry stays 0.
            org.put("service_expire", 0);
            org.put("trial", 0);
            s.organizations.put(orgId, org);
            JSONObject department = new JSONObject(true);
            department.put("id", s.newId());
            department.put("organization_id", orgId);
            department.put("name", org.getString("name"));
            s.departments.put(department.getLong("id"), department);
            // The creator becomes its administrator (role 5).
            JSONObject member = addMember(s, call.user, orgId, department.getLongValue("id"), 5);
            return memberInfo(s, member);
        });
    }

    static JSONObject findUser(StandInServer s, String countryCode, String mobile) {
        for (JSONObject user : s.users.values()) {
            if (user.getString("mobile").equals(mobile) && user.getString("country_code").equals(countryCode)) {
                return user;
            }
        }
        return null;
    }

    private static void checkSms(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        String sent = s.smsCodeFor(call.str("country_code"), call.str("mobile"));
        if (sent == null || !sent.equals(call.str("sms_code"))) {
            throw new StandInServer.Fail(5, "验证码错误");
        }
    }

    static JSONObject addMember(StandInServer s, JSONObject user, long orgId, long departmentId, long roleId) {
        JSONObject member = new JSONObject(true);
        member.put("id", s.newId());
        member.put("user_id", user.getLongValue("id"));
        member.put("organization_id", orgId);
        member.put("department_id", departmentId);
        member.put("role_id", roleId);
        member.put("employee_number", "");
        member.put("point", 0);
        member.put("level", 1);
        member.put("create_time", System.currentTimeMillis() / 1000);
        s.members.put(member.getLong("id"), member);
        return member;
    }

    /** A member as MemberInfo reads it, with its user's name and its organisation and department. */
    static JSONObject memberInfo(StandInServer s, JSONObject member) {
        JSONObject info = new JSONObject(true);
        info.putAll(member);
        JSONObject user = s.users.get(member.getLong("user_id"));
        info.put("name", user.getString("name"));
        info.put("mobile", user.getString("mobile"));
        info.put("avatar", user.getString("avatar"));
        info.put("gender", user.getIntValue("gender"));
        info.put("organization", s.organizations.get(member.getLong("organization_id")));
        JSONObject department = s.departments.get(member.getLong("department_id"));
        info.put("department", department);
        info.put("department_name", department == null ? "" : department.getString("name"));
        return info;
    }

    /** A user as UserInfo reads it: no password, with each membership. */
    static JSONObject userInfo(StandInServer s, JSONObject user) {
        JSONObject info = new JSONObject(true);
        for (String key : new String[]{"id", "mobile", "name", "avatar", "gender", "unionid", "wechat"}) {
            info.put(key, user.get(key));
        }
        JSONArray list = new JSONArray();
        for (JSONObject member : s.members.values()) {
            if (member.getLongValue("user_id") == user.getLongValue("id")) {
                list.add(memberInfo(s, member));
            }
        }
        info.put("members", list);
        return info;
    }
}
