/*
 * Stand-in server (see StandInServer): finding organisations, applying to join, reviewing the
 * applications and managing departments, answering as the app's User/* and Organization/* calls
 * read them (OrgInfo, ApplyInfo, DepartmentInfo).
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Organizations {

    private Organizations() {
    }

    static void register(StandInServer s) {
        s.routes.put("User/searchOrganization", call -> {
            String keyword = call.str("keyword");
            JSONArray list = new JSONArray();
            for (JSONObject org : s.organizations.values()) {
                if (org.getString("name").contains(keyword)) {
                    JSONObject info = new JSONObject(true);
                    info.putAll(org);
                    info.put("joined", memberOf(s, call.user, org.getLongValue("id")) == null ? 0 : 1);
                    info.put("departments", departmentsOf(s, org.getLongValue("id")));
                    list.add(info);
                }
            }
            return list;
        });
        s.routes.put("Organization/departmentList", call -> {
            if (memberOf(s, call.user, call.num("current_organization_id")) == null) {
                throw new StandInServer.Fail(9, "不是该机构成员");
            }
            return departmentsOf(s, call.num("current_organization_id"));
        });
        s.routes.put("User/applyToJoin", call -> {
            long orgId = call.num("organization_id");
            if (!s.organizations.containsKey(orgId)) {
                throw new StandInServer.Fail(6, "机构不存在");
            }
            if (memberOf(s, call.user, orgId) != null) {
                throw new StandInServer.Fail(7, "已加入该机构");
            }
            JSONObject apply = new JSONObject(true);
            apply.put("mjid", s.newId());
            apply.put("status", 2);
            apply.put("user_id", call.user.getLongValue("id"));
            apply.put("organization_id", orgId);
            apply.put("department_id", call.num("department_id"));
            s.applications.put(apply.getLong("mjid"), apply);
            return "";
        });
        s.routes.put("Organization/approveList", call -> {
            long orgId = managedOrg(s, call);
            JSONArray list = new JSONArray();
            for (JSONObject apply : s.applications.values()) {
                if (apply.getLongValue("organization_id") == orgId) {
                    JSONObject info = new JSONObject(true);
                    info.putAll(apply);
                    info.put("department", s.departments.get(apply.getLong("department_id")));
                    info.put("user", Accounts.userInfo(s, s.users.get(apply.getLong("user_id"))));
                    JSONObject inviter = s.members.get(apply.getLong("invite_member_id"));
                    info.put("invite_member", inviter == null ? null : Accounts.memberInfo(s, inviter));
                    list.add(info);
                }
            }
            return list;
        });
        s.routes.put("Organization/approveApply", call -> {
            long orgId = managedOrg(s, call);
            JSONObject apply = s.applications.get(call.num("mjid"));
            if (apply == null || apply.getLongValue("organization_id") != orgId || apply.getIntValue("status") != 2) {
                throw new StandInServer.Fail(8, "申请不存在或已处理");
            }
            if (call.num("pass") == 1) {
                long departmentId = call.num("department_id");
                JSONObject department = s.departments.get(departmentId);
                if (department == null || department.getLongValue("organization_id") != orgId) {
                    departmentId = departmentsOf(s, orgId).isEmpty() ? 0 : departmentsOf(s, orgId).getJSONObject(0).getLongValue("id");
                }
                // An approved applicant joins as an ordinary member (role 7).
                Accounts.addMember(s, s.users.get(apply.getLong("user_id")), orgId, departmentId, 7);
                apply.put("department_id", departmentId);
                apply.put("status", 1);
            } else {
                apply.put("status", 4);
            }
            return "";
        });
        s.routes.put("Organization/departmentMemberList", call -> {
            long orgId = call.num("current_organization_id");
            if (memberOf(s, call.user, orgId) == null) {
                throw new StandInServer.Fail(9, "不是该机构成员");
            }
            String keyword = call.body.getString("keyword");
            JSONArray list = new JSONArray();
            JSONArray departments = departmentsOf(s, orgId);
            for (JSONObject member : s.members.values()) {
                if (member.getLongValue("organization_id") == orgId && member.getLongValue("department_id") == 0) {
                    // members without a department (theirs was deleted) are listed under id 0
                    JSONObject none = new JSONObject(true);
                    none.put("id", 0);
                    none.put("organization_id", orgId);
                    none.put("name", "未分配");
                    departments.add(0, none);
                    break;
                }
            }
            for (Object item : departments) {
                JSONObject department = new JSONObject(true);
                department.putAll((JSONObject) item);
                JSONArray memberList = new JSONArray();
                for (JSONObject member : s.members.values()) {
                    if (member.getLongValue("department_id") == department.getLongValue("id")
                            && member.getLongValue("organization_id") == orgId) {
                        JSONObject info = Accounts.memberInfo(s, member);
                        if (keyword == null || info.getString("name").contains(keyword)) {
                            memberList.add(info);
                        }
                    }
                }
                department.put("members", memberList);
                list.add(department);
            }
            return list;
        });
        s.routes.put("Organization/createDepartment", call -> {
            long orgId = managedOrg(s, call);
            String name = call.str("name");
            for (Object item : departmentsOf(s, orgId)) {
                if (((JSONObject) item).getString("name").equals(name)) {
                    throw new StandInServer.Fail(10, "部门名称已存在");
                }
            }
            JSONObject department = new JSONObject(true);
            department.put("id", s.newId());
            department.put("organization_id", orgId);
            department.put("name", name);
            s.departments.put(department.getLong("id"), department);
            return department;
        });
        s.routes.put("Organization/editDepartment", call -> {
            long orgId = managedOrg(s, call);
            JSONObject department = s.departments.get(call.num("department_id"));
            if (department == null || department.getLongValue("organization_id") != orgId) {
                throw new StandInServer.Fail(11, "部门不存在");
            }
            department.put("name", call.str("name"));
            return "";
        });
    }

    static JSONObject memberOf(StandInServer s, JSONObject user, long orgId) {
        for (JSONObject member : s.members.values()) {
            if (member.getLongValue("user_id") == user.getLongValue("id")
                    && member.getLongValue("organization_id") == orgId) {
                return member;
            }
        }
        return null;
    }

    /** The caller's current organisation, which only its administrators (roles 5, 8 and 6) manage. */
    private static long managedOrg(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        return managedMember(s, call).getLongValue("organization_id");
    }

    static JSONObject managedMember(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = memberOf(s, call.user, call.num("current_organization_id"));
        long role = member == null ? 0 : member.getLongValue("role_id");
        if (role != 5 && role != 8 && role != 6) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        return member;
    }

    static JSONArray departmentsOf(StandInServer s, long orgId) {
        JSONArray list = new JSONArray();
        for (JSONObject department : s.departments.values()) {
            if (department.getLongValue("organization_id") == orgId) {
                list.add(department);
            }
        }
        return list;
    }
}
