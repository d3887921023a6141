/*
 * Stand-in server (see StandInServer): patrol submissions and the patrol member's task list, as the
 * app's Patrol/submit (free patrol), Task/submit (a site of a task), Task/temporarySubmit (a
 * temporary task), Task/skipTaskSite, Task/todoList and Task/draw calls send and read them.
 * Each patrol is kept in siteLogs and each skip in skips, in the shape SiteLogInfo / SkipLogInfo
 * read; a task's progress (its site_logs and process: 0 not begun, 1 under way, 4 done) is kept
 * on its TaskInfo record in tasks. Each abnormal item (normal 0) of a patrol raises a problem.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class Patrols {

    private Patrols() {
    }

    static void register(StandInServer s) {
        s.routes.put("Patrol/submit", call -> {
            JSONObject member = patrolMember(s, call);
            JSONObject site = s.sites.get(call.num("site_id"));
            if (site == null || site.getLongValue("organization_id") != member.getLongValue("organization_id")) {
                throw new StandInServer.Fail(31, "巡检点不存在");
            }
            siteLog(s, call, member);
            return "";
        });
        // a site of a task (path task) and the site of a temporary task are kept alike
        StandInServer.Route taskSubmit = call -> {
            JSONObject member = patrolMember(s, call);
            JSONObject task = ownTask(s, call, member);
            putTaskLog(task, siteLog(s, call, member));
            return "";
        };
        s.routes.put("Task/submit", taskSubmit);
        s.routes.put("Task/temporarySubmit", taskSubmit);
        s.routes.put("Task/skipTaskSite", call -> {
            JSONObject member = patrolMember(s, call);
            JSONObject task = ownTask(s, call, member);
            JSONObject skip = new JSONObject(true);
            skip.put("id", s.newId());
            skip.put("task_id", call.num("task_id"));
            skip.put("site_id", call.num("site_id"));
            skip.put("patrol_member_id", member.getLongValue("id"));
            skip.put("type", call.num("type"));
            skip.put("remark", call.body.getString("remark"));
            skip.put("skip_stamp", call.num("skip_stamp"));
            skip.put("offline", call.num("offline"));
            skip.put("photos", files(s, call.body.getJSONArray("photos")));
            s.skips.put(skip.getLong("id"), skip);
            JSONObject log = logOf(task, call.num("site_id"));
            if (log == null) {
                log = new JSONObject(true);
                log.put("site_id", call.num("site_id"));
                JSONObject site = s.sites.get(call.num("site_id"));
                log.put("site_name", site == null ? "" : site.getString("name"));
            }
            log.put("task_id", call.num("task_id"));
            log.put("skipped", 1);
            log.put("skip", skip);
            putTaskLog(task, log);
            return "";
        });
        s.routes.put("Task/todoList", call -> {
            JSONObject member = patrolMember(s, call);
            long now = System.currentTimeMillis() / 1000;
            JSONArray list = new JSONArray();
            for (JSONObject task : s.tasks.values()) {
                // the caller's own tasks that are not done and whose time has not run out
                if (patrolMemberId(task) == member.getLongValue("id") && task.getIntValue("process") != 4
                        && task.getLongValue("prescribed_end_stamp") >= now) {
                    list.add(task);
                }
            }
            return list;
        });
        s.routes.put("Task/draw", call -> {
            JSONObject member = patrolMember(s, call);
            JSONObject board = s.boards.get(call.num("task_board_id"));
            if (board == null || board.getLongValue("organization_id") != member.getLongValue("organization_id")) {
                throw new StandInServer.Fail(32, "任务不存在");
            }
            for (JSONObject task : s.tasks.values()) {
                if (task.getLongValue("task_board_id") == board.getLongValue("id") && patrolMemberId(task) == member.getLongValue("id")) {
                    throw new StandInServer.Fail(33, "已领取该任务");
                }
            }
            if (board.getIntValue("drew_count") >= board.getIntValue("count")) {
                throw new StandInServer.Fail(34, "任务已被领完");
            }
            board.put("drew_count", board.getIntValue("drew_count") + 1);
            JSONObject task = new JSONObject(true);
            task.put("id", s.newId());
            task.put("type", 1);
            task.put("task_board_id", board.getLongValue("id"));
            task.put("organization_id", board.getLongValue("organization_id"));
            for (String key : new String[]{"name", "remark", "in_order", "position", "prescribed_start_stamp",
                    "prescribed_end_stamp", "path", "photos"}) {
                task.put(key, board.get(key));
            }
            task.put("path_id", board.getJSONObject("path") == null ? 0 : board.getJSONObject("path").getLongValue("id"));
            task.put("process", 0);
            task.put("order", 1);
            task.put("patrol_member_id", member.getLongValue("id"));
            task.put("patrol_member", Accounts.memberInfo(s, member));
            task.put("create_member", Accounts.memberInfo(s, member));
            task.put("site_logs", new JSONArray());
            s.tasks.put(task.getLong("id"), task);
            JSONObject data = new JSONObject(true);
            data.put("task_id", task.getLongValue("id"));
            return data;
        });
    }

    /** The caller's membership in the organisation the request names. */
    private static JSONObject patrolMember(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = Organizations.memberOf(s, call.user, call.num("current_organization_id"));
        if (member == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return member;
    }

    /** The task the request names, which only its patrol member works. */
    private static JSONObject ownTask(StandInServer s, StandInServer.Call call, JSONObject member) throws StandInServer.Fail {
        JSONObject task = s.tasks.get(call.num("task_id"));
        if (task == null) {
            throw new StandInServer.Fail(23102, "任务不存在");
        }
        if (patrolMemberId(task) != member.getLongValue("id")) {
            throw new StandInServer.Fail(35, "不是该任务的巡检人");
        }
        // a temporary task (type 5) has no sites: its patrol is the task's one log
        if (task.getIntValue("type") != 5 && logOf(task, call.num("site_id")) == null && !onPath(task, call.num("site_id"))) {
            throw new StandInServer.Fail(36, "巡检点不在该任务中");
        }
        return task;
    }

    static long patrolMemberId(JSONObject task) {
        if (task.containsKey("patrol_member_id")) {
            return task.getLongValue("patrol_member_id");
        }
        JSONObject member = task.getJSONObject("patrol_member");
        return member == null ? 0 : member.getLongValue("id");
    }

    /** Keeps the patrol the request describes in siteLogs, in the shape SiteLogInfo reads. */
    private static JSONObject siteLog(StandInServer s, StandInServer.Call call, JSONObject member) {
        JSONObject body = call.body;
        JSONObject log = new JSONObject(true);
        log.put("id", s.newId());
        log.put("task_id", call.num("task_id"));
        log.put("site_id", call.num("site_id"));
        JSONObject site = s.sites.get(call.num("site_id"));
        log.put("site_name", site == null ? "" : site.getString("name"));
        log.put("patrol_org_id", member.getLongValue("organization_id"));
        log.put("patrol_member_id", member.getLongValue("id"));
        JSONObject info = Accounts.memberInfo(s, member);
        log.put("patrol_member_name", info.getString("name"));
        log.put("patrol_member_avatar", info.getString("avatar"));
        log.put("patrol_stamp", call.num("patrol_stamp"));
        log.put("date_stamp", Problems.dayStart(call.num("patrol_stamp")));
        log.put("patrol_latitude", body.getDoubleValue("patrol_latitude"));
        log.put("patrol_longitude", body.getDoubleValue("patrol_longitude"));
        log.put("patrol_address", body.getString("patrol_address"));
        log.put("way", call.num("way"));
        log.put("offline", call.num("offline"));
        JSONArray logs = new JSONArray();
        int problems = 0;
        JSONArray sent = body.getJSONArray("inspection_logs");
        for (int i = 0; sent != null && i < sent.size(); i++) {
            JSONObject item = sent.getJSONObject(i);
            JSONObject inspection = s.inspections.get(item.getLong("inspection_id"));
            JSONObject out = new JSONObject(true);
            out.put("inspection_id", item.getLongValue("inspection_id"));
            out.put("inspection_name", inspection == null ? "" : inspection.getString("name"));
            out.put("type", item.containsKey("type") ? item.getIntValue("type") : inspection == null ? 1 : inspection.getIntValue("type"));
            out.put("tutorial_id", inspection == null ? 0 : inspection.getLongValue("tutorial_id"));
            out.put("department_id", item.getLongValue("department_id"));
            JSONObject department = s.departments.get(item.getLong("department_id"));
            out.put("department_name", department == null ? "" : department.getString("name"));
            out.put("trace_department_id", item.getLongValue("trace_department_id"));
            out.put("normal", item.getIntValue("normal"));
            out.put("situation", item.getIntValue("situation"));
            out.put("remark", item.getString("remark"));
            out.put("value", item.getString("value"));
            out.put("photos", files(s, item.getJSONArray("photos")));
            out.put("voices", files(s, item.getJSONArray("voices")));
            out.put("videos", files(s, item.getJSONArray("videos")));
            out.put("signature", item.getString("signature"));
            JSONArray optionIds = item.getJSONArray("option_ids");
            JSONArray options = new JSONArray();
            JSONArray defined = inspection == null ? null : inspection.getJSONArray("options");
            for (int j = 0; defined != null && j < defined.size(); j++) {
                JSONObject option = defined.getJSONObject(j);
                JSONObject optionLog = new JSONObject(true);
                optionLog.put("option_id", option.getLongValue("id"));
                optionLog.put("description", option.getString("description"));
                optionLog.put("normal", option.getIntValue("normal"));
                optionLog.put("selected", 0);
                for (int k = 0; optionIds != null && k < optionIds.size(); k++) {
                    if (optionIds.getLongValue(k) == option.getLongValue("id")) {
                        optionLog.put("selected", 1);
                    }
                }
                options.add(optionLog);
            }
            out.put("option_logs", options);
            if (out.getIntValue("normal") == 0) {
                problems++;
                raiseProblem(s, member, log, out);
            }
            logs.add(out);
        }
        log.put("inspection_logs", logs);
        log.put("summary_situation", problems == 0 ? 1 : 0);
        log.put("situation", problems == 0 ? 1 : 0);
        s.siteLogs.put(log.getLong("id"), log);
        return log;
    }

    /**
     * Raises the problem of an abnormal item log, traced to its trace department (else the item's
     * department); an item fixed on the spot (situation 1) is rectified by its reporter at once.
     */
    private static void raiseProblem(StandInServer s, JSONObject member, JSONObject log, JSONObject item) {
        long department = item.getLongValue("trace_department_id");
        JSONObject problem = Problems.raise(s, member, log.getLongValue("site_id"), log.getString("site_name"),
                item.getString("remark"), item.getJSONArray("photos"), new JSONArray(),
                department != 0 ? department : item.getLongValue("department_id"), log.getLongValue("patrol_stamp"));
        problem.put("inspection_id", item.getLongValue("inspection_id"));
        problem.put("inspection_name", item.getString("inspection_name"));
        problem.put("inspection_log", item);
        if (item.getIntValue("situation") == 1) {
            problem.put("status", 1);
            problem.put("handle_member_id", member.getLongValue("id"));
            problem.put("handle_time", log.getLongValue("patrol_stamp"));
        }
    }

    /** The files of the given urls as kept by File/uploadTemp, in the shape SiteFile reads. */
    private static JSONArray files(StandInServer s, JSONArray urls) {
        JSONArray list = new JSONArray();
        for (int i = 0; urls != null && i < urls.size(); i++) {
            String url = urls.getString(i);
            JSONObject file = null;
            for (JSONObject kept : s.files.values()) {
                if (kept.getString("url").equals(url)) {
                    file = kept;
                }
            }
            if (file == null) {
                file = new JSONObject(true);
                file.put("url", url);
            }
            list.add(file);
        }
        return list;
    }

    private static boolean onPath(JSONObject task, long siteId) {
        JSONArray sites = task.getJSONObject("path") == null ? null : task.getJSONObject("path").getJSONArray("sites");
        for (int i = 0; sites != null && i < sites.size(); i++) {
            JSONObject site = sites.getJSONObject(i);
            if ((site.containsKey("id") ? site.getLongValue("id") : site.getLongValue("site_id")) == siteId) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject logOf(JSONObject task, long siteId) {
        JSONArray logs = task.getJSONArray("site_logs");
        for (int i = 0; logs != null && i < logs.size(); i++) {
            if (logs.getJSONObject(i).getLongValue("site_id") == siteId) {
                return logs.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Puts the site's log (patrolled or skipped) into the task in place of the earlier one and
     * moves the task on: under way after its first site, done once every site of it has one.
     */
    private static void putTaskLog(JSONObject task, JSONObject log) {
        JSONArray logs = task.getJSONArray("site_logs");
        if (logs == null) {
            logs = new JSONArray();
            task.put("site_logs", logs);
        }
        JSONObject earlier = logOf(task, log.getLongValue("site_id"));
        if (earlier != null) {
            for (String key : new String[]{"site_index", "order", "site_qrcode_serial_number", "site_label_serial_number",
                    "site_bluetooth_serial_number", "site_longitude", "site_latitude", "prescribed_start_stamp", "prescribed_end_stamp"}) {
                if (earlier.containsKey(key) && !log.containsKey(key)) {
                    log.put(key, earlier.get(key));
                }
            }
            logs.set(logs.indexOf(earlier), log);
        } else {
            logs.add(log);
        }
        JSONArray sites = task.getJSONObject("path") == null ? null : task.getJSONObject("path").getJSONArray("sites");
        boolean done = true;
        if (sites != null && !sites.isEmpty()) {
            for (int i = 0; i < sites.size(); i++) {
                JSONObject site = sites.getJSONObject(i);
                JSONObject siteLog = logOf(task, site.containsKey("id") ? site.getLongValue("id") : site.getLongValue("site_id"));
                done &= siteLog != null && (siteLog.getLongValue("patrol_stamp") > 0 || siteLog.get("skip") != null);
            }
        } else {
            for (int i = 0; i < logs.size(); i++) {
                JSONObject siteLog = logs.getJSONObject(i);
                done &= siteLog.getLongValue("patrol_stamp") > 0 || siteLog.get("skip") != null;
            }
        }
        task.put("process", done ? 4 : 1);
    }
}
