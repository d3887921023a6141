/*
 * Stand-in server (see StandInServer): patrol records by day, as the record and missed-site screens
 * read them (SiteLogInfo, LogStampInfo). Computed from the stored patrol records (siteLogs, in
 * SiteLogInfo's shape) and the tasks (TaskInfo's shape, with path.sites): a site of a task that
 * ended with neither a patrol nor a skip is a missed site of that task's day.
 * A day's calendar status: 0 a site was missed, 2 a problem is open, 3 every problem was fixed,
 * 1 all normal. Lists come in pages of 20.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

final class PatrolHistory {

    private static final int PAGE_SIZE = 20;

    private PatrolHistory() {
    }

    static void register(StandInServer s) {
        s.routes.put("Patrol/memberHistoryCalendar", call -> calendar(s, orgOf(s, call), call.num("date_stamp"), scope(s, call)));
        s.routes.put("Patrol/memberHistory", call -> page(call, logs(s, orgOf(s, call), call.num("date_stamp"),
                call.num("date_stamp") + 86400, scope(s, call))));
        s.routes.put("Patrol/siteHistoryCalendar", call -> calendar(s, orgOf(s, call), call.num("date_stamp"), site(call)));
        // a site's records of one day, or of every day when no day is picked (date_stamp 0)
        s.routes.put("Patrol/siteHistory", call -> page(call, logs(s, orgOf(s, call), call.num("date_stamp"),
                call.num("date_stamp") == 0 ? Long.MAX_VALUE : call.num("date_stamp") + 86400, site(call))));
        s.routes.put("Statistics/dailyCalendar", call -> calendar(s, orgOf(s, call), call.num("date_stamp"), log -> true));
        s.routes.put("Statistics/omissionSiteLog", call -> page(call, logs(s, orgOf(s, call), call.num("date_stamp"),
                call.num("date_stamp") + 86400, PatrolHistory::missed)));
    }

    /** The caller's current organisation; only its members read its records. */
    private static long orgOf(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        long orgId = call.num("current_organization_id");
        if (Organizations.memberOf(s, call.user, orgId) == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return orgId;
    }

    /** member_id > 0: that member's records; department_ids: their members'; neither: the organisation's. */
    private static Predicate<JSONObject> scope(StandInServer s, StandInServer.Call call) {
        long memberId = call.num("member_id");
        JSONArray departments = call.body.getJSONArray("department_ids");
        if (memberId > 0) {
            return log -> log.getLongValue("patrol_member_id") == memberId;
        }
        if (departments != null && !departments.isEmpty()) {
            return log -> {
                JSONObject member = s.members.get(log.getLongValue("patrol_member_id"));
                for (int i = 0; member != null && i < departments.size(); i++) {
                    if (departments.getLongValue(i) == member.getLongValue("department_id")) {
                        return true;
                    }
                }
                return false;
            };
        }
        return log -> true;
    }

    private static Predicate<JSONObject> site(StandInServer.Call call) {
        long siteId = call.num("site_id");
        return log -> log.getLongValue("site_id") == siteId;
    }

    private static boolean missed(JSONObject log) {
        return log.getLongValue("patrol_stamp") == 0 && log.get("skip") == null;
    }

    /** The organisation's records and missed sites in [from, to) that pass the filter, newest first. */
    static List<JSONObject> logs(StandInServer s, long orgId, long from, long to, Predicate<JSONObject> filter) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject log : s.siteLogs.values()) {
            long org = log.getLongValue("patrol_org_id");
            JSONObject task = s.tasks.get(log.getLongValue("task_id"));
            if (org == 0 && task != null) {
                org = taskOrg(task);
            }
            long stamp = stampOf(log);
            if (org == orgId && stamp >= from && stamp < to && filter.test(log)) {
                list.add(withMember(s, log));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (JSONObject task : s.tasks.values()) {
            long start = task.getLongValue("prescribed_start_stamp");
            if (taskOrg(task) != orgId || task.getIntValue("type") == 5
                    || task.getLongValue("prescribed_end_stamp") >= now || start < from || start >= to) {
                continue;
            }
            JSONObject path = task.getJSONObject("path");
            JSONArray sites = path == null ? null : path.getJSONArray("sites");
            for (int i = 0; sites != null && i < sites.size(); i++) {
                JSONObject site = sites.getJSONObject(i);
                if (done(s, task, site.getLongValue("id"))) {
                    continue;
                }
                JSONObject log = new JSONObject(true);
                log.put("site_id", site.getLongValue("id"));
                log.put("site_name", site.getString("name"));
                log.put("site_address", site.getString("address"));
                log.put("task_id", taskId(task));
                log.put("patrol_org_id", orgId);
                log.put("patrol_member_id", task.getLongValue("patrol_member_id"));
                log.put("prescribed_start_stamp", start);
                log.put("prescribed_end_stamp", task.getLongValue("prescribed_end_stamp"));
                log.put("date_stamp", from);
                log.put("patrol_stamp", 0);
                if (filter.test(log)) {
                    list.add(withMember(s, log));
                }
            }
        }
        list.sort(Comparator.comparingLong(PatrolHistory::stampOf).reversed());
        return list;
    }

    /** Whether the task's site was patrolled or skipped, in the stored records or in the task's own logs. */
    private static boolean done(StandInServer s, JSONObject task, long siteId) {
        long taskId = taskId(task);
        for (JSONObject log : s.siteLogs.values()) {
            if (log.getLongValue("task_id") == taskId && log.getLongValue("site_id") == siteId && !missed(log)) {
                return true;
            }
        }
        JSONArray own = task.getJSONArray("site_logs");
        for (int i = 0; own != null && i < own.size(); i++) {
            JSONObject log = own.getJSONObject(i);
            if (log.getLongValue("site_id") == siteId && !missed(log)) {
                return true;
            }
        }
        return false;
    }

    private static long taskId(JSONObject task) {
        return task.containsKey("task_id") ? task.getLongValue("task_id") : task.getLongValue("id");
    }

    private static long taskOrg(JSONObject task) {
        return task.containsKey("patrol_org_id") ? task.getLongValue("patrol_org_id") : task.getLongValue("organization_id");
    }

    private static long stampOf(JSONObject log) {
        if (log.getLongValue("patrol_stamp") > 0) {
            return log.getLongValue("patrol_stamp");
        }
        JSONObject skip = log.getJSONObject("skip");
        if (skip != null) {
            return skip.getLongValue("skip_stamp");
        }
        return log.getLongValue("prescribed_start_stamp");
    }

    /** The record with its patrol member's name and avatar, as the list rows show them. */
    private static JSONObject withMember(StandInServer s, JSONObject log) {
        JSONObject info = new JSONObject(true);
        info.putAll(log);
        JSONObject member = s.members.get(log.getLongValue("patrol_member_id"));
        JSONObject user = member == null ? null : s.users.get(member.getLongValue("user_id"));
        if (user != null) {
            info.put("patrol_member_name", user.getString("name"));
            info.put("patrol_member_avatar", user.getString("avatar"));
        }
        return info;
    }

    /** One LogStampInfo per day of the month starting at monthStamp that has records. */
    private static JSONArray calendar(StandInServer s, long orgId, long monthStamp, Predicate<JSONObject> filter) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(monthStamp * 1000);
        Calendar end = (Calendar) day.clone();
        end.add(Calendar.MONTH, 1);
        JSONArray stamps = new JSONArray();
        while (day.before(end)) {
            long from = day.getTimeInMillis() / 1000;
            day.add(Calendar.DAY_OF_MONTH, 1);
            List<JSONObject> logs = logs(s, orgId, from, day.getTimeInMillis() / 1000, filter);
            if (logs.isEmpty()) {
                continue;
            }
            int status = 1;
            for (JSONObject log : logs) {
                if (missed(log)) {
                    status = 0;
                    break;
                }
                int[] problems = problems(log);
                if (problems[0] > problems[1]) {
                    status = 2;
                } else if (problems[0] > 0 && status == 1) {
                    status = 3;
                }
            }
            JSONObject stamp = new JSONObject(true);
            stamp.put("date_stamp", from);
            stamp.put("status", status);
            stamps.add(stamp);
        }
        return stamps;
    }

    /** {problems, fixed} of a patrol, counted as SiteLogInfo.canExpand counts them. */
    private static int[] problems(JSONObject log) {
        JSONArray inspections = log.getJSONArray("inspection_logs");
        if (log.getLongValue("patrol_stamp") <= 0) {
            return new int[]{0, 0};
        }
        if (inspections == null || inspections.isEmpty()) {
            return new int[]{log.getIntValue("summary_situation") == 0 ? 1 : 0, 0};
        }
        int problems = 0;
        int fixed = 0;
        for (int i = 0; i < inspections.size(); i++) {
            JSONObject inspection = inspections.getJSONObject(i);
            // absent fields read as InspectionLog's defaults (normal 1, situation 1)
            if (inspection.getIntValue("normal") == 0 && inspection.containsKey("normal")) {
                problems++;
                if (!inspection.containsKey("situation") || inspection.getIntValue("situation") == 1) {
                    fixed++;
                }
            }
        }
        return new int[]{problems, fixed};
    }

    private static JSONArray page(StandInServer.Call call, List<JSONObject> list) {
        int page = Math.max(1, (int) call.num("page"));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            data.add(list.get(i));
        }
        return data;
    }
}
