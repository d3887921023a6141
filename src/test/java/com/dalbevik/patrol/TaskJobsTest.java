package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalbevik.patrol.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.BoardEditActivity;
import com.dalbevik.patrol.ui.task.TaskAddActivity;
import com.dalbevik.patrol.ui.task.TaskListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** Task, board and plan jobs J50-J57, each through its own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    private static long nextRecord = 7_000_000;
    private PatrolApiClient api;

    @Before
    public void setUp() throws Exception {
        StandIn.connect();
        api = PatrolApiClient.getInstance();
    }

    // --- records of the sites area put in as its paths would have stored them ---

    private com.alibaba.fastjson.JSONObject path(long orgId, String name, String... siteNames) {
        JSONArray sites = new JSONArray();
        for (String siteName : siteNames) {
            com.alibaba.fastjson.JSONObject site = new com.alibaba.fastjson.JSONObject(true);
            site.put("id", ++nextRecord);
            site.put("organization_id", orgId);
            site.put("name", siteName);
            site.put("address", "");
            server.sites.put(site.getLong("id"), site);
            sites.add(site);
        }
        com.alibaba.fastjson.JSONObject path = new com.alibaba.fastjson.JSONObject(true);
        path.put("id", ++nextRecord);
        path.put("organization_id", orgId);
        path.put("name", name);
        path.put("sites", sites);
        server.paths.put(path.getLong("id"), path);
        return path;
    }

    /** An admin in a new organisation whose service is bought (set by test code). */
    private long serviceOrg(String name) throws Exception {
        long orgId = adminOf(newAccount(), name + nextMobile);
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 30 * 86400);
        await(api.refreshUserInfo());
        return orgId;
    }

    private static long day(int fromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, fromToday);
        return calendar.getTimeInMillis() / 1000;
    }

    /** The form TaskAddFragment sends, for the client's add calls. */
    private static SafeJsonObject form(long pathId, long dayStamp, int start, int end, long... memberIds) {
        org.json.JSONArray members = new org.json.JSONArray();
        for (long id : memberIds) {
            members.put(id);
        }
        return SafeJsonObject.create().putObject("date_stamps", new org.json.JSONArray().put(dayStamp))
                .putLong("path_id", pathId).putObject("site_ids", new org.json.JSONArray())
                .putInt("start_minute", start).putInt("end_minute", end)
                .putObject("patrol_member_ids", members).putInt("passive", members.length() == 0 ? 1 : 0)
                .putInt("count", 1).putInt("in_order", 0).putInt("position", 0)
                .putObject("remark", "").putObject("photos", new org.json.JSONArray());
    }

    private static com.alibaba.fastjson.JSONObject only(Map<Long, com.alibaba.fastjson.JSONObject> records, long orgId) {
        com.alibaba.fastjson.JSONObject found = null;
        for (com.alibaba.fastjson.JSONObject record : records.values()) {
            long org = record.containsKey("patrol_org_id") ? record.getLongValue("patrol_org_id") : record.getLongValue("organization_id");
            if (org == orgId) {
                assertTrue("more than one", found == null);
                found = record;
            }
        }
        return found;
    }

    /** The text of the latest toast (ToastUtils shows it in a view of its own). */
    private static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : find(toast.getView(), TextView.class).getText().toString();
    }

    private static TextView text(android.view.View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Test
    public void seeTheTasksAndBoardsOfADayAndClaimOne() throws Exception {
        long orgId = serviceOrg("J50仓库");
        long pathId = path(orgId, "东区夜巡", "东门", "仓库").getLongValue("id");
        long me = SharedPrefs.getLong("user_member_id");
        await(api.addDayTask(form(pathId, day(1), 8 * 60, 10 * 60, me)));
        await(api.addPassiveDayTask(form(pathId, day(1), 20 * 60, 22 * 60)));

        Activity list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent().putExtra("daySecond", day(1))).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(rows, 1) != null && row(rows, 1).findViewById(R.id.tv_status) != null);
        assertEquals("东区夜巡", text(row(rows, 0), R.id.tv_name).getText().toString());
        assertEquals("08:00-10:00", text(row(rows, 0), R.id.tv_time).getText().toString());
        assertEquals("20:00-22:00", text(row(rows, 1), R.id.tv_time).getText().toString());
        assertEquals(list.getString(R.string.receive_task), status(rows, 1));

        row(rows, 1).findViewById(R.id.tv_status).performClick();          // the claim dialog
        Dialog claim = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) claim.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void createARegularTaskThroughTheAddScreen() throws Exception {
        long orgId = serviceOrg("J51仓库");
        com.alibaba.fastjson.JSONObject path = path(orgId, "西区白班", "西门");
        Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent()).setup().get();
        list.findViewById(R.id.iv_top_option).performClick();
        Intent started = next(list);
        assertEquals(TaskAddActivity.class.getName(), started.getComponent().getClassName());

        Activity add = Robolectric.buildActivity(TaskAddActivity.class, started).setup().get();
        add.findViewById(R.id.ll_name).performClick();                      // path picker answers
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("info",
                com.alibaba.fastjson.JSON.parseObject(path.toJSONString(), PathInfo.class)));
        assertTrue(text(add.getWindow().getDecorView(), R.id.tv_name).getText().toString().contains("西区白班"));
        add.findViewById(R.id.ll_member).performClick();                    // member picker answers
        pick = shadowOf(add).getNextStartedActivityForResult().intent;
        com.dalbevik.patrol.model.entity.MemberInfo me = new com.dalbevik.patrol.model.entity.MemberInfo();
        me.id = SharedPrefs.getLong("user_member_id");
        java.util.ArrayList<com.dalbevik.patrol.model.entity.MemberInfo> members = new java.util.ArrayList<>();
        members.add(me);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("infos", members));

        add.findViewById(R.id.ll_period).performClick();                    // tomorrow in the date dialog
        Dialog dates = ShadowDialog.getLatestDialog();
        dates.findViewById(R.id.rl_1).performClick();                        // "by date"
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        if (tomorrow.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            dates.findViewById(R.id.iv_dialog_next_month).performClick();
        }
        RecyclerView grid = dates.findViewById(R.id.rv_dialog_calendar);
        StandIn.waitFor(() -> row(grid, 0) != null);
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> cells = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) grid.getAdapter();
        for (int i = 0; i < cells.getData().size(); i++) {
            com.dalbevik.patrol.model.entity.DayInfo cell = (com.dalbevik.patrol.model.entity.DayInfo) cells.getData().get(i);
            if (cell.isCurMonth && cell.date == day(1)) {
                grid.scrollToPosition(i);
                final int at = i;
                StandIn.waitFor(() -> row(grid, at) != null);
                row(grid, at).performClick();
            }
        }
        tapRight(dates);
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(add::isFinishing);

        com.alibaba.fastjson.JSONObject task = only(server.tasks, orgId);
        assertEquals(path.getLongValue("id"), task.getLongValue("path_id"));
        assertEquals(me.id, task.getLongValue("patrol_member_id"));
        assertTrue(task.getLongValue("prescribed_start_stamp") >= day(1) && task.getLongValue("prescribed_end_stamp") == day(1) + 23 * 3600 + 59 * 60);
        assertEquals(add.getString(R.string.add_success), toast());
    }
}
