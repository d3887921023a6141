/*
 * Stand-in server (see StandInServer): paths of the app's Members area - a member's details, their
 * department, role and removal, leaving an organisation, invitations by phone (sent, accepted,
 * withdrawn), deleting a department, likes and points - answering as the app's Organization/*,
 * User/*, Like/* and Point/* calls read them (MemberInfo, UserInfo, ApplyInfo, LevelInfo).
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Registers handlers for member, invitation, department, like, point, industry-list and dissolve
 * paths, and changes the shared maps on StandInServer. Most handlers find the caller through
 * member or admin, and check targets with target, department and below before changing anything.
 * memberDepartmentManage checks every id before it moves any member. Invitations are application
 * records with status 3, which becomes 0 when withdrawn, 1 when accepted (adding a role-7 member)
 * and 5 when refused. addPoint keeps points on the member record, and the level rises once for
 * each fivefold step from 25: a total of 130 passes 25 and 125, giving level 3.
 */
final class Members {

    private Members() {
    }

    static void register(StandInServer s) {
        s.routes.put("Organization/memberInfo", call -> Accounts.memberInfo(s, target(s, call, member(s, call))));
        s.routes.put("Organization/updateMemberInfo", call -> {
            member(s, call).put("employee_number", call.str("employee_number"));
            return "";
        });
        s.routes.put("Organization/memberDepartmentManage", call -> {
            JSONObject admin = admin(s, call);
            JSONObject department = department(s, admin, call.num("department_id"));
            JSONArray ids = call.body.getJSONArray("member_ids");
            if (ids == null) {
                throw new StandInServer.Fail(1, "缺少参数 member_ids");
            }
            for (int i = 0; i < ids.size(); i++) {
                JSONObject member = s.members.get(ids.getLongValue(i));
                if (member == null || member.getLongValue("organization_id") != admin.getLongValue("organization_id")) {
                    throw new StandInServer.Fail(13, "成员不存在");
                }
                below(admin, member);
            }
            for (int i = 0; i < ids.size(); i++) {
                s.members.get(ids.getLongValue(i)).put("department_id", department == null ? 0 : department.getLongValue("id"));
            }
            return "";
        });
        s.routes.put("Organization/memberRoleManage", call -> {
            JSONObject admin = admin(s, call);
            JSONObject member = target(s, call, admin);
            long roleId = call.num("role_id");
            // The administrator (5) gives roles 8, 6 or 7; an assistant (8) only 6 or 7; role 5 stays.
            if (member.getLongValue("role_id") == 5 || (roleId != 6 && roleId != 7 && (roleId != 8 || admin.getLongValue("role_id") != 5))) {
                throw new StandInServer.Fail(12, "没有权限");
            }
            below(admin, member);
            member.put("role_id", roleId);
            return "";
        });
        s.routes.put("Organization/deleteMember", call -> {
            JSONObject caller = member(s, call);
            JSONObject member = target(s, call, caller);
            long role = caller.getLongValue("role_id");
            // A department administrator removes only ordinary members of their own department.
            boolean allowed = role == 5 || role == 8
                    || (role == 6 && member.getLongValue("role_id") == 7 && member.getLongValue("department_id") == caller.getLongValue("department_id"));
            if (!allowed || member == caller) {
                throw new StandInServer.Fail(12, "没有权限");
            }
            below(caller, member);
            s.members.remove(member.getLong("id"));
            return "";
        });
        s.routes.put("User/quit", call -> {
            JSONObject member = Organizations.memberOf(s, call.user, call.num("organization_id"));
            if (member == null) {
                throw new StandInServer.Fail(9, "不是该机构成员");
            }
            if (member.getLongValue("role_id") == 5) {
                throw new StandInServer.Fail(14, "管理员不能退出机构");
            }
            s.members.remove(member.getLong("id"));
            return "";
        });

        // invitations: an ApplyInfo with an inviting member, status 3 until the user answers
        s.routes.put("Organization/searchUser", call -> {
            JSONObject admin = Organizations.managedMember(s, call);
            String keyword = call.str("keyword");
            JSONArray list = new JSONArray();
            for (JSONObject user : s.users.values()) {
                if (!keyword.isEmpty() && user.getString("mobile").contains(keyword)) {
                    JSONObject info = Accounts.userInfo(s, user);
                    info.remove("members");
                    long orgId = admin.getLongValue("organization_id");
                    info.put("joined", Organizations.memberOf(s, user, orgId) == null ? 0 : 1);
                    info.put("applied", pending(s, user, orgId, 2) == null ? 0 : 1);
                    info.put("invited", pending(s, user, orgId, 3) == null ? 0 : 1);
                    list.add(info);
                }
            }
            return list;
        });
        s.routes.put("Organization/inviteToJoin", call -> {
            JSONObject admin = Organizations.managedMember(s, call);
            long orgId = admin.getLongValue("organization_id");
            JSONObject user = s.users.get(call.num("user_id"));
            if (user == null) {
                throw new StandInServer.Fail(15, "用户不存在");
            }
            if (Organizations.memberOf(s, user, orgId) != null) {
                throw new StandInServer.Fail(7, "已加入该机构");
            }
            JSONObject department = department(s, admin, call.num("department_id"));
            JSONObject invite = pending(s, user, orgId, 3);
            if (invite == null) {
                invite = new JSONObject(true);
                invite.put("mjid", s.newId());
                invite.put("status", 3);
                invite.put("user_id", user.getLongValue("id"));
                invite.put("organization_id", orgId);
                s.applications.put(invite.getLong("mjid"), invite);
            }
            invite.put("department_id", department == null ? 0 : department.getLongValue("id"));
            invite.put("invite_member_id", admin.getLongValue("id"));
            invite.put("invite_user_id", call.user.getLongValue("id"));
            invite.put("create_time", System.currentTimeMillis() / 1000);
            return "";
        });
        s.routes.put("Organization/revokeInvite", call -> {
            JSONObject admin = Organizations.managedMember(s, call);
            JSONObject invite = s.applications.get(call.num("mjid"));
            if (invite == null || invite.getLongValue("organization_id") != admin.getLongValue("organization_id")
                    || invite.getIntValue("status") != 3) {
                throw new StandInServer.Fail(8, "邀请不存在或已处理");
            }
            invite.put("status", 0);
            return "";
        });
        s.routes.put("User/approveInvite", call -> {
            JSONObject invite = s.applications.get(call.num("mjid"));
            if (invite == null || invite.getLongValue("user_id") != call.user.getLongValue("id")
                    || invite.getIntValue("status") != 3) {
                throw new StandInServer.Fail(8, "邀请不存在或已处理");
            }
            long orgId = invite.getLongValue("organization_id");
            if (call.num("pass") == 1) {
                if (Organizations.memberOf(s, call.user, orgId) == null) {
                    Accounts.addMember(s, call.user, orgId, invite.getLongValue("department_id"), 7);
                }
                invite.put("status", 1);
            } else {
                invite.put("status", 5);
            }
            return "";
        });

        s.routes.put("Organization/deleteDepartment", call -> {
            JSONObject admin = admin(s, call);
            JSONObject department = department(s, admin, call.num("department_id"));
            if (department == null) {
                throw new StandInServer.Fail(11, "部门不存在");
            }
            // Its members stay in the organisation without a department (id 0).
            for (JSONObject member : s.members.values()) {
                if (member.getLongValue("department_id") == department.getLongValue("id")) {
                    member.put("department_id", 0);
                }
            }
            s.departments.remove(department.getLong("id"));
            return "";
        });

        // likes: one record per like, at most one a day from a member to another
        s.routes.put("Like/likedCount", call -> {
            JSONObject caller = member(s, call);
            JSONObject target = target(s, call, caller);
            JSONObject answer = new JSONObject(true);
            int count = 0;
            for (JSONObject like : s.likes.values()) {
                count += like.getLongValue("target_member_id") == target.getLongValue("id") ? 1 : 0;
            }
            answer.put("count", count);
            answer.put("like", likedToday(s, caller, target) ? 1 : 0);
            // the app reads this answer as a JSON text
            return JSON.toJSONString(answer);
        });
        s.routes.put("Like/like", call -> {
            JSONObject caller = member(s, call);
            JSONObject target = s.members.get(call.num("target_member_id"));
            if (target == null || target.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
                throw new StandInServer.Fail(13, "成员不存在");
            }
            if (likedToday(s, caller, target)) {
                throw new StandInServer.Fail(16, "今天已点赞");
            }
            JSONObject like = new JSONObject(true);
            like.put("id", s.newId());
            like.put("organization_id", caller.getLongValue("organization_id"));
            like.put("member_id", caller.getLongValue("id"));
            like.put("target_member_id", target.getLongValue("id"));
            like.put("type", call.num("type"));
            like.put("create_time", System.currentTimeMillis() / 1000);
            s.likes.put(like.getLong("id"), like);
            Messages.add(s, target.getLongValue("id"), 4, "SYSTEM", 501, "有人为你点赞", "",
                    null, Accounts.memberInfo(s, caller).getString("name"));
            return "";
        });
        s.routes.put("Like/likedList", call -> {
            JSONObject caller = member(s, call);
            JSONArray list = new JSONArray();
            for (JSONObject like : s.likes.values()) {
                JSONObject liker = s.members.get(like.getLong("member_id"));
                if (like.getLongValue("target_member_id") == caller.getLongValue("id") && liker != null) {
                    JSONObject info = Accounts.memberInfo(s, liker);
                    info.put("create_time", like.getLongValue("create_time"));
                    list.add(0, info);
                }
            }
            return list;
        });

        // points: each award kept on the member ("points"), the total and level beside it
        s.routes.put("Point/pointLevel", call -> level(member(s, call)));
        s.routes.put("Point/pointList", call -> {
            JSONArray list = new JSONArray();
            JSONArray points = member(s, call).getJSONArray("points");
            for (int i = points == null ? -1 : points.size() - 1; i >= 0; i--) {
                list.add(points.get(i));
            }
            return list;
        });
        s.routes.put("Point/loginPoint", call -> {
            JSONObject member = member(s, call);
            JSONArray points = member.getJSONArray("points");
            JSONObject last = null;
            for (int i = 0; points != null && i < points.size(); i++) {
                last = points.getJSONObject(i).getIntValue("type") == 1 ? points.getJSONObject(i) : last;
            }
            // one login point a day
            if (last == null || last.getLongValue("create_time") / 86400 != System.currentTimeMillis() / 1000 / 86400) {
                addPoint(member, 1, 1);
            }
            return level(member);
        });
        // the industry sections an organisation is classed under (OrgType), as the national classification lists them
        String[][] sections = {{"A", "农、林、牧、渔业", "农林牧渔"}, {"B", "采矿业", "采矿"}, {"C", "制造业", "制造"},
                {"D", "电力、热力、燃气及水生产和供应业", "电力燃气水"}, {"E", "建筑业", "建筑"}, {"F", "批发和零售业", "批发零售"},
                {"G", "交通运输、仓储和邮政业", "交通仓储"}, {"H", "住宿和餐饮业", "住宿餐饮"}, {"I", "信息传输、软件和信息技术服务业", "信息技术"},
                {"J", "金融业", "金融"}, {"K", "房地产业", "房地产"}, {"L", "租赁和商务服务业", "租赁商务"},
                {"M", "科学研究和技术服务业", "科研技术"}, {"N", "水利、环境和公共设施管理业", "公共设施"}, {"O", "居民服务、修理和其他服务业", "居民服务"},
                {"P", "教育", "教育"}, {"Q", "卫生和社会工作", "卫生"}, {"R", "文化、体育和娱乐业", "文体娱乐"},
                {"S", "公共管理、社会保障和社会组织", "公共管理"}, {"T", "国际组织", "国际组织"}};
        s.routes.put("Organization/industrialClassificationList", call -> {
            JSONArray list = new JSONArray();
            for (int i = 0; i < sections.length; i++) {
                JSONObject type = new JSONObject(true);
                type.put("id", i + 1);
                type.put("code", sections[i][0]);
                type.put("name", sections[i][1]);
                type.put("abbreviation", sections[i][2]);
                list.add(type);
            }
            return list;
        });
        // only the administrator dissolves an organisation; its departments and memberships go with it
        s.routes.put("Organization/dissolve", call -> {
            long orgId = call.num("organization_id");
            JSONObject member = Organizations.memberOf(s, call.user, orgId);
            if (member == null) {
                throw new StandInServer.Fail(9, "不是该机构成员");
            }
            if (member.getLongValue("role_id") != 5) {
                throw new StandInServer.Fail(12, "没有权限");
            }
            s.organizations.remove(orgId);
            s.departments.values().removeIf(department -> department.getLongValue("organization_id") == orgId);
            s.members.values().removeIf(m -> m.getLongValue("organization_id") == orgId);
            return "";
        });
    }

    /** Awards points to a member (type 1 login, 2 task, 3 free report, 4 problem solved). */
    static void addPoint(JSONObject member, int type, int point) {
        JSONArray points = member.getJSONArray("points");
        if (points == null) {
            points = new JSONArray();
            member.put("points", points);
        }
        JSONObject record = new JSONObject(true);
        record.put("type", type);
        record.put("point", point);
        record.put("create_time", System.currentTimeMillis() / 1000);
        points.add(record);
        int total = member.getIntValue("point") + point;
        member.put("point", total);
        // a level for each fivefold step above 25 points, as MemberLevelActivity counts them
        int level = 1;
        for (long step = 25; total >= step && level < 6; step *= 5) {
            level++;
        }
        member.put("level", level);
    }

    private static JSONObject level(JSONObject member) {
        JSONObject info = new JSONObject(true);
        info.put("level", member.getIntValue("level"));
        info.put("point", member.getIntValue("point"));
        return info;
    }

    private static boolean likedToday(StandInServer s, JSONObject liker, JSONObject target) {
        long today = System.currentTimeMillis() / 1000 / 86400;
        for (JSONObject like : s.likes.values()) {
            if (like.getLongValue("member_id") == liker.getLongValue("id")
                    && like.getLongValue("target_member_id") == target.getLongValue("id")
                    && like.getLongValue("create_time") / 86400 == today) {
                return true;
            }
        }
        return false;
    }

    /** The caller's membership of their current organisation. */
    private static JSONObject member(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = Organizations.memberOf(s, call.user, call.num("current_organization_id"));
        if (member == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return member;
    }

    /** The caller's membership when it is the administrator (5) or their assistant (8). */
    private static JSONObject admin(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = member(s, call);
        if (member.getLongValue("role_id") != 5 && member.getLongValue("role_id") != 8) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        return member;
    }

    /** An assistant may not change the administrator or another assistant. */
    private static void below(JSONObject caller, JSONObject member) throws StandInServer.Fail {
        long role = member.getLongValue("role_id");
        if (caller.getLongValue("role_id") == 8 && (role == 5 || role == 8) && member != caller) {
            throw new StandInServer.Fail(12, "没有权限");
        }
    }

    /** The member named by "member_id", in the caller's organisation. */
    private static JSONObject target(StandInServer s, StandInServer.Call call, JSONObject caller) throws StandInServer.Fail {
        JSONObject member = s.members.get(call.num("member_id"));
        if (member == null || member.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
            throw new StandInServer.Fail(13, "成员不存在");
        }
        return member;
    }

    /** A department of the caller's organisation; id 0 is "no department" (null). */
    private static JSONObject department(StandInServer s, JSONObject caller, long id) throws StandInServer.Fail {
        if (id == 0) {
            return null;
        }
        JSONObject department = s.departments.get(id);
        if (department == null || department.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
            throw new StandInServer.Fail(11, "部门不存在");
        }
        return department;
    }

    private static JSONObject pending(StandInServer s, JSONObject user, long orgId, int status) {
        for (JSONObject apply : s.applications.values()) {
            if (apply.getLongValue("user_id") == user.getLongValue("id")
                    && apply.getLongValue("organization_id") == orgId && apply.getIntValue("status") == status) {
                return apply;
            }
        }
        return null;
    }
}
