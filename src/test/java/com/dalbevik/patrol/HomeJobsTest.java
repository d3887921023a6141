/*
 * Exercises the main screen's home and patrol tabs, the message lists, push handling, background
 * sync and task reminders under Robolectric, with a StandInServer holding the server side. Each
 * test creates a new admin, then fills the server's maps through the message and patrol helpers,
 * through direct map edits or through PatrolApiClient calls. It then builds the screens and
 * asserts what they show and which intents they start. Started intents are read off the shadows
 * and built into the next screen by hand. SyncService and the push receiver are driven by
 * broadcasts and checked through the notification and alarm-manager shadows.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalbevik.patrol.StandIn.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.app.Dialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.SyncService;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskAlarmDao;
import com.dalbevik.patrol.ui.task.TaskAlarmActivity;
import com.dalbevik.patrol.ui.task.TaskEditActivity;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.entity.RecentDepartmentInfo;
import com.dalbevik.patrol.model.entity.RecentMemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PushMessageReceiver;
import com.dalbevik.patrol.tab.PatrolTaskFragment;
import com.dalbevik.patrol.tab.StatisticsHomeFragment;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.device.DeviceDetailActivity;
import com.dalbevik.patrol.ui.patrol.RecentPatrolActivity;
import com.dalbevik.patrol.ui.problem.ProblemDetailActivity;
import com.dalbevik.patrol.ui.report.RankDetailActivity;
import com.dalbevik.patrol.ui.report.RankDetailFragment;
import com.dalbevik.patrol.ui.share.OrgShareActivity;
import com.dalbevik.patrol.ui.share.ReportShareActivity;
import com.dalbevik.patrol.ui.task.TaskDetailActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.dalbevik.patrol.ui.user.LikeRecordActivity;
import com.dalbevik.patrol.ui.user.MemberApplyMgrActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.dalbevik.patrol.ui.user.MemberMsgListActivity;
import com.dalbevik.patrol.ui.user.MessageListActivity;

import cn.bingoogolapple.badgeview.BGABadgeImageView;
import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

/** Home-tab, message, push, sync and reminder jobs through their own screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Set afresh in setUp before each test. The helpers and tests write its messages, siteLogs,
     * problems, tasks, sites, users and members maps directly.
     */
    private StandInServer server;
    /**
     * The same getInstance() client the app's screens use, so calls made through it act for
     * whichever account is currently signed in.
     */
    private PatrolApiClient api;

    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
        api = PatrolApiClient.getInstance();
    }

    @Test
    public void messageCentreShowsTheBadgeMarksReadAndOpensWhatAMessagePointsAt() throws Exception {
        String admin = newAccount();
        adminOf(admin, "J25仓库" + admin);
        await(api.refreshUserInfo());
        // The signed-in member's id, read after the refresh. The messages below are addressed to
        // it.
        long me = SharedPrefs.getLong("user_member_id");
        // Three unread messages of types 1, 2 and 4. The alarm's info carries address_remark,
        // which the list shows as the row title, and alarm_id 88, which the click turns into the
        // device_id extra.
        message(me, 1, "TASK", 202, "巡检任务已派发", "{\"task_id\":77}");
        message(me, 2, "ALARM", 218, "设备告警", "{\"alarm_id\":88,\"state\":2,\"address_remark\":\"一号库\"}");
        message(me, 4, "SYSTEM", 501, "有人为你点赞", "{}");

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BGABadgeImageView bell = main.findViewById(R.id.iv_top_message);
        // The bell's badge must read 3, one for each unread message.
        waitFor(() -> "3".equals(bell.getBadgeViewHelper().getBadgeText()) && bell.isShowBadge());
        bell.performClick();
        Intent centre = shadowOf(main).getNextStartedActivity();
        assertEquals(MemberMsgListActivity.class.getName(), centre.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(MemberMsgListActivity.class, centre).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        // Polls until all three messages are loaded and row 1 has a view.
        waitFor(() -> count(rows) == 3 && row(rows, 1) != null);
        assertEquals("一号库", ((TextView) row(rows, 1).findViewById(R.id.tv_title)).getText().toString());
        row(rows, 1).performClick();                       // the alarm: read, and its device opens
        Intent device = next(list);
        assertEquals(DeviceDetailActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(88, device.getLongExtra("device_id", 0));
        // The opened message leaves this unread list, so 3 becomes 2, and the server's unread
        // count agrees.
        waitFor(() -> count(rows) == 2);
        assertEquals(2, (int) await(api.getUnreadMessageCount()));

        // Read-all must empty the list and bring the server's unread count to 0.
        list.findViewById(R.id.tv_read_all).performClick();
        waitFor(() -> count(rows) == 0);
        assertEquals(0, (int) await(api.getUnreadMessageCount()));
        // The top button reopens the same screen with isReadList set, which then lists all three
        // messages as read.
        list.findViewById(R.id.tv_top_commit).performClick();
        Intent readList = next(list);
        assertTrue(readList.getBooleanExtra("isReadList", false));
        Activity read = Robolectric.buildActivity(MemberMsgListActivity.class, readList).setup().get();
        RecyclerView readRows = read.findViewById(R.id.rv);
        waitFor(() -> count(readRows) == 3);
    }

    @Test
    public void pushMessagesNotifyAndEachKindOpensItsScreen() throws Exception {
        String admin = newAccount();
        adminOf(admin, "J26仓库" + admin);
        await(api.refreshUserInfo());
        long me = SharedPrefs.getLong("user_member_id");
        // Each push must post a notification whose content intent opens the screen for its module
        // and code, with the message's id in the named extra. Examples: TASK 202 goes to task
        // detail, TASK 204 to temporary-task detail, PROBLEM 211 to problem detail, and ALARM 218
        // passes alarm_id as device_id.
        assertOpens(push("{\"module\":\"TASK\",\"code\":202,\"task_id\":5,\"title\":\"任务\",\"content\":\"新任务\"}"),
                TaskDetailActivity.class, "task_id", 5);
        assertOpens(push("{\"module\":\"TASK\",\"code\":204,\"task_id\":6,\"title\":\"临时任务\",\"content\":\"临时巡检\"}"),
                TaskTempDetailActivity.class, "task_id", 6);
        assertOpens(push("{\"module\":\"PROBLEM\",\"code\":211,\"problem_id\":7,\"title\":\"问题\",\"content\":\"新问题\"}"),
                ProblemDetailActivity.class, "problem_id", 7);
        assertOpens(push("{\"module\":\"ALARM\",\"code\":218,\"alarm_id\":8,\"title\":\"告警\",\"content\":\"设备告警\"}"),
                DeviceDetailActivity.class, "device_id", 8);
        // USER 104 addressed to this member opens the apply manager; null as the key skips the
        // extra check.
        assertOpens(push("{\"module\":\"USER\",\"code\":104,\"member_id\":" + me + "}"), MemberApplyMgrActivity.class, null, 0);
        assertOpens(push("{\"module\":\"SYSTEM\",\"code\":501,\"title\":\"点赞\",\"content\":\"有人为你点赞\"}"),
                LikeRecordActivity.class, null, 0);
        // The one USER 104 push also left user_apply_count at 1.
        assertEquals(1, SharedPrefs.getInt("user_apply_count"));

        // a message for another member is not shown; a sign-in elsewhere after ours asks to sign in again
        assertNull(push("{\"module\":\"TASK\",\"code\":202,\"task_id\":9,\"member_id\":" + (me + 1) + ",\"title\":\"t\",\"content\":\"c\"}"));
        // The stamp lies 60 seconds after now, later than this sign-in. Instead of a notification,
        // the application itself starts ReLoginTipActivity.
        push("{\"module\":\"USER\",\"code\":111,\"stamp\":" + (System.currentTimeMillis() / 1000 + 60) + "}");
        Intent tip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.dalbevik.patrol.ui.activity.ReLoginTipActivity", tip.getComponent().getClassName());
    }

    @Test
    public void dashboardShowsCountersRecentPatrolsTop3AndTheServiceState() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J27仓库" + admin);
        await(api.refreshUserInfo());
        long me = SharedPrefs.getLong("user_member_id");
        // Naming the admin on the server record lets the top-3 row be matched by name.
        server.users.values().stream().filter(u -> admin.equals(u.getString("mobile"))).findFirst().get().put("name", "老王");
        long now = System.currentTimeMillis() / 1000;
        // Two logs, 60 and 30 seconds ago, plus the free patrol below make the three patrols the
        // counter must show.
        patrol(orgId, me, 0, "东门", now - 60);
        patrol(orgId, me, 0, "西门", now - 30);
        freePatrol(addQrSite("北门"), "漏水", false);             // an item left unrepaired: a problem to handle

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = fragment(main, StatisticsHomeFragment.class).getView();
        TextView patrols = home.findViewById(R.id.tv_patrol_count);
        // The expected text comes from the same format string filled with 3, so the check does not
        // depend on its wording.
        String three = main.getString(R.string.tab_statistics_patrol_count, 3);
        waitFor(() -> three.contentEquals(patrols.getText()));
        // The problem count must be 1: the single item left unrepaired by the free patrol.
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_problem_count)).getText().toString());
        RecyclerView top3 = home.findViewById(R.id.rv_rank);
        // Polls until the top-3 list has a view at index 2.
        waitFor(() -> row(top3, 2) != null);
        assertTrue(shows(top3, "老王", "3"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rv_task).getVisibility());
        // never bought: the buy panel, with buy and trial for the admin
        assertEquals(View.VISIBLE, home.findViewById(R.id.serviceRefreshLayout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_service_buy).getVisibility());

        // The rank link must ask for period 0.
        home.findViewById(R.id.tv_rank_detail).performClick();
        Intent rank = shadowOf(main).getNextStartedActivity();
        assertEquals(RankDetailActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals(0, rank.getIntExtra("period", -1));
        home.findViewById(R.id.iv_top_add).performClick();    // the "+" menu: a task needs the service
        // The "+" menu is a popup window, read from the application's shadow.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.tv_task_add).performClick();
        assertEquals(main.getString(R.string.tips_buy_software), toastText());
        // The menu is opened again for the second choice, which starts OrgShareActivity.
        home.findViewById(R.id.iv_top_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_invite_member).performClick();
        assertEquals(OrgShareActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void recentPatrolsAreListedByDepartmentAndOpenTheMember() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J28仓库" + admin);
        await(api.refreshUserInfo());
        long me = SharedPrefs.getLong("user_member_id");
        // The new department's id comes from the API's answer.
        long team = await(api.addDepartment("巡逻二队")).data.id;
        long li = memberIn(orgId, admin, team, "小李");
        long now = System.currentTimeMillis() / 1000;
        // The admin has one patrol and the new member has two; only the member's newest, at the
        // south-gate site 60 seconds ago, may be listed.
        patrol(orgId, me, 0, "东门", now - 600);
        patrol(orgId, li, 0, "北门", now - 120);
        patrol(orgId, li, 0, "南门", now - 60);             // only the latest of each member

        Activity recent = Robolectric.buildActivity(RecentPatrolActivity.class).setup().get();
        ExpandableListView list = recent.findViewById(R.id.elv);
        // Two groups are expected, one per department that has patrols.
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The test does not fix the group order, so the team's group index is found by name.
        int teamGroup = ((RecentDepartmentInfo) adapter.getGroup(0)).name.equals("巡逻二队") ? 0 : 1;
        assertEquals(1, adapter.getChildrenCount(teamGroup));
        RecentMemberInfo info = (RecentMemberInfo) adapter.getChild(teamGroup, 0);
        assertEquals("小李", info.member_name);
        assertEquals("南门", info.site_name);
        // The child view, built without a convert view, is clicked directly to open the member.
        adapter.getChildView(teamGroup, 0, false, null, list).performClick();
        Intent detail = next(recent);
        assertEquals(MemberDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(li, detail.getLongExtra("member_id", 0));
    }

    @Test
    public void rankingsShowTheScopeTheyAreGivenAndShareIt() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J29仓库" + admin);
        await(api.refreshUserInfo());
        long me = SharedPrefs.getLong("user_member_id");
        long team = await(api.addDepartment("巡逻三队")).data.id;
        long li = memberIn(orgId, admin, team, "小李");
        long now = System.currentTimeMillis() / 1000;
        patrol(orgId, me, 0, "东门", now - 600);
        patrol(orgId, li, 0, "北门", now - 120);
        patrol(orgId, li, 0, "南门", now - 60);
        // A problem with status 1 traced to the new member, which the rectified ranking must
        // count. Its key is derived from now and the member id; for example, now 1000 and member 5
        // give 7005.
        JSONObject fixed = new JSONObject();
        fixed.put("organization_id", orgId);
        fixed.put("trace_member_id", li);
        fixed.put("status", 1);
        fixed.put("create_time", now);
        server.problems.put(now * 7 + li, fixed);

        // as the daily report opens it: the department's ranking only
        Calendar day = Calendar.getInstance();
        // Midnight today in local time. daySecond passes it in seconds.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankDetailActivity.class)
                .putExtra("period", 0).putExtra("scope", 1).putExtra("targetId", team)
                .putExtra("daySecond", day.getTimeInMillis() / 1000);
        Activity rank = Robolectric.buildActivity(RankDetailActivity.class, intent).setup().get();
        // Page 0 is the patrol ranking and page 1 the rectified ranking.
        List<Fragment> pages = ((FragmentActivity) rank).getSupportFragmentManager().getFragments();
        ExpandableListView patrols = pages.get(0).getView().findViewById(R.id.elv);
        // Scope 1 with the team as target gives a single group holding one member. The admin's
        // patrol lies outside the department.
        waitFor(() -> patrols.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, patrols.getExpandableListAdapter().getChildrenCount(0));
        RankInfo top = (RankInfo) patrols.getExpandableListAdapter().getChild(0, 0);
        assertEquals("小李", top.name);
        // The count is 2, one for each of the member's patrols, and it has no likes yet.
        assertEquals(2, top.count);
        assertEquals(0, top.liked_count);
        ExpandableListView rectified = pages.get(1).getView().findViewById(R.id.elv);
        waitFor(() -> rectified.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(1, ((RankInfo) rectified.getExpandableListAdapter().getChild(0, 0)).count);

        View row = patrols.getExpandableListAdapter().getChildView(0, 0, false, null, patrols);
        row.findViewById(R.id.tv_like).performClick();      // like 小李: it reaches the stand-in
        // Polls both the row's model and the server's likes map. The server must also have stored
        // a code-501 message for the liked member.
        waitFor(() -> top.today_like == 1 && server.likes.values().stream().anyMatch(like ->
                like.getLongValue("member_id") == me && like.getLongValue("target_member_id") == li));
        assertEquals(1, top.liked_count);
        assertTrue(server.messages.values().stream().anyMatch(m -> m.getLongValue("member_id") == li && m.getIntValue("code") == 501));
        // A snapshot of the likes count so the second click can be shown to send nothing.
        int likes = server.likes.size();
        row.findViewById(R.id.tv_like).performClick();      // one like a day: refused on the phone, nothing sent
        waitFor(() -> true);
        assertEquals(likes, server.likes.size());

        // The share screen must carry the same scope and target the ranking was opened with.
        rank.findViewById(R.id.iv_top_option).performClick();
        Intent share = next(rank);
        assertEquals(ReportShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("scope", -1));
        assertEquals(team, share.getLongExtra("targetId", 0));
    }

    @Test
    public void theAnnouncementShowsOnTheHomeAndPatrolTabs() throws Exception {
        String admin = newAccount();
        adminOf(admin, "J30仓库" + admin);
        await(api.refreshUserInfo());
        // A message with announcement set to 1 and no member_id. It is removed in finally,
        // whatever the outcome of the test.
        JSONObject notice = new JSONObject();
        notice.put("id", 42L);
        notice.put("announcement", 1);
        notice.put("title", "停机维护");
        notice.put("content", "今晚十点起暂停服务");
        server.messages.put(42L, notice);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View home = fragment(main, StatisticsHomeFragment.class).getView();
            View patrol = fragment(main, PatrolTaskFragment.class).getView();
            waitFor(() -> home.findViewById(R.id.layout_notice).getVisibility() == View.VISIBLE
                    && patrol.findViewById(R.id.layout_notice).getVisibility() == View.VISIBLE);
            // The title and content are joined by a full-width colon.
            assertEquals("停机维护：今晚十点起暂停服务", ((TextView) home.findViewById(R.id.tv_notice)).getText().toString());
            assertEquals("停机维护：今晚十点起暂停服务", ((TextView) patrol.findViewById(R.id.tv_notice)).getText().toString());
            home.findViewById(R.id.layout_notice).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.tv_remark)).getText().toString().endsWith("今晚十点起暂停服务"));
            // Dismissing the dialog must also hide the home tab's notice bar.
            dialog.findViewById(R.id.tv_commit).performClick();
            assertEquals(View.GONE, home.findViewById(R.id.layout_notice).getVisibility());
        } finally {
            server.messages.remove(42L);
        }
    }

    @Test
    public void backgroundSyncUploadsFilesFirstAndKeepsAFailedSendQueued() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J40仓库" + admin);
        await(api.refreshUserInfo());
        // A four-byte temporary file acts as the voice recording to upload.
        File voice = File.createTempFile("voice", ".mp3");
        Files.write(voice.toPath(), new byte[]{1, 2, 3, 4});
        SiteFile file = new SiteFile();
        // A status-1 file with only a local path, before any upload.
        file.status = 1;
        file.path = voice.getPath();
        InspectionLog item = new InspectionLog();
        item.photoFiles = new ArrayList<>();
        item.voiceFiles = new ArrayList<>(Collections.singletonList(file));
        item.videoFiles = new ArrayList<>();
        item.signatureFiles = new ArrayList<>();
        SiteLogInfo offline = new SiteLogInfo();           // a free patrol kept while offline, as IssueAddActivity stores it
        offline.site_id = 501;
        offline.patrol_org_id = orgId;
        offline.patrol_stamp = System.currentTimeMillis() / 1000;
        offline.inspection_logs.add(item);
        // The record goes straight into the local store, where getUnassignedRoutePatrols reads it
        // back.
        SitePatrolDao.insertPatrolRecord(offline, 1);
        // A snapshot of the server's file count, so single uploads can be counted.
        int files = server.files.size();

        // The service is created so that its receivers are listening for the broadcast below.
        Robolectric.buildService(SyncService.class).create();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.cache_commit"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 must carry the sync-error text asking the user to tap and retry.
        waitFor(() -> {
            Notification n = shadowOf(manager).getNotification(2);
            return n != null && "数据同步出错，点击重试".contentEquals(shadowOf(n).getContentText());
        });
        // the voice went up first; the server knows no site 501 and refuses the patrol, so it stays queued
        assertEquals(files + 1, server.files.size());
        List<SiteLogInfo> queued = SitePatrolDao.getUnassignedRoutePatrols();
        assertEquals(1, queued.size());
        SiteFile kept = queued.get(0).inspection_logs.get(0).voiceFiles.get(0);
        // Status 3 with a non-empty url marks the voice as uploaded, so it is kept on the record
        // that is still queued.
        assertEquals(3, kept.status);
        assertFalse(kept.url.isEmpty());

        com.alibaba.fastjson.JSONObject site = new com.alibaba.fastjson.JSONObject();   // once the site exists, the next sync sends it
        site.put("id", 501);
        site.put("organization_id", orgId);
        site.put("name", "东门");
        server.sites.put(501L, site);
        app.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.cache_commit"));
        waitFor(() -> SitePatrolDao.getUnassignedRoutePatrols().isEmpty());
        assertTrue(server.siteLogs.values().stream().anyMatch(log -> log.getLongValue("site_id") == 501));
        assertEquals(files + 1, server.files.size());                          // the voice was not sent twice
    }

    @Test
    public void aTaskReminderOpensShowsTheTaskAndLeadsToIt() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J41仓库" + admin);
        await(api.refreshUserInfo());
        // The task starts two hours from now and lasts one hour.
        long start = System.currentTimeMillis() / 1000 + 7200;
        JSONObject task = new JSONObject();                 // a task of mine on the stand-in, starting later
        task.put("id", 321L);
        // Both id and task_id are 321, which the reminder and the opened screen check.
        task.put("task_id", 321L);
        task.put("type", 1);
        task.put("name", "夜间巡检");
        task.put("patrol_org_id", orgId);
        task.put("patrol_member_id", SharedPrefs.getLong("user_member_id"));
        task.put("prescribed_start_stamp", start);
        task.put("prescribed_end_stamp", start + 3600);
        server.tasks.put(321L, task);

        Robolectric.buildService(SyncService.class).create();         // SyncService sets the reminder
        Context app = RuntimeEnvironment.getApplication();
        // This broadcast asks the created service to set task reminders.
        app.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // The saved intent of the scheduled alarm's PendingIntent is the screen the reminder will
        // open.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TaskAlarmActivity.class.getName(), alarm.getComponent().getClassName());
        Activity reminder = Robolectric.buildActivity(TaskAlarmActivity.class, alarm).setup().get();
        assertEquals("夜间巡检", ((TextView) reminder.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(reminder.getString(R.string.patrol_task), ((TextView) reminder.findViewById(R.id.tv_type)).getText().toString());
        assertTrue(TaskAlarmDao.hasAlarm(321));             // SyncService does not remind of it again
        reminder.findViewById(R.id.tv_commit).performClick();
        Intent open = next(reminder);
        assertEquals(TaskEditActivity.class.getName(), open.getComponent().getClassName());
        // Confirming the reminder opens the task editor for task 321.
        assertEquals(321, open.getLongExtra("task_id", 0));
    }

    @Test
    public void theOlderMessageListShowsReadAndUnreadTogether() throws Exception {
        String admin = newAccount();
        adminOf(admin, "消息仓库" + admin);
        await(api.refreshUserInfo());
        long me = SharedPrefs.getLong("user_member_id");
        message(me, 1, "TASK", 202, "巡检任务已派发", "{\"task_id\":77}");
        message(me, 4, "SYSTEM", 501, "有人为你点赞", "{}");
        // A read_stamp of 1 marks the type-4 message as read, while the type-1 message keeps 0.
        server.messages.values().stream().filter(m -> m.getLongValue("member_id") == me && m.getIntValue("type") == 4)
                .forEach(m -> m.put("read_stamp", 1L));

        Activity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        waitFor(() -> count(rows) == 2 && row(rows, 1) != null);
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.iv_status).getVisibility());     // newest first: the read one
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.iv_status).getVisibility());
    }

    /** A member of the department, joined through the app's apply and approve calls; signs the admin back in. */
    private long memberIn(long orgId, String admin, long departmentId, String name) throws Exception {
        // The new account signs in and applies to the department.
        String mobile = newAccount();
        signIn(mobile);
        await(api.addDepartmentMember(orgId, departmentId));
        // The admin signs back in so the approvals below run with the admin's rights.
        signIn(admin);
        await(api.refreshUserInfo());
        // Approves every application with status 2, not only this member's.
        for (ApplyInfo apply : await(api.getApplyList(1)).data) {
            if (apply.status == 2) {
                await(api.approveMember(apply.mjid, 1, departmentId));
            }
        }
        JSONObject user = server.users.values().stream().filter(u -> mobile.equals(u.getString("mobile"))).findFirst().get();
        user.put("name", name);                             // as User/updateInfo (the account helper's) keeps it
        // Returns the member record of this user in this organisation.
        return server.members.values().stream().filter(m -> m.getLongValue("user_id") == user.getLongValue("id")
                && m.getLongValue("organization_id") == orgId).findFirst().get().getLongValue("id");
    }

    /** A row of the list shows the name and the count. */
    private static boolean shows(RecyclerView list, String name, String count) {
        // Walks the rows from index 0 until row returns null, and returns true at the first row
        // that shows both texts.
        for (int i = 0; row(list, i) != null; i++) {
            if (name.contentEquals(((TextView) row(list, i).findViewById(R.id.tv_member_name)).getText())
                    && count.contentEquals(((TextView) row(list, i).findViewById(R.id.tv_site_count)).getText())) {
                return true;
            }
        }
        return false;
    }

    private static int count(RecyclerView list) {
        // Counts the adapter's loaded data items, not the laid-out rows.
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    private void patrol(long orgId, long memberId, long taskId, String siteName, long stamp) {
        JSONObject log = new JSONObject();
        // The site id is the name's hashCode, so logs with the same site name share a site id.
        log.put("site_id", (long) siteName.hashCode());
        log.put("site_name", siteName);
        log.put("task_id", taskId);
        log.put("patrol_org_id", orgId);
        log.put("patrol_member_id", memberId);
        log.put("patrol_stamp", stamp);
        // The start of the UTC day in seconds; for example, stamp 100000 gives 100000 − 13600 =
        // 86400.
        log.put("date_stamp", stamp - stamp % 86400);
        // The key is stamp × 31 plus the name's hashCode, which separates logs made at the same
        // second at different sites.
        server.siteLogs.put(stamp * 31 + siteName.hashCode(), log);
    }

    private void message(long memberId, int type, String module, int code, String title, String info) {
        JSONObject message = new JSONObject();
        // For example, member 7 with no messages yet gives id 0 + 1 + 700 = 701.
        long id = server.messages.size() + 1 + memberId * 100;
        message.put("id", id);
        message.put("member_id", memberId);
        message.put("type", type);
        message.put("module", module);
        message.put("code", code);
        message.put("title", title);
        message.put("content", title);
        message.put("info", info);
        message.put("create_member_name", "系统");
        message.put("create_time", System.currentTimeMillis() / 1000);
        // read_stamp 0 marks the message unread; later the read message in the last test carries
        // 1.
        message.put("read_stamp", 0);
        server.messages.put(id, message);
    }

    /** Delivers a pass-through message to the app's receiver as the push service does; the notification it posts. */
    private Notification push(String message) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is read before the broadcast, with 100 as the default, and the
        // posted notification is then looked up under it.
        int id = SharedPrefs.getInt("user_notify_id", 100);
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Ten waitFor calls whose condition is already true, made before the notification is read.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> true);
        }
        // Returns null when nothing was posted under that id, as the test for another member's
        // message expects.
        return shadowOf(manager).getNotification(id);
    }

    private static void assertOpens(Notification notification, Class<?> screen, String key, long id) {
        // The content intent's saved intent names the screen the notification opens.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A null key skips the extra check.
        if (key != null) {
            assertEquals(id, intent.getLongExtra(key, 0));
        }
    }

    /**
     * Returns the first attached fragment of the given type, or null if there is none.
     */
    private static Fragment fragment(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }
}
