/*
 * Stand-in server (see StandInServer): problems (hazards) and their comments, answering as the app's
 * Problem/* calls read them (ProblemInfo, OperateInfo, CommentInfo, LogStampInfo). A problem record
 * keeps ProblemInfo's fields plus organization_id, site_id, create_member_id, handle_member_id and
 * handle_time (seconds); status 0 = open, 20 = being handled, 1 = rectified, 3 = closed. Its
 * operate_logs list holds what each member did to it; comments live in server.comments.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

final class Problems {

    static final int PAGE_SIZE = 20;

    private Problems() {
    }

    static void register(StandInServer s) {
        s.routes.put("Problem/problemList", call -> {
            JSONObject me = member(s, call);
            long traceMemberId = call.num("trace_member_id");
            JSONArray departmentIds = call.body.getJSONArray("department_ids");
            long day = call.num("date_stamp");
            Integer type = call.body.getInteger("type");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject problem : s.problems.values()) {
                if (problem.getLongValue("organization_id") != me.getLongValue("organization_id")
                        || traceMemberId > 0 && problem.getLongValue("trace_member_id") != traceMemberId
                        || departmentIds != null && !departmentIds.isEmpty()
                        && !hasId(departmentIds, problem.getLongValue("trace_department_id"))) {
                    continue;
                }
                boolean handled = isHandled(problem);
                // type 2: still open, type 1: handled, none: all; a day filters on when it was raised
                // (handled ones: on when they were handled)
                if (type != null && (type == 1) != handled) {
                    continue;
                }
                long time = type != null && type == 1 ? problem.getLongValue("handle_time") : problem.getLongValue("create_time");
                if (day > 0 && !inPeriod(time, day, 0)) {
                    continue;
                }
                list.add(problem);
            }
            return page(list, call, type != null && type == 1 ? "handle_time" : "create_time");
        });
        s.routes.put("Problem/createProblem", call -> {
            JSONObject me = member(s, call);
            JSONObject site = s.sites.get(call.num("site_id"));
            JSONObject location = call.body.getJSONObject("location");
            if (site == null && (location == null || location.getString("address") == null)) {
                throw new StandInServer.Fail(28, "请选择点位或填写位置");
            }
            raise(s, me, site == null ? 0 : site.getLongValue("id"),
                    site == null ? location.getString("address") : site.getString("name"), call.str("remark"),
                    files(call.body.getJSONArray("files"), 1), members(s, call.body.getJSONArray("trace_user_ids")),
                    me.getLongValue("department_id"), System.currentTimeMillis() / 1000);
            return "";
        });
        s.routes.put("Problem/rectifyProblemList", call -> {
            JSONObject me = member(s, call);
            int period = (int) call.num("period");
            int scope = (int) call.num("scope");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject problem : s.problems.values()) {
                if (problem.getLongValue("organization_id") == me.getLongValue("organization_id") && isHandled(problem)
                        && inPeriod(problem.getLongValue("handle_time"), call.num("date_stamp"), period)
                        && (scope != 0 || problem.getLongValue("handle_member_id") == call.num("member_id"))
                        && (scope != 1 || problem.getLongValue("trace_department_id") == call.num("department_id"))) {
                    list.add(problem);
                }
            }
            return page(list, call, "handle_time");
        });
        s.routes.put("Problem/problemHandledCalendar", call -> {
            JSONObject me = member(s, call);
            long memberId = call.num("member_id");
            JSONArray departmentIds = call.body.getJSONArray("department_ids");
            JSONArray stamps = new JSONArray();
            List<Long> days = new ArrayList<>();
            for (JSONObject problem : s.problems.values()) {
                if (problem.getLongValue("organization_id") == me.getLongValue("organization_id") && isHandled(problem)
                        && inPeriod(problem.getLongValue("handle_time"), call.num("date_stamp"), 2)
                        && (memberId == 0 || problem.getLongValue("handle_member_id") == memberId)
                        && (departmentIds == null || departmentIds.isEmpty()
                        || hasId(departmentIds, problem.getLongValue("trace_department_id")))) {
                    long day = dayStart(problem.getLongValue("handle_time"));
                    if (!days.contains(day)) {
                        days.add(day);
                        JSONObject stamp = new JSONObject(true);
                        stamp.put("date_stamp", day);
                        stamp.put("status", 3);
                        stamps.add(stamp);
                    }
                }
            }
            return stamps;
        });
        s.routes.put("Problem/problemInfo", call -> {
            JSONObject problem = problem(s, call, member(s, call));
            JSONObject info = new JSONObject(true);
            info.putAll(problem);
            JSONArray comments = new JSONArray();
            for (JSONObject comment : s.comments.values()) {
                if (comment.getLongValue("problem_id") == problem.getLongValue("id")) {
                    comments.add(comment);
                }
            }
            info.put("comments", comments);
            return info;
        });
        s.routes.put("Problem/draw", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            if (problem.getIntValue("status") != 0) {
                throw new StandInServer.Fail(20, "问题已被领取或已处理");
            }
            trace(s, problem, me);
            JSONObject log = operate(s, problem, me, 66, "领取了问题");
            log.put("assist_members", members(s, call.body.getJSONArray("assist_member_ids")));
            return "";
        });
        s.routes.put("Problem/dispatch", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            JSONObject target = s.members.get(call.num("target_member_id"));
            if (target == null || target.getLongValue("organization_id") != me.getLongValue("organization_id")) {
                throw new StandInServer.Fail(21, "整改人不存在");
            }
            if (isHandled(problem)) {
                throw new StandInServer.Fail(22, "问题已处理");
            }
            trace(s, problem, target);
            JSONObject log = operate(s, problem, me, 67, "");
            log.put("target_member_name", Accounts.memberInfo(s, target).getString("name"));
            log.put("assist_members", members(s, call.body.getJSONArray("assist_member_ids")));
            return "";
        });
        s.routes.put("Problem/revoke", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            if (problem.getIntValue("status") != 20 || problem.getIntValue("operate_type") != 67) {
                throw new StandInServer.Fail(23, "问题未被指派");
            }
            problem.put("status", 0);
            problem.put("trace_member_id", 0);
            problem.put("trace_member_name", "");
            operate(s, problem, me, (int) call.num("operate_type"), "取消了指派");
            return "";
        });
        s.routes.put("Problem/transfer", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            JSONObject department = s.departments.get(call.num("target_department_id"));
            if (department == null || department.getLongValue("organization_id") != me.getLongValue("organization_id")) {
                throw new StandInServer.Fail(24, "部门不存在");
            }
            if (isHandled(problem)) {
                throw new StandInServer.Fail(22, "问题已处理");
            }
            problem.put("status", 0);
            problem.put("trace_department_id", department.getLongValue("id"));
            problem.put("trace_department_name", department.getString("name"));
            problem.put("trace_member_id", 0);
            problem.put("trace_member_name", "");
            operate(s, problem, me, 78, "转报至" + department.getString("name"));
            return "";
        });
        s.routes.put("Problem/close", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            if (isHandled(problem)) {
                throw new StandInServer.Fail(22, "问题已处理");
            }
            problem.put("status", 3);
            problem.put("handle_time", System.currentTimeMillis() / 1000);
            problem.put("handle_member_id", me.getLongValue("id"));
            operate(s, problem, me, 2, "关闭了问题");
            return "";
        });
        s.routes.put("Problem/redo", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            if (!isHandled(problem)) {
                throw new StandInServer.Fail(25, "问题未处理");
            }
            problem.put("status", 0);
            problem.put("trace_member_id", 0);
            problem.put("trace_member_name", "");
            problem.put("handle_time", 0);
            problem.put("handle_member_id", 0);
            operate(s, problem, me, 3, "重启了问题");
            return "";
        });
        s.routes.put("Problem/comment", call -> {
            JSONObject me = member(s, call);
            JSONObject problem = problem(s, call, me);
            JSONObject info = Accounts.memberInfo(s, me);
            JSONObject comment = new JSONObject(true);
            comment.put("id", s.newId());
            comment.put("org_id", me.getLongValue("organization_id"));
            comment.put("problem_id", problem.getLongValue("id"));
            comment.put("member_id", me.getLongValue("id"));
            comment.put("member_name", info.getString("name"));
            comment.put("member_avatar", info.getString("avatar"));
            comment.put("create_time", call.num("create_time"));
            comment.put("content", call.body.getString("content"));
            comment.put("photos", files(call.body.getJSONArray("photos"), 1));
            comment.put("videos", files(call.body.getJSONArray("videos"), 2));
            comment.put("voices", files(call.body.getJSONArray("voices"), 3));
            comment.put("members", members(s, call.body.getJSONArray("mention_member_ids")));
            s.comments.put(comment.getLong("id"), comment);
            return comment;
        });
        s.routes.put("Problem/deleteComment", call -> {
            JSONObject me = member(s, call);
            JSONObject comment = s.comments.get(call.num("comment_id"));
            if (comment == null || comment.getLongValue("member_id") != me.getLongValue("id")) {
                throw new StandInServer.Fail(26, "评论不存在");
            }
            s.comments.remove(comment.getLong("id"));
            return "";
        });
    }

    /** The caller's membership in the organisation the request names. */
    static JSONObject member(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = Organizations.memberOf(s, call.user, call.num("current_organization_id"));
        if (member == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return member;
    }

    static boolean hasId(JSONArray ids, long id) {
        for (Object item : ids) {
            if (((Number) item).longValue() == id) {
                return true;
            }
        }
        return false;
    }

    static boolean isHandled(JSONObject problem) {
        int status = problem.getIntValue("status");
        return status == 1 || status == 3;
    }

    static long dayStart(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Whether a time (seconds) falls in the day (period 0), the seven days (1) or the month (2) that
     * begin on dateStamp's day (the app passes a week's first day, a month's any day).
     */
    static boolean inPeriod(long seconds, long dateStamp, int period) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(dayStart(dateStamp) * 1000);
        if (period == 2) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar end = (Calendar) start.clone();
        end.add(period == 0 ? Calendar.DATE : period == 1 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
        return seconds * 1000 >= start.getTimeInMillis() && seconds * 1000 < end.getTimeInMillis();
    }

    private static JSONArray page(List<JSONObject> list, StandInServer.Call call, String timeKey) {
        Comparator<JSONObject> byTime = Comparator.comparingLong(p -> p.getLongValue(timeKey));
        list.sort("ASC".equals(call.body.getString("order")) ? byTime : byTime.reversed());
        int page = Math.max(1, (int) call.num("page"));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            rows.add(list.get(i));
        }
        return rows;
    }

    /**
     * Keeps a new open problem raised by the member at the time (seconds), with the operate log of
     * its raising, as Problem/createProblem and a patrol's abnormal item (Patrols) raise it.
     */
    static JSONObject raise(StandInServer s, JSONObject me, long siteId, String siteName, String remark, JSONArray photos,
                            JSONArray traceMembers, long traceDepartmentId, long time) {
        JSONObject problem = new JSONObject(true);
        problem.put("id", s.newId());
        problem.put("organization_id", me.getLongValue("organization_id"));
        problem.put("site_id", siteId);
        problem.put("site_name", siteName);
        problem.put("remark", remark);
        problem.put("create_member_id", me.getLongValue("id"));
        problem.put("create_member_name", Accounts.memberInfo(s, me).getString("name"));
        problem.put("create_time", time);
        problem.put("status", 0);
        problem.put("trace_department_id", traceDepartmentId);
        problem.put("photos", photos);
        problem.put("trace_members", traceMembers);
        operate(s, problem, me, 0, remark).put("create_time", time);
        s.problems.put(problem.getLong("id"), problem);
        return problem;
    }

    private static JSONObject problem(StandInServer s, StandInServer.Call call, JSONObject me) throws StandInServer.Fail {
        JSONObject problem = s.problems.get(call.num("problem_id"));
        if (problem == null || problem.getLongValue("organization_id") != me.getLongValue("organization_id")) {
            throw new StandInServer.Fail(27, "问题不存在");
        }
        return problem;
    }

    private static void trace(StandInServer s, JSONObject problem, JSONObject member) {
        problem.put("status", 20);
        problem.put("trace_member_id", member.getLongValue("id"));
        problem.put("trace_member_name", Accounts.memberInfo(s, member).getString("name"));
    }

    /** Records what a member did to the problem, as OperateInfo reads it. */
    private static JSONObject operate(StandInServer s, JSONObject problem, JSONObject me, int type, String remark) {
        problem.put("operate_type", type);
        JSONObject info = Accounts.memberInfo(s, me);
        JSONObject log = new JSONObject(true);
        log.put("id", s.newId());
        log.put("operate_type", type);
        log.put("create_time", System.currentTimeMillis() / 1000);
        log.put("create_member_name", info.getString("name"));
        log.put("create_member_avatar", info.getString("avatar"));
        log.put("remark", remark);
        log.put("assist_members", new JSONArray());
        JSONArray logs = problem.getJSONArray("operate_logs");
        if (logs == null) {
            logs = new JSONArray();
            problem.put("operate_logs", logs);
        }
        logs.add(log);
        return log;
    }

    private static JSONArray members(StandInServer s, JSONArray ids) {
        JSONArray list = new JSONArray();
        if (ids != null) {
            for (Object id : ids) {
                JSONObject member = s.members.get(((Number) id).longValue());
                if (member != null) {
                    list.add(Accounts.memberInfo(s, member));
                }
            }
        }
        return list;
    }

    /** Uploaded urls as SiteFile reads them (type 1 photo, 2 video, 3 voice). */
    private static JSONArray files(JSONArray urls, int type) {
        JSONArray list = new JSONArray();
        if (urls != null) {
            for (Object url : urls) {
                JSONObject file = new JSONObject(true);
                file.put("url", url);
                file.put("type", type);
                file.put("status", 2);
                list.add(file);
            }
        }
        return list;
    }
}
