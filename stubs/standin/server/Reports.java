/*
 * Stand-in server (see StandInServer): daily, weekly and monthly reports, the month's dangerous sites
 * and the work-share card, answering as the app's Statistics/*Report, Statistics/dangerSite and
 * Share/workShare calls read them (DailyReportInfo, WeeklyReportItem, MonthlyReportInfo,
 * MonthlyReportDangerInfo, WorkShareInfo). Every number is counted from the stored records: patrol
 * records (siteLogs, SiteLogInfo: patrol_stamp, patrol_member_id, site_id, task_id), skipped sites
 * (skips: skip_stamp, patrol_member_id, site_id), problems (see Problems), tasks and sites of the
 * organisation. Scope: the whole organisation, one department (department_id: the members of that
 * department, problems traced by it) or one member (member_id).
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

final class Reports {

    private Reports() {
    }

    static void register(StandInServer s) {
        for (String scope : new String[]{"organization", "department", "member"}) {
            s.routes.put("Statistics/" + scope + "DailyReport", call -> {
                Counts c = new Counts(s, call, call.num("date_stamp"), 0);
                JSONObject info = c.summary();
                info.put("patrol_member_count", c.patrolMembers());
                return info;
            });
            s.routes.put("Statistics/" + scope + "WeeklyReport", call -> {
                JSONArray days = new JSONArray();
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(Problems.dayStart(call.num("date_stamp")) * 1000);
                for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
                    Counts c = new Counts(s, call, day.getTimeInMillis() / 1000, 0);
                    JSONObject item = new JSONObject(true);
                    item.put("patrol_site_log_count", c.logs.size());
                    item.put("omission_site_log_count", c.skips.size());
                    item.put("create_problem_count", c.created.size());
                    item.put("handle_problem_count", c.handled.size());
                    days.add(item);
                }
                return days;
            });
            s.routes.put("Statistics/" + scope + "MonthlyReport", call -> {
                Counts c = new Counts(s, call, call.num("date_stamp"), 2);
                JSONObject info = c.summary();
                int unhandled = 0;
                for (JSONObject problem : c.created) {
                    unhandled += Problems.isHandled(problem) ? 0 : 1;
                }
                info.put("active_member_count", c.patrolMembers());
                info.put("unhandle_problem_count", unhandled);
                // grade a-d by the share of the month's problems still open
                info.put("security_index", unhandled == 0 ? 1 : unhandled * 3 <= c.created.size() ? 2
                        : unhandled * 3 <= c.created.size() * 2 ? 3 : 4);
                return info;
            });
        }
        s.routes.put("Statistics/dangerSite", call -> {
            Counts c = new Counts(s, call, call.num("date_stamp"), 2);
            Map<Long, JSONObject> patrol = new LinkedHashMap<>();
            for (JSONObject site : c.sites) {
                patrol.put(site.getLongValue("id"), item(site.getString("name")));
            }
            for (JSONObject log : c.logs) {
                JSONObject item = patrol.computeIfAbsent(log.getLongValue("site_id"), id -> item(log.getString("site_name")));
                item.put("count", item.getIntValue("count") + 1);
            }
            Map<String, JSONObject> problem = new LinkedHashMap<>();
            for (JSONObject p : c.created) {
                JSONObject item = problem.computeIfAbsent(p.getString("site_name"), Reports::item);
                item.put("count", item.getIntValue("count") + 1);
            }
            List<JSONObject> least = new ArrayList<>(patrol.values());
            least.sort((a, b) -> a.getIntValue("count") - b.getIntValue("count"));
            List<JSONObject> most = new ArrayList<>(problem.values());
            most.sort((a, b) -> b.getIntValue("count") - a.getIntValue("count"));
            JSONObject info = new JSONObject(true);
            info.put("patrol", least);
            info.put("problem", most);
            return info;
        });
        s.routes.put("Share/workShare", call -> {
            int period = (int) call.num("period");
            Counts c = new Counts(s, call, call.num("date_stamp"), period);
            Set<Long> tasks = new HashSet<>();
            Set<Long> sites = new HashSet<>();
            for (JSONObject log : c.logs) {
                if (log.getLongValue("task_id") > 0) {
                    tasks.add(log.getLongValue("task_id"));
                }
                sites.add(log.getLongValue("site_id"));
            }
            // the rank of the member the card is about (the caller unless a member is named) among
            // the organisation's members by patrol records in the period
            long memberId = call.num("member_id") > 0 ? call.num("member_id") : c.me.getLongValue("id");
            Map<Long, Integer> perMember = new LinkedHashMap<>();
            for (JSONObject member : s.members.values()) {
                if (member.getLongValue("organization_id") == c.orgId) {
                    perMember.put(member.getLongValue("id"), 0);
                }
            }
            for (JSONObject log : new Counts(s, c.orgId, c.me, call.num("date_stamp"), period).logs) {
                perMember.merge(log.getLongValue("patrol_member_id"), 1, Integer::sum);
            }
            int mine = perMember.getOrDefault(memberId, 0);
            int rank = 1;
            for (int count : perMember.values()) {
                rank += count > mine ? 1 : 0;
            }
            JSONObject info = new JSONObject(true);
            info.put("patrol_rank", rank);
            info.put("patrol_task_count", tasks.size());
            info.put("patrol_site_count", sites.size());
            info.put("problem_handled_count", c.handled.size());
            return info;
        });
    }

    private static JSONObject item(String name) {
        JSONObject item = new JSONObject(true);
        item.put("name", name);
        item.put("count", 0);
        return item;
    }

    /** The records of one organisation, scope and period that a report counts. */
    static final class Counts {
        final long orgId;
        final JSONObject me;
        final List<JSONObject> logs = new ArrayList<>();
        final List<JSONObject> skips = new ArrayList<>();
        final List<JSONObject> created = new ArrayList<>();
        final List<JSONObject> handled = new ArrayList<>();
        final List<JSONObject> tasks = new ArrayList<>();
        final List<JSONObject> sites = new ArrayList<>();
        private final StandInServer s;

        Counts(StandInServer s, StandInServer.Call call, long dateStamp, int period) throws StandInServer.Fail {
            this(s, call.num("current_organization_id"), Problems.member(s, call), dateStamp, period,
                    call.num("department_id"), call.num("member_id"));
        }

        /** The whole organisation. */
        Counts(StandInServer s, long orgId, JSONObject me, long dateStamp, int period) {
            this(s, orgId, me, dateStamp, period, 0, 0);
        }

        private Counts(StandInServer s, long orgId, JSONObject me, long dateStamp, int period, long departmentId, long memberId) {
            this.s = s;
            this.orgId = orgId;
            this.me = me;
            // a skipped site is kept either in skips or as a patrol record marked skipped
            for (JSONObject log : s.siteLogs.values()) {
                if (org(log) == orgId && Problems.inPeriod(log.getLongValue("patrol_stamp"), dateStamp, period)
                        && byMember(log.getLongValue("patrol_member_id"), departmentId, memberId)) {
                    (log.getIntValue("skipped") == 0 ? logs : skips).add(log);
                }
            }
            for (JSONObject skip : s.skips.values()) {
                if (org(skip) == orgId
                        && Problems.inPeriod(skip.getLongValue("skip_stamp"), dateStamp, period)
                        && byMember(skip.getLongValue("patrol_member_id"), departmentId, memberId)) {
                    skips.add(skip);
                }
            }
            for (JSONObject problem : s.problems.values()) {
                if (problem.getLongValue("organization_id") != orgId
                        || departmentId > 0 && problem.getLongValue("trace_department_id") != departmentId) {
                    continue;
                }
                if (Problems.inPeriod(problem.getLongValue("create_time"), dateStamp, period)
                        && (memberId == 0 || problem.getLongValue("create_member_id") == memberId)) {
                    created.add(problem);
                }
                if (Problems.isHandled(problem) && Problems.inPeriod(problem.getLongValue("handle_time"), dateStamp, period)
                        && (memberId == 0 || problem.getLongValue("handle_member_id") == memberId)) {
                    handled.add(problem);
                }
            }
            for (JSONObject task : s.tasks.values()) {
                if (org(task) == orgId && Problems.inPeriod(task.getLongValue("prescribed_start_stamp"), dateStamp, period)
                        && byMember(task.getLongValue("patrol_member_id"), departmentId, memberId)) {
                    tasks.add(task);
                }
            }
            for (JSONObject site : s.sites.values()) {
                if (site.getLongValue("organization_id") == orgId && site.getLongValue("delete_time") == 0) {
                    sites.add(site);
                }
            }
        }

        /** A record's organisation, under either name the shared records use. */
        private static long org(JSONObject record) {
            return record.containsKey("patrol_org_id") ? record.getLongValue("patrol_org_id") : record.getLongValue("organization_id");
        }

        private boolean byMember(long patrolMemberId, long departmentId, long memberId) {
            if (memberId > 0) {
                return patrolMemberId == memberId;
            }
            if (departmentId > 0) {
                JSONObject member = s.members.get(patrolMemberId);
                return member != null && member.getLongValue("department_id") == departmentId;
            }
            return true;
        }

        int patrolMembers() {
            Set<Long> members = new HashSet<>();
            for (JSONObject log : logs) {
                members.add(log.getLongValue("patrol_member_id"));
            }
            return members.size();
        }

        /** The counts the daily and monthly reports share. */
        JSONObject summary() {
            Set<Long> patrolled = new HashSet<>();
            for (JSONObject log : logs) {
                patrolled.add(log.getLongValue("site_id"));
            }
            int complete = 0;
            for (JSONObject task : tasks) {
                complete += task.getIntValue("process") >= 2 ? 1 : 0;
            }
            JSONObject info = new JSONObject(true);
            info.put("task_count", tasks.size());
            info.put("complete_task_count", complete);
            info.put("site_count", sites.size());
            info.put("patrol_site_count", patrolled.size());
            info.put("omission_site_log_count", skips.size());
            info.put("patrol_site_log_count", logs.size());
            info.put("create_problem_count", created.size());
            info.put("handle_problem_count", handled.size());
            return info;
        }
    }
}
