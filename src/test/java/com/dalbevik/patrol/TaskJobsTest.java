package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalbevik.patrol.StandIn.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.share.TaskShareActivity;
import com.dalbevik.patrol.tab.PlanListFragment;
import com.dalbevik.patrol.tab.TaskListFragment;
import com.dalbevik.patrol.ui.task.BoardEditActivity;
import com.dalbevik.patrol.ui.task.BoardShowActivity;
import com.dalbevik.patrol.ui.task.PlanEditActivity;
import com.dalbevik.patrol.ui.task.PlanPeriodActivity;
import com.dalbevik.patrol.ui.task.PlanShowActivity;
import com.dalbevik.patrol.ui.task.TaskAddActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.dalbevik.patrol.ui.task.TaskEditActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempEditActivity;
import com.dalbevik.patrol.ui.task.TaskListActivity;
import com.dalbevik.patrol.ui.task.TaskShowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/** Task, board and plan jobs, each through its own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    private static long nextRecord = 7_000_000;
    private PatrolApiClient api;

    @Before
    public void setUp() throws Exception {
        StandIn.connect();
        api = PatrolApiClient.getInstance();
    }

    // --- sites and a path made through the app's own calls, as the site and path screens make them ---

    private com.alibaba.fastjson.JSONObject path(long orgId, String name, String... siteNames) throws Exception {
        // Each named site is added with a QR label and the basic item and its id collected in
        // order; the path is made over those ids, and the server's own record is returned so tests
        // can read its id and site_ids.
        org.json.JSONArray siteIds = new org.json.JSONArray();
        for (String siteName : siteNames) {
            siteIds.put(addQrSite(siteName));
        }
        com.alibaba.fastjson.JSONObject path = server.paths.get(await(api.createPath(name, siteIds)).data.id);
        // The new path must belong to the organisation the signed-in admin just created, the one
        // passed in.
        assertEquals(orgId, path.getLongValue("organization_id"));
        return path;
    }

    /** An admin in a new organisation whose service is bought (set by test code). */
    private long serviceOrg(String name) throws Exception {
        // adminOf signs the new account in and makes it admin of a new organisation; appending
        // nextMobile keeps organisation names distinct between tests.
        long orgId = adminOf(newAccount(), name + nextMobile);
        // Expiry is set on the server record to now plus 30 × 86,400 = 2,592,000 seconds, and
        // refreshUserInfo then brings the bought service into the app's stored user data.
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 30 * 86400);
        await(api.refreshUserInfo());
        return orgId;
    }

    /** The form TaskAddFragment sends, for the client's add calls. */
    private static SafeJsonObject form(long pathId, long dayStamp, int start, int end, long... memberIds) {
        // Times are minutes from midnight, so 8 * 60 = 480 is 08:00. With no member ids the form
        // is passive: form(pathId, day, 1200, 1320) sends an empty patrol_member_ids and passive
        // 1, with one id it sends passive 0.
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
            // A record names its organisation under patrol_org_id when that key is present,
            // otherwise under organization_id.
            long org = record.containsKey("patrol_org_id") ? record.getLongValue("patrol_org_id") : record.getLongValue("organization_id");
            if (org == orgId) {
                // A second match fails the test; no match returns null, which tests assert to show
                // nothing was stored.
                assertTrue("more than one", found == null);
                found = record;
            }
        }
        return found;
    }

    private static TextView text(android.view.View view, int id) {
        return (TextView) view.findViewById(id);
    }

    /** Picks tomorrow in the task date dialog and confirms. */
    private static void pickTomorrow(Dialog dates) throws InterruptedException {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // When tomorrow falls in the next month, as it does on the last day of a month, the dialog
        // is moved forward a month before its cells are searched.
        if (tomorrow.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            dates.findViewById(R.id.iv_dialog_next_month).performClick();
        }
        RecyclerView grid = dates.findViewById(R.id.rv_dialog_calendar);
        // Waits until the grid has bound its first cell, so its adapter data is in place.
        StandIn.waitFor(() -> row(grid, 0) != null);
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> cells = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) grid.getAdapter();
        for (int i = 0; i < cells.getData().size(); i++) {
            com.dalbevik.patrol.model.entity.DayInfo cell = (com.dalbevik.patrol.model.entity.DayInfo) cells.getData().get(i);
            // Only a cell of the shown month whose date equals tomorrow's midnight in seconds is
            // tapped; the grid is scrolled to it first because findViewHolderForAdapterPosition
            // gives null for a position that is not bound.
            if (cell.isCurMonth && cell.date == day(1)) {
                grid.scrollToPosition(i);
                final int at = i;
                StandIn.waitFor(() -> row(grid, at) != null);
                row(grid, at).performClick();
            }
        }
        // tapRight idles before and after the tap, so the confirmation and whatever it posts have
        // run when this returns.
        tapRight(dates);
    }

    @Test
    public void seeTheTasksAndBoardsOfADayAndClaimOne() throws Exception {
        long orgId = serviceOrg("J50仓库");
        long pathId = path(orgId, "东区夜巡", "东门", "仓库").getLongValue("id");
        long me = SharedPrefs.getLong("user_member_id");
        // Tomorrow gets a task of its own for this member, 08:00 to 10:00, and a passive one,
        // 20:00 to 22:00, with no members, which the list shows as a row to claim.
        await(api.addDayTask(form(pathId, day(1), 8 * 60, 10 * 60, me)));
        await(api.addPassiveDayTask(form(pathId, day(1), 20 * 60, 22 * 60)));

        Activity list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent().putExtra("daySecond", day(1))).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        // Both rows must be bound with their status views before any text is read.
        StandIn.waitFor(() -> row(rows, 1) != null && row(rows, 1).findViewById(R.id.tv_status) != null);
        assertEquals("东区夜巡", text(row(rows, 0), R.id.tv_name).getText().toString());
        assertEquals("08:00-10:00", text(row(rows, 0), R.id.tv_time).getText().toString());
        assertEquals("20:00-22:00", text(row(rows, 1), R.id.tv_time).getText().toString());
        assertEquals(list.getString(R.string.receive_task), status(rows, 1));

        // The calendar's marks sit in a private field read by reflection, keyed by the day
        // formatted as yyyyMMdd; tomorrow must be among them.
        java.lang.reflect.Field marks = TaskListActivity.class.getDeclaredField("schemes");    // the calendar's marked days
        marks.setAccessible(true);
        assertTrue(((Map<?, ?>) marks.get(list)).containsKey(DateUtils2.formatTime2(day(1), "yyyyMMdd")));

        row(rows, 1).findViewById(R.id.tv_status).performClick();          // the claim dialog
        Dialog claim = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) claim.findViewById(R.id.tv_count)).getText().toString());
        claim.findViewById(R.id.tv_draw).performClick();
        // The claim is done once the server holds a task tied to a board (task_board_id above 0)
        // and assigned to this member.
        StandIn.waitFor(() -> StandIn.server.tasks.values().stream().anyMatch(t ->
                t.getLongValue("task_board_id") > 0 && t.getLongValue("patrol_member_id") == me));
    }

    @Test
    public void createARegularTaskThroughTheAddScreen() throws Exception {
        long orgId = serviceOrg("J51仓库");
        com.alibaba.fastjson.JSONObject path = path(orgId, "西区白班", "西门");
        Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent()).setup().get();
        list.findViewById(R.id.iv_top_option).performClick();
        // The add button starts the add screen, taken from the list's started intents.
        Intent started = next(list);
        assertEquals(TaskAddActivity.class.getName(), started.getComponent().getClassName());

        Activity add = Robolectric.buildActivity(TaskAddActivity.class, started).setup().get();
        add.findViewById(R.id.ll_name).performClick();                      // path picker answers
        // The path picker's start is answered with the path details fetched from the server, under
        // "info" as the picker's result.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("info",
                await(api.getPathDetail(path.getLongValue("id")))));
        assertTrue(text(add.getWindow().getDecorView(), R.id.tv_name).getText().toString().contains("西区白班"));
        long me = SharedPrefs.getLong("user_member_id");
        // frag_1 is the regular-task page; the member picker is answered with this member only.
        pickMembers(add, add.findViewById(R.id.frag_1), me);

        add.findViewById(R.id.ll_period).performClick();                    // tomorrow in the date dialog
        pickTomorrow(ShadowDialog.getLatestDialog());
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(add::isFinishing);

        com.alibaba.fastjson.JSONObject task = only(server.tasks, orgId);
        assertEquals(path.getLongValue("id"), task.getLongValue("path_id"));
        assertEquals("西门", task.getJSONObject("path").getJSONArray("sites").getJSONObject(0).getString("name"));
        assertEquals(me, task.getLongValue("patrol_member_id"));
        // The start is on or after tomorrow's midnight, and the end is 23:59 of that day: day(1) +
        // 23 × 3600 + 59 × 60 = day(1) + 86,340.
        assertTrue(task.getLongValue("prescribed_start_stamp") >= day(1) && task.getLongValue("prescribed_end_stamp") == day(1) + 23 * 3600 + 59 * 60);
        assertEquals(add.getString(R.string.add_success), toastText());
    }

    /**
     * Each picked member is a MemberInfo carrying only its id; the list goes back under "infos" as
     * the picker's result.
     */
    private static void pickMembers(Activity activity, View within, long... ids) {
        within.findViewById(R.id.ll_member).performClick();              // the member picker answers
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ArrayList<MemberInfo> members = new ArrayList<>();
        for (long id : ids) {
            MemberInfo member = new MemberInfo();
            member.id = id;
            members.add(member);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("infos", members));
    }

    @Test
    public void createAWeeklyPlanThroughTheAddScreen() throws Exception {
        long orgId = serviceOrg("J51周仓库");
        com.alibaba.fastjson.JSONObject path = path(orgId, "周一巡查", "东门");
        Activity add = Robolectric.buildActivity(TaskAddActivity.class, new Intent()).setup().get();
        add.findViewById(R.id.ll_name).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("info", await(api.getPathDetail(path.getLongValue("id")))));
        add.findViewById(R.id.ll_period).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rl_2).performClick();                       // "by week": every Monday
        ((android.widget.CheckBox) ((android.view.ViewGroup) dialog.findViewById(R.id.ll_week)).getChildAt(0)).setChecked(true);
        // tapRight confirms the dialog with the Monday box ticked.
        tapRight(dialog);
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(add::isFinishing);

        com.alibaba.fastjson.JSONObject plan = only(server.plans, orgId);
        // The first box gives week_days [1]; a weekly choice stores a plan and no single task.
        assertEquals("[1]", plan.getJSONArray("week_days").toJSONString());
        assertEquals("周一巡查", plan.getString("name"));
        assertEquals(null, only(server.tasks, orgId));
    }

    @Test
    public void createATemporaryTaskWithATypedAddress() throws Exception {
        long orgId = serviceOrg("J52仓库");
        long me = SharedPrefs.getLong("user_member_id");
        Activity add = Robolectric.buildActivity(TaskAddActivity.class, new Intent()).setup().get();
        add.findViewById(R.id.rl_2).performClick();                          // the temporary page
        View page = add.findViewById(R.id.frag_2);
        pickMembers(add, page, me);
        page.findViewById(R.id.ll_period).performClick();
        pickTomorrow(ShadowDialog.getLatestDialog());
        ((EditText) page.findViewById(R.id.et_address)).setText("北门岗亭");
        ((EditText) page.findViewById(R.id.et_remark)).setText("查看围栏");
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(add::isFinishing);

        com.alibaba.fastjson.JSONObject task = only(server.tasks, orgId);
        // A task from the temporary page is stored with type 5, the typed address and remark, and
        // ends at 23:59 of the picked day.
        assertEquals(5, task.getIntValue("type"));
        assertEquals("北门岗亭", task.getString("address"));
        assertEquals("查看围栏", task.getString("remark"));
        assertEquals(me, task.getLongValue("patrol_member_id"));
        assertEquals(day(1) + 23 * 3600 + 59 * 60, task.getLongValue("prescribed_end_stamp"));
    }

    @Test
    public void viewATaskGoPatrolItAndShareItOnceDone() throws Exception {
        long orgId = serviceOrg("J53仓库");
        com.alibaba.fastjson.JSONObject path = path(orgId, "南区巡查", "南门", "车库");
        long me = SharedPrefs.getLong("user_member_id");
        Calendar now = Calendar.getInstance();
        // The start is five minutes after now in minutes from midnight, so at 14:30 it is 875, and
        // the end is 23:59 (1439), giving a task open later today.
        int start = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 5;
        await(api.addDayTask(form(path.getLongValue("id"), day(0), start, 23 * 60 + 59, me)));
        long taskId = only(server.tasks, orgId).getLongValue("task_id");

        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("task_id", taskId)).setup().get();
        TextView commit = detail.findViewById(R.id.tv_top_commit);
        // The top button becomes visible once the detail has loaded; for a task not yet begun it
        // reads "start".
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        assertEquals("南区巡查", text(detail.getWindow().getDecorView(), R.id.tv_top_title).getText().toString());
        assertEquals(detail.getString(R.string.start), commit.getText().toString());
        commit.performClick();                                             // go patrol it
        Intent main = next(detail);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Starting the patrol stores the task as current_task_id and opens the main screen.
        assertEquals(taskId, SharedPrefs.getLong("current_task_id"));

        // once both sites are patrolled, 150 s apart, as the patrol screen sends them
        long at = System.currentTimeMillis() / 1000;
        for (Object siteId : path.getJSONArray("site_ids")) {
            // Each site of the path is submitted with empty inspection logs; the stamps are 150
            // seconds apart, so two sites end 150 seconds after the first.
            await(api.submitSitePatrol(SafeJsonObject.create().putLong("task_id", taskId).putLong("site_id", ((Number) siteId).longValue())
                    .putLong("patrol_stamp", at).putObject("inspection_logs", new org.json.JSONArray())));
            at += 150;
        }
        // A new detail screen is built so it loads the finished task; the share icon shows only
        // once it has loaded.
        detail = Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        View share = detail.findViewById(R.id.iv_top_share);
        StandIn.waitFor(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        Intent shareIntent = next(detail);
        assertEquals(TaskShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        Activity shareScreen = Robolectric.buildActivity(TaskShareActivity.class, shareIntent).setup().get();
        TextView sites = shareScreen.findViewById(R.id.tv_site_count);
        // The share screen fills in after its request; then it must read 2 sites, a duration of 2
        // and 1 day.
        StandIn.waitFor(() -> "2".equals(sites.getText().toString()));
        assertEquals("2", text(shareScreen.getWindow().getDecorView(), R.id.tv_duration).getText().toString());
        assertEquals("1", text(shareScreen.getWindow().getDecorView(), R.id.tv_day_count).getText().toString());
    }

    @Test
    public void editATasksRemarkThenDeleteIt() throws Exception {
        long orgId = serviceOrg("J54仓库");
        long pathId = path(orgId, "北区巡查", "北门").getLongValue("id");
        await(api.addDayTask(form(pathId, day(1), 9 * 60, 11 * 60, SharedPrefs.getLong("user_member_id"))));
        long taskId = only(server.tasks, orgId).getLongValue("task_id");

        Activity edit = Robolectric.buildActivity(TaskEditActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        View commit = edit.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        commit.performClick();                                             // into edit mode
        ((EditText) edit.findViewById(R.id.et_remark)).setText("带上手电");
        Thread.sleep(1000);                                                // past the repeat-tap filter
        commit.performClick();
        StandIn.waitFor(edit::isFinishing);
        assertEquals("带上手电", server.tasks.get(taskId).getString("remark"));
        // The remark edit must leave the start where it was: day(1) + 9 × 3600, tomorrow at 09:00.
        assertEquals(day(1) + 9 * 3600, server.tasks.get(taskId).getLongValue("prescribed_start_stamp"));

        edit = Robolectric.buildActivity(TaskEditActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        StandIn.waitFor(() -> true);
        edit.findViewById(R.id.iv_delete).performClick();
        // The delete icon asks first; the right button of that dialog confirms.
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(edit::isFinishing);
        assertTrue(!server.tasks.containsKey(taskId));
        assertEquals(edit.getString(R.string.toast_delete_success), toastText());
    }

    @Test
    public void viewEditAndDeleteATemporaryTask() throws Exception {
        long orgId = serviceOrg("J55仓库");
        long me = SharedPrefs.getLong("user_member_id");
        // A temporary task is added directly for tomorrow 14:00 to 15:00, with remark, address and
        // zero coordinates.
        await(api.addTempTask(SafeJsonObject.create().putObject("date_stamps", new org.json.JSONArray().put(day(1)))
                .putInt("start_minute", 14 * 60).putInt("end_minute", 15 * 60)
                .putObject("patrol_member_ids", new org.json.JSONArray().put(me)).putInt("position", 0)
                .putObject("remark", "查看积水").putObject("address", "地下车库").putInt("latitude", 0).putInt("longitude", 0)
                .putObject("photos", new org.json.JSONArray())));
        long taskId = only(server.tasks, orgId).getLongValue("task_id");

        Activity detail = Robolectric.buildActivity(TaskTempDetailActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        TextView address = detail.findViewById(R.id.tv_task_address);
        // The detail fields show the values after a label, so the checks use endsWith; waiting on
        // the address means the task has loaded.
        StandIn.waitFor(() -> address.getText().toString().endsWith("地下车库"));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.tv_task_remark).getText().toString().endsWith("查看积水"));

        Activity edit = Robolectric.buildActivity(TaskTempEditActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        View commit = edit.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        commit.performClick();
        ((EditText) edit.findViewById(R.id.et_address)).setText("地下车库B2");
        // The second tap must come a second after the first, as on the task edit screen, or it is
        // ignored.
        Thread.sleep(1000);
        commit.performClick();
        StandIn.waitFor(edit::isFinishing);
        assertEquals("地下车库B2", server.tasks.get(taskId).getString("address"));

        edit = Robolectric.buildActivity(TaskTempEditActivity.class, new Intent().putExtra("task_id", taskId)).setup().get();
        StandIn.waitFor(() -> true);
        edit.findViewById(R.id.iv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(edit::isFinishing);
        assertTrue(!server.tasks.containsKey(taskId));
    }

    /** The list of one page of TaskListActivity (0 tasks, 1 plans). */
    private static RecyclerView page(Activity list, Class<?> type) {
        // Returns the rv list of the first support fragment of the given class; it fails if the
        // list activity has no such page.
        for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) list).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.rv);
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Opens the screen a row tap starts for result, edits its remark, submits, then deletes it. */
    private static void editRemarkThenDelete(Activity list, Class<? extends Activity> screen, String remark) throws Exception {
        // The row tap started the screen for a result; its intent is reused to open the screen a
        // second time for the delete.
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(screen, started).setup().get();
        View commit = edit.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        commit.performClick();
        ((EditText) edit.findViewById(R.id.et_remark)).setText(remark);
        Thread.sleep(1000);
        commit.performClick();
        StandIn.waitFor(edit::isFinishing);
        // Saving must finish the screen with RESULT_OK, the result the list acts on.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        edit = Robolectric.buildActivity(screen, started).setup().get();
        StandIn.waitFor(() -> true);
        edit.findViewById(R.id.iv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(edit::isFinishing);
        // Deleting must finish with isDelete true in the result intent, which the list reads.
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("isDelete", false));
    }

    @Test
    public void openABoardFromTheDayListEditItThenDeleteIt() throws Exception {
        long orgId = serviceOrg("J56仓库");
        long pathId = path(orgId, "库区抽查", "一号库").getLongValue("id");
        // A passive task on day(2) is stored as a board, so the board map holds the record to
        // find.
        await(api.addPassiveDayTask(form(pathId, day(2), 18 * 60, 20 * 60)));
        long boardId = only(server.boards, orgId).getLongValue("id");

        Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent().putExtra("daySecond", day(2))).setup().get();
        RecyclerView rows = page(list, TaskListFragment.class);
        StandIn.waitFor(() -> row(rows, 0) != null && row(rows, 0).findViewById(R.id.tv_status) != null);
        assertEquals("库区抽查", text(row(rows, 0), R.id.tv_name).getText().toString());
        // As admin, a tap on the board row opens BoardEditActivity for a result.
        row(rows, 0).performClick();
        editRemarkThenDelete(list, BoardEditActivity.class, "两人同行");
        assertTrue(!server.boards.containsKey(boardId));
    }

    @Test
    public void openAPlanFromThePlanPageEditItThenDeleteIt() throws Exception {
        long orgId = serviceOrg("J57仓库");
        long pathId = path(orgId, "周巡路线", "配电房").getLongValue("id");
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(day(3) * 1000);
        // Maps Calendar's DAY_OF_WEEK (Sunday 1 to Saturday 7) to 1 for Monday through 7 for
        // Sunday: Monday 2 gives (2 + 5) % 7 + 1 = 1, Sunday 1 gives 6 + 1 = 7.
        int weekDay = (target.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        SafeJsonObject plan = form(pathId, 0, 7 * 60, 8 * 60, SharedPrefs.getLong("user_member_id"));
        // A weekly plan sends week_days instead of date_stamps, so the day stamp 0 put in by form
        // is dropped.
        plan.remove("date_stamps");
        await(api.addWeekTask(plan.putObject("week_days", new org.json.JSONArray().put(weekDay))));
        long planId = only(server.plans, orgId).getLongValue("id");

        // position 1 opens the plans page, showing the plans that fall on day(3).
        Activity list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent().putExtra("daySecond", day(3)).putExtra("position", 1)).setup().get();
        RecyclerView rows = page(list, PlanListFragment.class);
        StandIn.waitFor(() -> row(rows, 0) != null && row(rows, 0).findViewById(R.id.tv_time) != null);
        // 420 and 480 minutes show as 07:00-08:00.
        assertEquals("07:00-08:00", text(row(rows, 0), R.id.tv_time).getText().toString());
        row(rows, 0).performClick();
        editRemarkThenDelete(list, PlanEditActivity.class, "雨天改为室内");
        assertTrue(!server.plans.containsKey(planId));
    }

    @Test
    public void aPlansWeekDaysStayWhenAnEmptyChoiceIsRefused() throws Exception {
        long orgId = serviceOrg("周期仓库");
        long pathId = path(orgId, "周期路线", "水泵房").getLongValue("id");
        SafeJsonObject plan = form(pathId, 0, 7 * 60, 8 * 60, SharedPrefs.getLong("user_member_id"));
        plan.remove("date_stamps");
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(day(3) * 1000);
        int weekDay = (target.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        await(api.addWeekTask(plan.putObject("week_days", new org.json.JSONArray().put(weekDay))));
        long planId = only(server.plans, orgId).getLongValue("id");

        Activity list = Robolectric.buildActivity(TaskListActivity.class,
                new Intent().putExtra("daySecond", day(3)).putExtra("position", 1)).setup().get();
        RecyclerView rows = page(list, PlanListFragment.class);
        StandIn.waitFor(() -> row(rows, 0) != null && row(rows, 0).findViewById(R.id.tv_time) != null);
        row(rows, 0).performClick();
        Activity edit = Robolectric.buildActivity(PlanEditActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        View commit = edit.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        commit.performClick();                                             // into edit mode
        edit.findViewById(R.id.ll_period).performClick();                  // untick the plan's day: refused, then cancelled
        Dialog days = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) ((android.view.ViewGroup) days.findViewById(R.id.ll_week)).getChildAt(weekDay - 1)).performClick();
        // Unticking the plan's only day (box weekDay - 1) leaves no day; confirming is refused
        // with a toast and the dialog stays open.
        tapRight(days);
        assertEquals(edit.getString(R.string.toast_check_cycle), toastText());
        assertTrue(days.isShowing());
        // The left button closes the dialog without changes, so the plan keeps its original day.
        days.findViewById(R.id.btn_dialog_left).performClick();
        Thread.sleep(1000);                                                // past the repeat-tap filter
        commit.performClick();
        StandIn.waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.modify_success), toastText());
        // After saving, week_days still holds only the original day.
        assertEquals("[" + weekDay + "]", server.plans.get(planId).getJSONArray("week_days").toJSONString());
    }

    /** The name line of a read-only screen started with the intent its list built. */
    private static String shown(Class<? extends Activity> screen, Intent intent) {
        // Builds the screen from the list's intent and reads its name line once set-up has run.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        return text(activity.getWindow().getDecorView(), R.id.tv_name).getText().toString();
    }

    @Test
    public void aMemberGetsReadOnlyViewsAndCannotDispatch() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "角色仓库" + admin);
        String mobile = newAccount();
        signIn(mobile);
        // The second account applies to join the organisation, department 0.
        await(api.addDepartmentMember(orgId, 0L));
        signIn(admin);
        await(api.refreshUserInfo());
        // The admin approves the first entry of its apply list, identified by its mjid.
        await(api.approveMember(await(api.getApplyList(1)).data.get(0).mjid, 1, 0L));
        signIn(mobile);
        // The member's refresh brings its member id, which tasks are assigned to.
        await(api.refreshUserInfo());
        long memberId = SharedPrefs.getLong("user_member_id");
        // The admin signs back in to make the path, tasks and plan the member will view.
        signIn(admin);
        await(api.refreshUserInfo());
        long pathId = path(orgId, "只读路线", "值班室").getLongValue("id");
        await(api.addDayTask(form(pathId, day(1), 6 * 60, 7 * 60, memberId)));
        await(api.addPassiveDayTask(form(pathId, day(1), 21 * 60, 22 * 60)));
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(day(1) * 1000);
        SafeJsonObject plan = form(pathId, 0, 7 * 60, 8 * 60, memberId);
        plan.remove("date_stamps");
        // The weekly plan falls on tomorrow's week day, so the plan page for day(1) lists it.
        await(api.addWeekTask(plan.putObject("week_days", new org.json.JSONArray().put((target.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1))));
        signIn(mobile);
        await(api.refreshUserInfo());
        // After the refresh the joined account's role id is 7.
        assertEquals(7, SharedPrefs.getLong("user_member_role_id"));

        Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent().putExtra("daySecond", day(1))).setup().get();
        RecyclerView rows = page(list, TaskListFragment.class);
        StandIn.waitFor(() -> row(rows, 1) != null && row(rows, 1).findViewById(R.id.tv_status) != null);
        row(rows, 0).performClick();                                       // own task: read-only view
        Intent show = next(list);
        assertEquals(TaskShowActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(shown(TaskShowActivity.class, show).endsWith("只读路线"));
        row(rows, 1).performClick();                                       // board: read-only view
        show = next(list);
        assertEquals(BoardShowActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(shown(BoardShowActivity.class, show).endsWith("只读路线"));
        RecyclerView plans = page(list, PlanListFragment.class);
        StandIn.waitFor(() -> row(plans, 0) != null && row(plans, 0).findViewById(R.id.tv_time) != null);
        row(plans, 0).performClick();                                      // plan: read-only view
        show = next(list);
        assertEquals(PlanShowActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(shown(PlanShowActivity.class, show).endsWith("只读路线"));

        // the server refuses a member's dispatch too
        long before = server.tasks.size();
        // await turns the server's refusal into an AssertionError caught here; a success instead
        // throws IllegalStateException, which is not caught and fails the test. Either way the
        // task count must not change.
        try {
            await(api.addDayTask(form(pathId, day(1), 6 * 60, 7 * 60, memberId)));
            throw new IllegalStateException("a member dispatched a task");
        } catch (AssertionError refused) {
            assertEquals(before, server.tasks.size());
        }
    }

    @Test
    public void chooseAPlansTimeAndWeekDays() throws Exception {
        ArrayList<Integer> weekDays = new ArrayList<>();
        weekDays.add(5);
        // The screen starts as PlanAddActivity starts it: 08:00 to 17:00 with Friday (5) ticked.
        Intent intent = new Intent().putExtra("startMinutes", 8 * 60).putExtra("endMinutes", 17 * 60)
                .putIntegerArrayListExtra("weekChecks", weekDays);                   // as PlanAddActivity starts it
        Activity period = Robolectric.buildActivity(PlanPeriodActivity.class, intent).setup().get();
        assertEquals("08:00", text(period.getWindow().getDecorView(), R.id.tv_start_time).getText().toString());
        period.findViewById(R.id.ll_period).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) ((android.view.ViewGroup) dialog.findViewById(R.id.ll_week)).getChildAt(0)).setChecked(true);
        tapRight(dialog);
        period.findViewById(R.id.tv_top_commit).performClick();
        assertTrue(period.isFinishing());
        // Ticking the first box adds Monday, so the result holds [1, 5]; the end time comes back
        // unchanged as 1020.
        assertEquals("[1, 5]", shadowOf(period).getResultIntent().getIntegerArrayListExtra("weekChecks").toString());
        assertEquals(17 * 60, shadowOf(period).getResultIntent().getIntExtra("endMinutes", 0));
    }

    @Test
    public void addingATaskIsRefusedOnceTheServiceHasExpired() throws Exception {
        long orgId = adminOf(newAccount(), "过期仓库" + nextMobile);
        await(api.refreshUserInfo());                                      // service_expire stays 0
        Activity list = Robolectric.buildActivity(TaskListActivity.class, new Intent()).setup().get();
        // With no service the add tap starts no screen and only shows a toast naming the
        // organisation and the expiry date formatted from stamp 0.
        list.findViewById(R.id.iv_top_option).performClick();
        StandIn.waitFor(() -> true);
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertEquals(String.format(list.getString(R.string.toast_renewal_reminder), PatrolUtils.getOrgDescription(list),
                DateUtils2.formatTime2(0, "yyyy-MM-dd")), toastText());
    }

    @Test
    public void aTaskWithoutAPathOrSiteIsNotSent() throws Exception {
        long orgId = serviceOrg("空表仓库");
        Activity add = Robolectric.buildActivity(TaskAddActivity.class, new Intent()).setup().get();
        // Committing an empty form shows a toast to pick a path first, keeps the screen open and
        // sends nothing to the server.
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(() -> true);
        assertEquals(add.getString(R.string.hint_select_path_first), toastText());
        assertTrue(!add.isFinishing());
        assertEquals(null, only(server.tasks, orgId));
    }
}
