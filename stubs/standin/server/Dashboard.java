/*
 * Stand-in server (see StandInServer): paths of the app's Dashboard area, computed from the shared
 * records: patrols are s.siteLogs in SiteLogInfo's shape (patrol_org_id, patrol_member_id, site_id,
 * site_name, task_id, date_stamp, patrol_stamp, prescribed_end_stamp, skipped; a task site not yet
 * patrolled has patrol_stamp 0), problems are s.problems (status 0/20 open, 1/3 handled;
 * trace_member_id; create_time in seconds), likes are s.likes (member_id gave one to target_member_id at
 * create_time). Other records name their organisation by organization_id (or patrol_org_id).
 * Answers are StatisticsInfo, RecentMemberInfo, RecentDepartmentInfo, RankInfo and RankGroupInfo.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Dashboard {

    private static final long DAY = 24 * 60 * 60;

    private Dashboard() {
    }

    static void register(StandInServer s) {
        s.routes.put("Statistics/organizationSummary", call -> {
            long orgId = org(s, call);
            long from = call.num("date_stamp");
            return summary(s, orgId, 0, from, from + DAY);
        });
        s.routes.put("Statistics/memberWeekSummary", call -> {
            long orgId = org(s, call);
            long from = call.num("date_stamp");
            return summary(s, orgId, call.num("member_id"), from, from + 7 * DAY);
        });
        s.routes.put("Patrol/recentPatrol", call -> {
            long orgId = org(s, call);
            JSONArray list = new JSONArray();
            for (JSONObject log : latestByMember(s, orgId).values()) {
                list.add(recent(s, log));
            }
            return list;
        });
        s.routes.put("Patrol/recentDepartmentPatrol", call -> {
            long orgId = org(s, call);
            Map<Long, JSONObject> latest = latestByMember(s, orgId);
            JSONArray list = new JSONArray();
            for (JSONObject department : departmentsOf(s, orgId)) {
                JSONArray patrols = new JSONArray();
                for (JSONObject log : latest.values()) {
                    JSONObject member = s.members.get(log.getLong("patrol_member_id"));
                    if (member != null && member.getLongValue("department_id") == department.getLongValue("id")) {
                        patrols.add(recent(s, log));
                    }
                }
                if (!patrols.isEmpty()) {
                    JSONObject info = new JSONObject(true);
                    info.put("id", department.getLongValue("id"));
                    info.put("name", department.getString("name"));
                    info.put("member_patrol", patrols);
                    list.add(info);
                }
            }
            return list;
        });
        s.routes.put("Statistics/patrolTop3", call -> {
            long orgId = org(s, call);
            long[] range = range(call.num("date_stamp"), (int) call.num("period"));
            List<JSONObject> ranks = new ArrayList<>();
            for (JSONObject group : groups(s, call, orgId, range, false)) {
                for (Object rank : group.getJSONArray("members")) {
                    if (((JSONObject) rank).getIntValue("count") > 0) {
                        ranks.add((JSONObject) rank);
                    }
                }
            }
            ranks.sort((a, b) -> b.getIntValue("count") - a.getIntValue("count"));
            return StandInServer.array(ranks.subList(0, Math.min(3, ranks.size())));
        });
        s.routes.put("Statistics/patrolRanking", call -> {
            long orgId = org(s, call);
            return StandInServer.array(groups(s, call, orgId, range(call.num("date_stamp"), (int) call.num("period")), false));
        });
        s.routes.put("Statistics/rectifyRanking", call -> {
            long orgId = org(s, call);
            return StandInServer.array(groups(s, call, orgId, range(call.num("date_stamp"), (int) call.num("period")), true));
        });
    }

    /** The organisation the caller works in; only its members see its figures. */
    private static long org(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        long orgId = call.num("current_organization_id");
        if (Organizations.memberOf(s, call.user, orgId) == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return orgId;
    }

    private static List<JSONObject> departmentsOf(StandInServer s, long orgId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject department : s.departments.values()) {
            if (department.getLongValue("organization_id") == orgId) {
                list.add(department);
            }
        }
        return list;
    }

    static long orgOf(JSONObject record) {
        return record.containsKey("organization_id") ? record.getLongValue("organization_id") : record.getLongValue("patrol_org_id");
    }

    /** [from, to) of a day (period 0), a week (1) or a month (2) starting at the given second. */
    private static long[] range(long from, int period) {
        if (period == 2) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(from * 1000);
            c.add(Calendar.MONTH, 1);
            return new long[]{from, c.getTimeInMillis() / 1000};
        }
        return new long[]{from, from + (period == 1 ? 7 : 1) * DAY};
    }

    private static boolean patrolled(JSONObject log, long orgId, long from, long to) {
        long stamp = log.getLongValue("patrol_stamp");
        return log.getLongValue("patrol_org_id") == orgId && stamp >= from && stamp < to;
    }

    /** The figures of an organisation (memberId 0) or of one member over [from, to). */
    private static JSONObject summary(StandInServer s, long orgId, long memberId, long from, long to) {
        long now = System.currentTimeMillis() / 1000;
        int sites = 0, patrols = 0, taskLogs = 0, taskLogsPatrolled = 0, omissions = 0, open = 0, handled = 0;
        Set<Long> sitesPatrolled = new HashSet<>(), taskSites = new HashSet<>(), taskSitesPatrolled = new HashSet<>();
        Map<Long, Boolean> taskDone = new LinkedHashMap<>();
        for (JSONObject site : s.sites.values()) {
            if (orgOf(site) == orgId && site.getLongValue("delete_time") == 0) {
                sites++;
            }
        }
        for (JSONObject log : s.siteLogs.values()) {
            if (log.getLongValue("patrol_org_id") != orgId || (memberId != 0 && log.getLongValue("patrol_member_id") != memberId)) {
                continue;
            }
            boolean done = patrolled(log, orgId, from, to);
            if (done) {
                patrols++;
                sitesPatrolled.add(log.getLongValue("site_id"));
            }
            long day = log.getLongValue("date_stamp");
            if (log.getLongValue("task_id") > 0 && day >= from && day < to) {
                taskLogs++;
                taskSites.add(log.getLongValue("site_id"));
                boolean over = log.getLongValue("patrol_stamp") > 0 || log.getIntValue("skipped") == 1;
                if (log.getLongValue("patrol_stamp") > 0) {
                    taskLogsPatrolled++;
                    taskSitesPatrolled.add(log.getLongValue("site_id"));
                } else if (!over && log.getLongValue("prescribed_end_stamp") > 0 && log.getLongValue("prescribed_end_stamp") < now) {
                    omissions++;
                }
                taskDone.merge(log.getLongValue("task_id"), over, Boolean::logicalAnd);
            }
        }
        for (JSONObject problem : s.problems.values()) {
            if (orgOf(problem) == orgId && (memberId == 0 || problem.getLongValue("trace_member_id") == memberId)) {
                int status = problem.getIntValue("status");
                if (status == 1 || status == 3) {
                    handled++;
                } else {
                    open++;
                }
            }
        }
        JSONObject info = new JSONObject(true);
        info.put("site_count", sites);
        info.put("site_patrol_count", sitesPatrolled.size());
        info.put("site_log_patrol_count", patrols);
        info.put("task_count", taskDone.size());
        info.put("task_patrol_count", taskDone.values().stream().filter(b -> b).count());
        info.put("task_site_count", taskSites.size());
        info.put("task_patrol_site_count", taskSitesPatrolled.size());
        info.put("task_site_log_count", taskLogs);
        info.put("task_site_log_patrol_count", taskLogsPatrolled);
        info.put("site_log_omission_count", omissions);
        info.put("problem_unhandled_count", open);
        info.put("problem_handle_count", handled);
        return info;
    }

    /** Each member's latest patrol in the organisation, newest first. */
    private static Map<Long, JSONObject> latestByMember(StandInServer s, long orgId) {
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject log : s.siteLogs.values()) {
            if (patrolled(log, orgId, 1, Long.MAX_VALUE)) {
                logs.add(log);
            }
        }
        logs.sort((a, b) -> Long.compare(b.getLongValue("patrol_stamp"), a.getLongValue("patrol_stamp")));
        Map<Long, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject log : logs) {
            latest.putIfAbsent(log.getLongValue("patrol_member_id"), log);
        }
        return latest;
    }

    private static JSONObject recent(StandInServer s, JSONObject log) {
        JSONObject member = s.members.get(log.getLong("patrol_member_id"));
        JSONObject info = new JSONObject(true);
        info.put("member_id", log.getLongValue("patrol_member_id"));
        info.put("member_name", member == null ? log.getString("patrol_member_name") : Accounts.memberInfo(s, member).getString("name"));
        info.put("member_avatar", member == null ? log.getString("patrol_member_avatar") : Accounts.memberInfo(s, member).getString("avatar"));
        info.put("site_name", log.getString("site_name"));
        info.put("create_time", log.getLongValue("patrol_stamp"));
        return info;
    }

    /**
     * The ranking by department of the caller's scope (2 organisation, 1 department_id, 0 member_id):
     * each member's patrols (or rectified problems) in the range, most first, with the likes.
     */
    private static List<JSONObject> groups(StandInServer s, StandInServer.Call call, long orgId, long[] range, boolean rectify) {
        int scope = (int) call.num("scope");
        long caller = Organizations.memberOf(s, call.user, orgId).getLongValue("id");
        long today = System.currentTimeMillis() / 1000 / DAY * DAY;
        List<JSONObject> groups = new ArrayList<>();
        for (JSONObject department : departmentsOf(s, orgId)) {
            if (scope == 1 && department.getLongValue("id") != call.num("department_id")) {
                continue;
            }
            List<JSONObject> ranks = new ArrayList<>();
            for (JSONObject member : s.members.values()) {
                if (member.getLongValue("department_id") != department.getLongValue("id")
                        || (scope == 0 && member.getLongValue("id") != call.num("member_id"))) {
                    continue;
                }
                long memberId = member.getLongValue("id");
                int count = 0;
                if (rectify) {
                    for (JSONObject problem : s.problems.values()) {
                        long created = problem.getLongValue("create_time");
                        int status = problem.getIntValue("status");
                        if (problem.getLongValue("trace_member_id") == memberId && (status == 1 || status == 3)
                                && created >= range[0] && created < range[1]) {
                            count++;
                        }
                    }
                } else {
                    for (JSONObject log : s.siteLogs.values()) {
                        if (log.getLongValue("patrol_member_id") == memberId && patrolled(log, orgId, range[0], range[1])) {
                            count++;
                        }
                    }
                }
                int liked = 0, todayLike = 0;
                for (JSONObject like : s.likes.values()) {
                    if (like.getLongValue("target_member_id") == memberId) {
                        liked++;
                        if (like.getLongValue("member_id") == caller && like.getLongValue("create_time") >= today) {
                            todayLike = 1;
                        }
                    }
                }
                JSONObject info = Accounts.memberInfo(s, member);
                JSONObject rank = new JSONObject(true);
                rank.put("id", memberId);                    // RankInfo's own names: the app parses with Gson
                rank.put("name", info.getString("name"));
                rank.put("avatar", info.getString("avatar"));
                rank.put("count", count);
                rank.put("liked_count", liked);
                rank.put("today_like", todayLike);
                ranks.add(rank);
            }
            if (!ranks.isEmpty()) {
                ranks.sort((a, b) -> b.getIntValue("count") - a.getIntValue("count"));
                JSONObject group = new JSONObject(true);
                group.put("name", department.getString("name"));
                group.put("members", StandInServer.array(ranks));
                groups.add(group);
            }
        }
        return groups;
    }
}
