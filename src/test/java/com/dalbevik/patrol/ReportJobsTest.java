/*
 * Builds one organisation with three sites, two patrols by the signed-in member 张三, one by 李四 of
 * 维修队, one skip and two problems. It then opens the daily, weekly, monthly and share report
 * screens and checks each figure against those records. setUp runs in a fixed order: the user is
 * renamed before refreshUserInfo, the member id is read after it, and the department exists before
 * teamMember puts 李四 in it. Each test waits for a first figure or row before reading the rest, and
 * checks the Intent each click starts.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalbevik.patrol.StandIn.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.problem.ProblemListActivity;
import com.dalbevik.patrol.ui.problem.ProblemRectifyListActivity;
import com.dalbevik.patrol.ui.report.ReportDailyActivity;
import com.dalbevik.patrol.ui.report.ReportMonthlyActivity;
import com.dalbevik.patrol.ui.report.ReportWeeklyActivity;
import com.dalbevik.patrol.ui.report.monthly.DangerSiteActivity;
import com.dalbevik.patrol.ui.share.ReportShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Report jobs: the numbers are counted by the stand-in from records the test makes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ReportJobsTest {
    private PatrolApiClient api;
    /**
     * Organisation the new account administers; every site, log, skip and problem made here
     * carries it.
     */
    private long orgId;
    /**
     * 维修队, the department 李四 joins; the department filter and the rectify-list Intent are checked
     * against it.
     */
    private long teamId;
    private long memberId;

    @Before
    public void setUp() throws Exception {
        StandIn.connect();
        api = PatrolApiClient.getInstance();
        String mobile = newAccount();
        // The mobile is appended to the name so each run's organisation name differs.
        orgId = adminOf(mobile, "报表仓库" + mobile);
        synchronized (StandIn.server) {
            for (JSONObject user : StandIn.server.users.values()) {
                if (mobile.equals(user.getString("mobile"))) {
                    user.put("name", "张三");
                }
            }
        }
        // Refreshed after the rename so the app holds 张三 and the member id read on the next line.
        await(api.refreshUserInfo());
        memberId = SharedPrefs.getLong("user_member_id");
        teamId = await(api.addDepartment("维修队")).data.id;

        // today: my two patrols and one skip, a team member's patrol, one new and one handled problem
        long now = System.currentTimeMillis() / 1000 - 60;
        long siteA = site("东门"), siteB = site("北门");
        // 南门 gets no patrol, so sites patrolled read 2/3 and it heads the least-patrolled lists.
        site("南门");
        patrol(memberId, siteA, "东门", now);
        patrol(memberId, siteB, "北门", now);
        // 李四's patrol is the only one under 维修队, which the filtered counts of 1 rest on.
        patrol(teamMember(), siteA, "东门", now);
        JSONObject skip = record(StandIn.server.skips);
        skip.put("patrol_org_id", orgId);
        skip.put("patrol_member_id", memberId);
        skip.put("site_id", siteB);
        skip.put("skip_stamp", now);
        JSONObject open = problem("东门", now);
        JSONObject handled = problem("东门", now);
        // Status 3 with a handle time makes this the one handled problem; open stays at status 0,
        // the one unhandled.
        handled.put("status", 3);
        handled.put("handle_time", now);
        handled.put("handle_member_id", memberId);
        open.put("status", 0);
    }

    @Test
    public void dailyReportCountsTopThreeDepartmentFilterAndTheListsBehindTheNumbers() throws Exception {
        Activity daily = Robolectric.buildActivity(ReportDailyActivity.class, new Intent()).setup().get();
        // The other figures are read only once the patrol count shows 3: logs by 张三 at 东门 and 北门
        // plus 李四 at 东门.
        StandIn.waitFor(() -> "3".equals(text(daily, R.id.tv_patrol_count)));
        // Worked figures: 2 members patrolled; 2 of 3 sites; 1 skip; 2 problems created now; 1 of
        // them handled.
        assertEquals("2", text(daily, R.id.tv_patrol_member_count));
        assertEquals("2/3", text(daily, R.id.tv_patrol_site_count));
        assertEquals("1", text(daily, R.id.tv_miss_count));
        assertEquals("2", text(daily, R.id.tv_new_problem_count));
        assertEquals("1", text(daily, R.id.tv_problem_handle_count));
        RecyclerView top = daily.findViewById(R.id.rv_rank);
        StandIn.waitFor(() -> row(top, 1) != null);                          // podium: 2nd, 1st, 3rd
        // 张三 has 2 patrols and ranks first, which the podium order puts in row 1; 李四 with 1 is
        // second, in row 0.
        assertEquals("张三", ((TextView) row(top, 1).findViewById(R.id.tv_member_name)).getText().toString());
        assertEquals("李四", ((TextView) row(top, 0).findViewById(R.id.tv_member_name)).getText().toString());

        daily.findViewById(R.id.tv_filter).performClick();
        ProblemJobsTest.pick("维修队");
        tapRight(ShadowDialog.getLatestDialog());
        // With 维修队 chosen only 李四's log remains, so patrols and members both drop to 1.
        StandIn.waitFor(() -> "1".equals(text(daily, R.id.tv_patrol_count)));
        assertEquals("1", text(daily, R.id.tv_patrol_member_count));

        daily.findViewById(R.id.layout_problem_handle).performClick();
        Intent rectify = next(daily);
        assertEquals(ProblemRectifyListActivity.class.getName(), rectify.getComponent().getClassName());
        // The chosen department travels on as targetId, so the filter carries over to the rectify
        // list.
        assertEquals(teamId, rectify.getLongExtra("targetId", 0));
        daily.findViewById(R.id.layout_problem_new).performClick();
        Intent problems = next(daily);
        assertEquals(ProblemListActivity.class.getName(), problems.getComponent().getClassName());
        // The default of 0 means a missing extra fails this check instead of passing.
        assertEquals(-1, problems.getIntExtra("type", 0));
    }

    @Test
    public void weeklyReportBarsAddUpToTheWeeksPatrols() throws Exception {
        Activity weekly = Robolectric.buildActivity(ReportWeeklyActivity.class, new Intent()).setup().get();
        RecyclerView bars = weekly.findViewById(R.id.rv_barchart);
        // Row 6 is the seventh bar; waiting for it means all seven are bound before summing.
        StandIn.waitFor(() -> row(bars, 6) != null);
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += Integer.parseInt(((TextView) row(bars, i).findViewById(R.id.tv_progress)).getText().toString());
        }
        // All three logs were stamped a minute ago, so whichever bars hold them, the week totals
        // 3.
        assertEquals(3, sum);
    }

    @Test
    public void monthlyReportAndItsDangerousSites() throws Exception {
        Activity monthly = Robolectric.buildActivity(ReportMonthlyActivity.class, new Intent()).setup().get();
        StandIn.waitFor(() -> "3".equals(text(monthly, R.id.tv_patrol_count)));
        // Only the problem left at status 0 counts as unhandled.
        assertEquals("1", text(monthly, R.id.tv_problem_unhandle_count));
        assertEquals(monthly.getString(R.string.security_index_c), text(monthly, R.id.tv_security_index));
        RecyclerView danger = monthly.findViewById(R.id.rv_exception_site);
        StandIn.waitFor(() -> row(danger, 1) != null);
        assertEquals("南门", ((TextView) row(danger, 0).findViewById(R.id.tv_name)).getText().toString()); // least patrolled
        assertEquals("东门", ((TextView) row(danger, 1).findViewById(R.id.tv_name)).getText().toString()); // most problems

        // Tapping the least-patrolled row opens DangerSiteActivity; that screen is then built from
        // the same Intent so it gets its extras.
        row(danger, 0).performClick();
        Intent open = next(monthly);
        assertEquals(DangerSiteActivity.class.getName(), open.getComponent().getClassName());
        Activity sites = Robolectric.buildActivity(DangerSiteActivity.class, open).setup().get();
        RecyclerView list = sites.findViewById(R.id.rv_site);
        StandIn.waitFor(() -> row(list, 0) != null);                          // sites patrolled least
        // 南门 has zero patrols, fewer than 东门's 2 and 北门's 1.
        assertEquals("南门", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void shareTheDailyReportWithoutWeChatThenSaveItAsAnImage() throws Exception {
        Activity daily = Robolectric.buildActivity(ReportDailyActivity.class, new Intent()).setup().get();
        daily.findViewById(R.id.iv_top_option).performClick();
        Intent open = next(daily);
        assertEquals(ReportShareActivity.class.getName(), open.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(ReportShareActivity.class, open).setup().get();
        StandIn.waitFor(() -> "3".equals(text(share, R.id.tv_site_count)));     // 2 sites + 1 handled
        // Rank 1 because 张三 leads with 2 patrols to 李四's 1.
        assertEquals("1", text(share, R.id.tv_patrol_rank));

        share.findViewById(R.id.tv_share_friend).performClick();
        assertEquals(share.getString(R.string.weChat_tips), toastText());
        share.findViewById(R.id.tv_share_save_local).performClick();
        // Saving ends with the share screen finishing, so the toast is read only then.
        StandIn.waitFor(share::isFinishing);
        // Only the first two characters of save_folder_s are compared, so the rest of the toast
        // may differ from the resource text.
        assertTrue(toastText().startsWith(share.getString(R.string.save_folder_s).substring(0, 2)));
    }

    // --- records, as the patrol and task areas store them ---

    private static JSONObject record(java.util.Map<Long, JSONObject> map) {
        JSONObject record = new JSONObject(true);
        // The counter is shared with ProblemJobsTest, so ids from any map never repeat.
        record.put("id", ++ProblemJobsTest.nextProblemId);
        synchronized (StandIn.server) {
            map.put(record.getLong("id"), record);
        }
        // The stored object itself is returned, so later puts by callers change the record held in
        // the server map.
        return record;
    }

    private long site(String name) {
        JSONObject site = record(StandIn.server.sites);
        site.put("organization_id", orgId);
        site.put("name", name);
        return site.getLongValue("id");
    }

    private void patrol(long member, long site, String name, long stamp) {
        JSONObject log = record(StandIn.server.siteLogs);
        log.put("site_id", site);
        log.put("site_name", name);
        log.put("patrol_org_id", orgId);
        log.put("patrol_member_id", member);
        log.put("patrol_stamp", stamp);
        log.put("skipped", 0);
    }

    private JSONObject problem(String site, long createTime) {
        JSONObject problem = record(StandIn.server.problems);
        problem.put("organization_id", orgId);
        problem.put("site_name", site);
        problem.put("create_member_id", memberId);
        problem.put("create_time", createTime);
        // Traced to the department stored under user_department_id, not to 维修队.
        problem.put("trace_department_id", SharedPrefs.getLong("user_department_id"));
        problem.put("operate_logs", new JSONArray());
        return problem;
    }

    private long teamMember() {
        JSONObject user = record(StandIn.server.users);
        user.put("name", "李四");
        user.put("mobile", "13800000000");
        user.put("avatar", "");
        JSONObject member = record(StandIn.server.members);
        member.put("user_id", user.getLongValue("id"));
        member.put("organization_id", orgId);
        // Placing 李四 in teamId is what lets the 维修队 filter keep exactly this member's log; teamId
        // must already be set.
        member.put("department_id", teamId);
        member.put("role_id", 7);
        return member.getLongValue("id");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
