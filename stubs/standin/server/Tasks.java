/*
 * Stand-in server (see StandInServer): paths of the app's Tasks area. Dated tasks (TaskInfo, type 1
 * on a path, type 5 temporary), group-task boards (BoardInfo) and weekly plans (PlanInfo), kept in
 * s.tasks / s.boards / s.plans in the shape those entities read, plus Share/taskShare. Only the
 * dispatch roles (5 organisation admin, 6 department admin, 8 admin assistant) add, edit or delete.
 * A task's site_logs are built on reading from its path's sites and the patrol records in s.siteLogs;
 * a temporary task has no path and keeps its one patrol log on itself.
 */
package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Tasks {

    static final int PAGE_SIZE = 20;
    static final int NO_TASK = 23102;
    static final int NO_TEMPORARY_TASK = 23139;

    private Tasks() {
    }

    static void register(StandInServer s) {
        s.routes.put("Task/createTask", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject path = pathOf(s, call, creator);
            JSONArray memberIds = call.body.getJSONArray("patrol_member_ids");
            if (memberIds == null || memberIds.isEmpty()) {
                throw new StandInServer.Fail(23101, "请选择巡检成员");
            }
            int count = Math.max(1, (int) call.num("count"));
            long start = call.num("start_minute"), end = call.num("end_minute");
            for (Object day : days(call)) {
                for (Object memberId : memberIds) {
                    JSONObject member = memberIn(s, ((Number) memberId).longValue(), creator);
                    // The daily count splits the window into that many rounds, each its own task.
                    for (int order = 1; order <= count; order++) {
                        JSONObject task = newTask(s, creator, 1, path.getString("name"), call);
                        task.put("path", path);
                        task.put("path_id", path.getLongValue("id"));
                        task.put("order", order);
                        long dayStamp = ((Number) day).longValue();
                        task.put("prescribed_start_stamp", dayStamp + 60 * (start + (end - start) * (order - 1) / count));
                        task.put("prescribed_end_stamp", dayStamp + 60 * (start + (end - start) * order / count));
                        assign(s, task, member);
                        JSONObject info = new JSONObject();
                        info.put("task_id", task.getLongValue("id"));
                        Messages.add(s, member.getLongValue("id"), 1, "TASK", 202, "巡检任务已派发",
                                path.getString("name"), info, Accounts.memberInfo(s, creator).getString("name"));
                    }
                }
            }
            return "";
        });
        s.routes.put("Task/editTask", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject task = task(s, call, 1, creator);
            JSONObject path = pathOf(s, call, creator);
            task.put("path", path);
            task.put("path_id", path.getLongValue("id"));
            task.put("name", path.getString("name"));
            task.put("prescribed_start_stamp", call.num("prescribed_start_stamp"));
            task.put("prescribed_end_stamp", call.num("prescribed_end_stamp"));
            assign(s, task, memberIn(s, call.num("patrol_member_id"), creator));
            task.put("in_order", call.num("in_order"));
            task.put("position", call.num("position"));
            task.put("remark", call.body.getString("remark"));
            task.put("photos", photos(call));
            return "";
        });
        s.routes.put("Task/deleteTask", call -> {
            s.tasks.remove(task(s, call, 1, dispatcher(s, call)).getLong("task_id"));
            return "";
        });
        s.routes.put("Task/taskInfo", call -> view(s, task(s, call, 1, memberOf(s, call))));
        s.routes.put("Task/temporaryTaskInfo", call -> view(s, task(s, call, 5, memberOf(s, call))));
        s.routes.put("Task/taskList", call -> {
            JSONObject member = memberOf(s, call);
            long day = call.num("date_stamp");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject task : s.tasks.values()) {
                if (visible(task, member) && task.getLongValue("prescribed_start_stamp") >= day
                        && task.getLongValue("prescribed_start_stamp") < day + 86400) {
                    found.add(view(s, task));
                }
            }
            return page(found, call);
        });
        s.routes.put("Task/alarm", call -> {
            // The caller's own tasks that have not ended yet, for the reminders.
            JSONObject member = memberOf(s, call);
            long now = System.currentTimeMillis() / 1000;
            JSONArray list = new JSONArray();
            for (JSONObject task : s.tasks.values()) {
                if (task.getLongValue("patrol_member_id") == member.getLongValue("id")
                        && task.getLongValue("prescribed_end_stamp") > now && task.getIntValue("process") < 2) {
                    list.add(view(s, task));
                }
            }
            return list;
        });
        s.routes.put("Task/calendar", call -> {
            // The days of the month holding the given stamp on which the caller sees a task or a board.
            JSONObject member = memberOf(s, call);
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(call.num("date_stamp") * 1000);
            from.set(Calendar.DAY_OF_MONTH, 1);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            Set<Long> days = new HashSet<>();
            List<JSONObject> dated = new ArrayList<>();
            for (JSONObject task : s.tasks.values()) {
                if (visible(task, member)) {
                    dated.add(task);
                }
            }
            for (JSONObject board : s.boards.values()) {
                if (board.getLongValue("organization_id") == member.getLongValue("organization_id")) {
                    dated.add(board);
                }
            }
            for (JSONObject item : dated) {
                long start = item.getLongValue("prescribed_start_stamp") * 1000;
                if (start >= from.getTimeInMillis() && start < to.getTimeInMillis()) {
                    days.add(dayStart(start / 1000));
                }
            }
            List<Long> sorted = new ArrayList<>(days);
            sorted.sort(null);
            JSONObject data = new JSONObject(true);
            data.put("date_stamp", sorted);
            return data;
        });
        s.routes.put("Task/createTemporaryTask", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONArray memberIds = call.body.getJSONArray("patrol_member_ids");
            if (memberIds == null || memberIds.isEmpty()) {
                throw new StandInServer.Fail(23101, "请选择巡检成员");
            }
            for (Object day : days(call)) {
                for (Object memberId : memberIds) {
                    JSONObject member = memberIn(s, ((Number) memberId).longValue(), creator);
                    JSONObject task = newTask(s, creator, 5, call.body.getString("address"), call);
                    long dayStamp = ((Number) day).longValue();
                    task.put("prescribed_start_stamp", dayStamp + 60 * call.num("start_minute"));
                    task.put("prescribed_end_stamp", dayStamp + 60 * call.num("end_minute"));
                    placeTemporary(task, call);
                    assign(s, task, member);
                }
            }
            return "";
        });
        s.routes.put("Task/editTemporaryTask", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject task = task(s, call, 5, creator);
            task.put("prescribed_start_stamp", call.num("prescribed_start_stamp"));
            task.put("prescribed_end_stamp", call.num("prescribed_end_stamp"));
            assign(s, task, memberIn(s, call.num("patrol_member_id"), creator));
            task.put("position", call.num("position"));
            task.put("remark", call.body.getString("remark"));
            task.put("photos", photos(call));
            task.put("name", call.body.getString("address"));
            placeTemporary(task, call);
            return "";
        });
        s.routes.put("Task/deleteTemporaryTask", call -> {
            s.tasks.remove(task(s, call, 5, dispatcher(s, call)).getLong("task_id"));
            return "";
        });

        s.routes.put("Task/createBoard", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject path = pathOf(s, call, creator);
            for (Object day : days(call)) {
                long dayStamp = ((Number) day).longValue();
                JSONObject board = new JSONObject(true);
                board.put("id", s.newId());
                board.put("organization_id", creator.getLongValue("organization_id"));
                board.put("create_member_id", creator.getLongValue("id"));
                board.put("name", path.getString("name"));
                board.put("drew_count", 0);
                board.put("prescribed_start_stamp", dayStamp + 60 * call.num("start_minute"));
                board.put("prescribed_end_stamp", dayStamp + 60 * call.num("end_minute"));
                board.put("members", new JSONArray());
                fillBoard(board, call, path);
                s.boards.put(board.getLong("id"), board);
            }
            return "";
        });
        s.routes.put("Task/boardList", call -> {
            JSONObject member = memberOf(s, call);
            long day = call.num("date_stamp");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject board : s.boards.values()) {
                if (board.getLongValue("organization_id") == member.getLongValue("organization_id")
                        && board.getLongValue("prescribed_start_stamp") >= day
                        && board.getLongValue("prescribed_start_stamp") < day + 86400) {
                    found.add(board);
                }
            }
            return page(found, call);
        });
        s.routes.put("Task/boardInfo", call -> board(s, call, memberOf(s, call)));
        s.routes.put("Task/editBoard", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject board = board(s, call, creator);
            if (call.num("count") < board.getIntValue("drew_count")) {
                throw new StandInServer.Fail(23110, "次数不能少于已领取的次数");
            }
            JSONObject path = pathOf(s, call, creator);
            board.put("name", path.getString("name"));
            board.put("prescribed_start_stamp", call.num("prescribed_start_stamp"));
            board.put("prescribed_end_stamp", call.num("prescribed_end_stamp"));
            fillBoard(board, call, path);
            return "";
        });
        s.routes.put("Task/deleteBoard", call -> {
            s.boards.remove(board(s, call, dispatcher(s, call)).getLong("id"));
            return "";
        });

        s.routes.put("Task/createPlan", call -> {
            JSONObject creator = dispatcher(s, call);
            JSONObject plan = new JSONObject(true);
            plan.put("id", s.newId());
            plan.put("organization_id", creator.getLongValue("organization_id"));
            JSONObject info = Accounts.memberInfo(s, creator);
            plan.put("create_member_id", creator.getLongValue("id"));
            plan.put("create_member_name", info.getString("name"));
            plan.put("create_member_avatar", info.getString("avatar"));
            fillPlan(s, plan, call, creator);
            s.plans.put(plan.getLong("id"), plan);
            return "";
        });
        s.routes.put("Task/planList", call -> {
            JSONObject member = memberOf(s, call);
            long day = call.num("date_stamp");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject plan : s.plans.values()) {
                if (plan.getLongValue("organization_id") == member.getLongValue("organization_id")
                        && (day == 0 || onWeekDay(plan, day))) {
                    found.add(plan);
                }
            }
            return page(found, call);
        });
        s.routes.put("Task/planInfo", call -> plan(s, call, memberOf(s, call)));
        s.routes.put("Task/editPlan", call -> {
            JSONObject creator = dispatcher(s, call);
            fillPlan(s, plan(s, call, creator), call, creator);
            return "";
        });
        s.routes.put("Task/deletePlan", call -> {
            s.plans.remove(plan(s, call, dispatcher(s, call)).getLong("id"));
            return "";
        });

        s.routes.put("Share/taskShare", call -> {
            JSONObject task = view(s, task(s, call, 1, memberOf(s, call)));
            long first = 0, last = 0;
            int sites = 0;
            for (Object item : task.getJSONArray("site_logs")) {
                long stamp = ((JSONObject) item).getLongValue("patrol_stamp");
                if (stamp > 0) {
                    sites++;
                    first = first == 0 ? stamp : Math.min(first, stamp);
                    last = Math.max(last, stamp);
                }
            }
            // The days on which the patroller has patrolled at all, in every task.
            Set<Long> days = new HashSet<>();
            for (JSONObject log : s.siteLogs.values()) {
                if (log.getLongValue("patrol_member_id") == task.getLongValue("patrol_member_id")
                        && log.getLongValue("patrol_stamp") > 0) {
                    days.add(dayStart(log.getLongValue("patrol_stamp")));
                }
            }
            JSONObject share = new JSONObject(true);
            share.put("site_count", sites);
            share.put("patrol_duration", last - first);
            share.put("patrol_days", days.size());
            return share;
        });
    }

    /** The caller's membership in its current organisation. */
    static JSONObject memberOf(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = Organizations.memberOf(s, call.user, call.num("current_organization_id"));
        if (member == null) {
            throw new StandInServer.Fail(9, "不是该机构成员");
        }
        return member;
    }

    /** The caller, who must hold a dispatch role (5, 6 or 8) to add, change or delete tasks. */
    private static JSONObject dispatcher(StandInServer s, StandInServer.Call call) throws StandInServer.Fail {
        JSONObject member = memberOf(s, call);
        long role = member.getLongValue("role_id");
        if (role != 5 && role != 6 && role != 8) {
            throw new StandInServer.Fail(12, "没有权限");
        }
        return member;
    }

    /** Members (role 7) see only their own tasks; the dispatch roles see the organisation's. */
    private static boolean visible(JSONObject task, JSONObject member) {
        return task.getLongValue("patrol_org_id") == member.getLongValue("organization_id")
                && (member.getLongValue("role_id") != 7 || task.getLongValue("patrol_member_id") == member.getLongValue("id"));
    }

    private static JSONObject memberIn(StandInServer s, long memberId, JSONObject caller) throws StandInServer.Fail {
        JSONObject member = s.members.get(memberId);
        if (member == null || member.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
            throw new StandInServer.Fail(23103, "巡检成员不存在");
        }
        return member;
    }

    private static JSONObject task(StandInServer s, StandInServer.Call call, int type, JSONObject caller) throws StandInServer.Fail {
        JSONObject task = s.tasks.get(call.num("task_id"));
        if (task == null || task.getIntValue("type") != type || !visible(task, caller)) {
            throw new StandInServer.Fail(type == 5 ? NO_TEMPORARY_TASK : NO_TASK, "任务不存在");
        }
        return task;
    }

    private static JSONObject board(StandInServer s, StandInServer.Call call, JSONObject caller) throws StandInServer.Fail {
        JSONObject board = s.boards.get(call.num("task_board_id"));
        if (board == null || board.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
            throw new StandInServer.Fail(23104, "任务面板不存在");
        }
        return board;
    }

    private static JSONObject plan(StandInServer s, StandInServer.Call call, JSONObject caller) throws StandInServer.Fail {
        JSONObject plan = s.plans.get(call.num("instruction_id"));
        if (plan == null || plan.getLongValue("organization_id") != caller.getLongValue("organization_id")) {
            throw new StandInServer.Fail(23105, "任务方案不存在");
        }
        return plan;
    }

    /**
     * The path a form names: a stored path by path_id, or else a new temporary path over the picked
     * site_ids, named after them. Sites are copied as SiteInfo reads them (Sites.siteInfo).
     */
    private static JSONObject pathOf(StandInServer s, StandInServer.Call call, JSONObject caller) throws StandInServer.Fail {
        long orgId = caller.getLongValue("organization_id");
        JSONObject path = new JSONObject(true);
        JSONArray sites = new JSONArray();
        long pathId = call.num("path_id");
        if (pathId != 0) {
            JSONObject stored = s.paths.get(pathId);
            if (stored == null || stored.getLongValue("organization_id") != orgId) {
                throw new StandInServer.Fail(23106, "路线不存在");
            }
            path.put("id", pathId);
            path.put("name", stored.getString("name"));
            path.put("temporary", 0);
            JSONArray pathSites = stored.getJSONArray("site_ids");
            for (int i = 0; pathSites != null && i < pathSites.size(); i++) {
                Object item = pathSites.get(i);
                long siteId = item instanceof JSONObject ? ((JSONObject) item).getLongValue("id") : ((Number) item).longValue();
                sites.add(s.sites.containsKey(siteId) ? Sites.siteInfo(s, s.sites.get(siteId)) : item);
            }
        } else {
            JSONArray siteIds = call.body.getJSONArray("site_ids");
            StringBuilder name = new StringBuilder();
            for (int i = 0; siteIds != null && i < siteIds.size(); i++) {
                JSONObject site = s.sites.get(siteIds.getLong(i));
                if (site == null || site.getLongValue("organization_id") != orgId) {
                    throw new StandInServer.Fail(23107, "点位不存在");
                }
                sites.add(Sites.siteInfo(s, site));
                name.append(name.length() == 0 ? "" : ",").append(site.getString("name"));
            }
            if (sites.isEmpty()) {
                throw new StandInServer.Fail(23108, "请选择路线或点位");
            }
            // Kept as a temporary path, so an edit can name it again by its id.
            path.put("id", s.newId());
            path.put("organization_id", orgId);
            path.put("name", name.toString());
            path.put("temporary", 1);
            path.put("site_ids", siteIds);
        }
        path.put("sites", sites);
        if (pathId == 0) {
            s.paths.put(path.getLong("id"), path);
        }
        return path;
    }

    private static JSONArray days(StandInServer.Call call) throws StandInServer.Fail {
        JSONArray days = call.body.getJSONArray("date_stamps");
        if (days == null || days.isEmpty()) {
            throw new StandInServer.Fail(23109, "请选择日期");
        }
        if (call.num("start_minute") >= call.num("end_minute")) {
            throw new StandInServer.Fail(23111, "开始时间须早于结束时间");
        }
        return days;
    }

    /** The form's photo urls as the SiteFile list the entities read under "photos". */
    private static JSONArray photos(StandInServer.Call call) {
        JSONArray photos = new JSONArray();
        JSONArray urls = call.body.getJSONArray(call.body.containsKey("photos") ? "photos" : "files");
        for (int i = 0; urls != null && i < urls.size(); i++) {
            JSONObject file = new JSONObject(true);
            file.put("url", urls.getString(i));
            file.put("type", 1);
            photos.add(file);
        }
        return photos;
    }

    private static JSONObject newTask(StandInServer s, JSONObject creator, int type, String name, StandInServer.Call call) {
        JSONObject task = new JSONObject(true);
        task.put("task_id", s.newId());
        task.put("type", type);
        task.put("name", name == null ? "" : name);
        task.put("process", 0);
        task.put("abnormal", 0);
        task.put("omissive", 0);
        task.put("order", 1);
        task.put("in_order", call.num("in_order"));
        task.put("position", call.num("position"));
        task.put("remark", call.body.getString("remark"));
        task.put("photos", photos(call));
        task.put("create_member", Accounts.memberInfo(s, creator));
        task.put("create_time", System.currentTimeMillis() / 1000);
        s.tasks.put(task.getLong("task_id"), task);
        return task;
    }

    private static void assign(StandInServer s, JSONObject task, JSONObject member) {
        task.put("patrol_member", Accounts.memberInfo(s, member));
        task.put("patrol_member_id", member.getLongValue("id"));
        task.put("patrol_org_id", member.getLongValue("organization_id"));
    }

    /** A temporary task's place: the coordinates picked on the map, or a typed address alone. */
    private static void placeTemporary(JSONObject task, StandInServer.Call call) {
        task.put("address", call.body.getString("address"));
        task.put("latitude", call.body.getDoubleValue("latitude"));
        task.put("longitude", call.body.getDoubleValue("longitude"));
    }

    private static void fillBoard(JSONObject board, StandInServer.Call call, JSONObject path) {
        board.put("path", path);
        board.put("count", Math.max(1, (int) call.num("count")));
        board.put("in_order", call.num("in_order"));
        board.put("position", call.num("position"));
        board.put("remark", call.body.getString("remark"));
        board.put("photos", photos(call));
    }

    private static void fillPlan(StandInServer s, JSONObject plan, StandInServer.Call call, JSONObject creator) throws StandInServer.Fail {
        JSONArray weekDays = call.body.getJSONArray(call.body.containsKey("week_days") ? "week_days" : "days");
        if (weekDays == null || weekDays.isEmpty()) {
            throw new StandInServer.Fail(23112, "请选择周期");
        }
        if (call.num("start_minute") >= call.num("end_minute")) {
            throw new StandInServer.Fail(23111, "开始时间须早于结束时间");
        }
        JSONObject path = pathOf(s, call, creator);
        plan.put("name", call.body.containsKey("name") ? call.body.getString("name") : path.getString("name"));
        plan.put("path", path);
        plan.put("sites", path.getJSONArray("sites"));
        plan.put("week_days", weekDays);
        for (String key : new String[]{"start_minute", "end_minute"}) {
            plan.put(key, call.num(key));
            plan.put("prescribed_" + key, call.num(key));
        }
        JSONArray members = new JSONArray();
        JSONArray memberIds = call.body.getJSONArray("patrol_member_ids");
        for (int i = 0; memberIds != null && i < memberIds.size(); i++) {
            members.add(Accounts.memberInfo(s, memberIn(s, memberIds.getLongValue(i), creator)));
        }
        // PlanAddActivity names the patrollers by their user ids.
        JSONArray userIds = call.body.getJSONArray("patrol_user_ids");
        for (int i = 0; userIds != null && i < userIds.size(); i++) {
            JSONObject user = s.users.get(userIds.getLong(i));
            JSONObject member = user == null ? null : Organizations.memberOf(s, user, creator.getLongValue("organization_id"));
            members.add(Accounts.memberInfo(s, memberIn(s, member == null ? 0 : member.getLongValue("id"), creator)));
        }
        plan.put("members", members);
        plan.put("patrol_users", members);
        plan.put("count", Math.max(1, (int) call.num("count")));
        plan.put("in_order", call.num("in_order"));
        plan.put("position", call.num("position"));
        plan.put("remark", call.body.getString("remark"));
        plan.put("photos", photos(call));
    }

    /** Whether a plan runs on the weekday of a day (1..6 Monday to Saturday, 0 or 7 Sunday). */
    private static boolean onWeekDay(JSONObject plan, long day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day * 1000);
        int weekDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        JSONArray weekDays = plan.getJSONArray("week_days");
        return weekDays.contains(weekDay) || (weekDay == 7 && weekDays.contains(0));
    }

    /**
     * A task as TaskInfo reads it: one site log per site of its path, in order, filled from the
     * patrol records kept for the task (s.siteLogs, by task_id and site_id).
     */
    static JSONObject view(StandInServer s, JSONObject task) {
        JSONObject info = new JSONObject(true);
        info.putAll(task);
        JSONArray logs = new JSONArray();
        JSONObject path = task.getJSONObject("path");
        if (path == null) {
            return info;        // a temporary task: its one patrol log is kept on it
        }
        JSONArray sites = path.getJSONArray("sites");
        for (int i = 0; i < sites.size(); i++) {
            JSONObject site = sites.getJSONObject(i);
            JSONObject log = new JSONObject(true);
            log.put("task_id", task.getLongValue("task_id"));
            log.put("site_id", site.getLongValue("id"));
            log.put("site_name", site.getString("name"));
            log.put("site_index", i);
            log.put("site_label_serial_number", site.getString("label_serial_number"));
            log.put("site_qrcode_serial_number", site.getString("qrcode_serial_number"));
            log.put("site_bluetooth_serial_number", site.getString("bluetooth_serial_number"));
            log.put("site_longitude", site.getDoubleValue("longitude"));
            log.put("site_latitude", site.getDoubleValue("latitude"));
            log.put("site_address", site.getString("address"));
            log.put("site_remark", site.getString("remark"));
            log.put("prescribed_start_stamp", task.getLongValue("prescribed_start_stamp"));
            log.put("prescribed_end_stamp", task.getLongValue("prescribed_end_stamp"));
            log.put("patrol_member_id", task.getLongValue("patrol_member_id"));
            log.put("patrol_org_id", task.getLongValue("patrol_org_id"));
            log.put("patrol_stamp", 0);
            for (JSONObject kept : s.siteLogs.values()) {
                if (kept.getLongValue("task_id") == task.getLongValue("task_id")
                        && kept.getLongValue("site_id") == site.getLongValue("id")) {
                    log.putAll(kept);
                }
            }
            logs.add(log);
        }
        info.put("site_logs", logs);
        return info;
    }

    private static JSONArray page(List<JSONObject> found, StandInServer.Call call) {
        found.sort((a, b) -> Long.compare(a.getLongValue("prescribed_start_stamp"), b.getLongValue("prescribed_start_stamp")));
        int page = Math.max(1, (int) call.num("page"));
        return StandInServer.array(found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE),
                Math.min(found.size(), page * PAGE_SIZE)));
    }

    private static long dayStart(long stamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stamp * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }
}
