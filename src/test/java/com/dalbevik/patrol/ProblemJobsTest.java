/*
 * Drives the app's problem screens under Robolectric against the StandIn server, whose problem,
 * comment, inspection and member maps the tests both seed and read. setUp makes the newAccount
 * account admin of an organisation, and every problem a test raises carries that organisation's
 * id. Tests raise problems either through a free patrol or by writing a problem object straight
 * into the server map with raise. They then open the list, history, detail, dispatch, add or
 * rectification screens with intents and click their views. raise returns the very object it
 * stores, so later edits to it change what the server serves, and tests poll its fields to see the
 * server's in-place updates.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dalbevik.patrol.StandIn.*;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.SyncService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.problem.ProblemAddActivity;
import com.dalbevik.patrol.ui.problem.ProblemDetailActivity;
import com.dalbevik.patrol.ui.problem.ProblemDispatchActivity;
import com.dalbevik.patrol.ui.problem.ProblemHistoryListActivity;
import com.dalbevik.patrol.ui.problem.ProblemListActivity;
import com.dalbevik.patrol.ui.problem.ProblemRectifyListActivity;
import com.dalbevik.patrol.ui.problem.ProblemSitePickActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;


/** Problem jobs, each through its own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProblemJobsTest {
    /**
     * Counter shared by every test in the JVM and bumped before each use. The ids it hands out
     * through raise, the unknown problem id and the added member ids therefore never repeat within
     * a run.
     */
    static long nextProblemId = 7_000_000;
    private PatrolApiClient api;
    private long orgId;

    @Before
    public void setUp() throws Exception {
        // connect runs before anything else. refreshUserInfo is awaited before any test body reads
        // user_member_id or user_department_id from SharedPrefs and compares them with server
        // data.
        StandIn.connect();
        api = PatrolApiClient.getInstance();
        // The current nextMobile value is appended so organisations made in different tests get
        // different names. The returned id is what raise stamps as organization_id and what the
        // lookups by organisation below match on.
        orgId = adminOf(newAccount(), "隐患仓库" + nextMobile);
        await(api.refreshUserInfo());
    }

    @Test
    @Config(qualifiers = "h1600dp")                              // the history's calendar leaves room for rows
    public void browseOpenProblemsInEitherOrderThenTheHandledHistory() throws Exception {
        // free patrols with an abnormal item raise their problems: one fixed on the spot, two left unrepaired
        freePatrol(addQrSite("南门"), "压力不足", true);
        // Only one problem exists for this organisation after the first patrol, so the first match
        // is the one fixed on the spot.
        JSONObject fixed = StandIn.server.problems.values().stream().filter(p -> p.getLongValue("organization_id") == orgId).findFirst().get();
        assertEquals(SharedPrefs.getLong("user_department_id"), fixed.getLongValue("trace_department_id"));   // the item's department
        freePatrol(addQrSite("东门"), "漏水", false);
        long first = System.currentTimeMillis() / 1000;
        // Creation times are compared in whole seconds. Waiting for the second to change gives 北门
        // a later time than 东门, so the newest-first order below has a single answer.
        StandIn.waitFor(() -> System.currentTimeMillis() / 1000 > first);     // the next one a second later
        freePatrol(addQrSite("北门"), "锈蚀", false);

        Activity list = Robolectric.buildActivity(ProblemListActivity.class, new Intent()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        // Waiting for row 1 makes sure both open rows are bound before their text is read.
        StandIn.waitFor(() -> row(rows, 1) != null);
        assertEquals("北门", site(rows, 0));                    // newest first
        assertEquals(2, count(rows));                           // the handled one is not listed
        // The order toggle reverses the sort, so the older open problem, 东门, comes first. The wait
        // re-checks the site text because the rows are rebound after the reload.
        list.findViewById(R.id.tv_filter_order).performClick();
        StandIn.waitFor(() -> row(rows, 0) != null && "东门".equals(site(rows, 0)));
        assertEquals(list.getString(R.string.processing), status(rows, 0));

        // On this list the top commit view opens the handled history rather than submitting
        // anything.
        list.findViewById(R.id.tv_top_commit).performClick();
        Intent open = next(list);
        assertEquals(ProblemHistoryListActivity.class.getName(), open.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(ProblemHistoryListActivity.class, open).setup().get();
        RecyclerView handled = history.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(handled, 0) != null);
        assertEquals("南门", site(handled, 0));
        assertEquals(history.getString(R.string.processed), status(handled, 0));
        // The history row must show the name held by the server's inspection with id 1, read from
        // the map rather than written out.
        assertEquals(StandIn.server.inspections.get(1L).getString("name"),
                ((TextView) row(handled, 0).findViewById(R.id.tv_inspection_name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void theDepartmentHistoryListsTheHandledProblemsOfTheUsersDepartment() throws Exception {
        freePatrol(addQrSite("南门"), "压力不足", true);          // fixed on the spot, traced to the user's department
        // Extra scope 1 selects the department history the test name refers to. The problem fixed
        // above was traced to the user's department, so it appears there.
        Activity history = Robolectric.buildActivity(ProblemHistoryListActivity.class, new Intent().putExtra("scope", 1)).setup().get();
        RecyclerView handled = history.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(handled, 0) != null);
        assertEquals("南门", site(handled, 0));
        assertEquals(history.getString(R.string.processed), status(handled, 0));
    }

    @Test
    public void filterProblemsByDepartment() throws Exception {
        // The department is created through the API so the filter dialog can list it, and its id
        // is kept to retarget one problem.
        long teamId = await(api.addDepartment("维修队")).data.id;
        raise("东门", System.currentTimeMillis() / 1000, 0);
        // raise returns the object held in the server map, so this put moves 西门 to the new
        // department without any request.
        raise("西门", System.currentTimeMillis() / 1000, 0).put("trace_department_id", teamId);

        Activity list = Robolectric.buildActivity(ProblemListActivity.class, new Intent()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(rows, 1) != null);
        list.findViewById(R.id.tv_filter).performClick();
        pick("维修队");
        // After the department is picked only 西門's row should remain. count reads adapter data, so
        // it is checked together with a bound row and its site text.
        StandIn.waitFor(() -> count(rows) == 1 && row(rows, 0) != null && "西门".equals(site(rows, 0)));
        assertEquals("维修队", ((TextView) list.findViewById(R.id.tv_filter)).getText().toString());
    }

    @Test
    public void claimCloseAndReopenAProblem() throws Exception {
        // Status 0 with operate_type 0 is the unclaimed starting state that each action below
        // moves away from.
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        Activity detail = detail(problem);

        // tap also confirms the dialog the claim raises. The problem object is polled because the
        // server updates the stored instance in place.
        tap(detail, R.id.tv_receive);
        StandIn.waitFor(() -> problem.getIntValue("status") == 20);
        // Claiming stores the signed-in member as the tracer and sets operate_type to 66, a value
        // this test pins exactly.
        assertEquals(SharedPrefs.getLong("user_member_id"), problem.getLongValue("trace_member_id"));
        assertEquals(66, problem.getIntValue("operate_type"));
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_receive).getVisibility() == View.GONE);

        // Closing moves the status to 3, and only after that does the detail page offer the
        // restart view.
        tap(detail, R.id.tv_close);
        StandIn.waitFor(() -> problem.getIntValue("status") == 3);
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_restart).getVisibility() == View.VISIBLE);

        // Restarting returns the status to 0 and brings back the claim view. Claim, close and
        // restart together leave three entries in operate_logs.
        tap(detail, R.id.tv_restart);
        StandIn.waitFor(() -> problem.getIntValue("status") == 0);
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_receive).getVisibility() == View.VISIBLE);
        assertEquals(3, problem.getJSONArray("operate_logs").size());
    }

    @Test
    public void dispatchCancelTheDispatchAndTransferAProblem() throws Exception {
        long teamId = await(api.addDepartment("维修队")).data.id;
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        Activity detail = detail(problem);

        // Dispatch opens its own screen for a result. The starting intent is kept so that screen's
        // result can be routed back to the detail page later.
        detail.findViewById(R.id.tv_dispatch).performClick();
        Intent open = next(detail);
        Activity dispatch = Robolectric.buildActivity(ProblemDispatchActivity.class, open).setup().get();
        dispatch.findViewById(R.id.tv_top_commit).performClick();           // no repairman: refused
        assertEquals(dispatch.getString(R.string.toast_select_repaireman),
                find(ShadowToast.getLatestToast().getView(), TextView.class).getText().toString());
        // The repairman is chosen on another screen. Its answer is supplied by hand, with the
        // current member as the only entry in infos.
        dispatch.findViewById(R.id.ll_name).performClick();
        Intent pick = next(dispatch);
        shadowOf(dispatch).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("infos", me()));
        Thread.sleep(1100);                                                  // a second tap within 1 s is ignored
        dispatch.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(dispatch::isFinishing);
        // A successful dispatch leaves operate_type 67 and status 20 on the stored problem.
        assertEquals(67, problem.getIntValue("operate_type"));
        assertEquals(20, problem.getIntValue("status"));
        // The dispatch screen's result intent is handed to the detail page under the original
        // request. The page then shows the cancel view once it has reloaded.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, shadowOf(dispatch).getResultIntent());
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_dispatch_cancel).getVisibility() == View.VISIBLE);

        // Cancelling the dispatch returns the status to 0 with operate_type 77, after which the
        // transfer view is offered.
        tap(detail, R.id.tv_dispatch_cancel);
        StandIn.waitFor(() -> problem.getIntValue("status") == 0);
        assertEquals(77, problem.getIntValue("operate_type"));
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_transfer).getVisibility() == View.VISIBLE);

        // Transfer first asks for a department in a choice dialog and then for confirmation, so
        // pick comes before tapRight.
        detail.findViewById(R.id.tv_transfer).performClick();
        pick("维修队");
        tapRight(ShadowDialog.getLatestDialog());
        // The server rewrites both the department id and its name on the stored problem.
        StandIn.waitFor(() -> problem.getLongValue("trace_department_id") == teamId);
        assertEquals("维修队", problem.getString("trace_department_name"));
    }

    @Test
    public void discussAProblemMentioningAMemberThenDeleteTheComment() throws Exception {
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        Robolectric.buildService(SyncService.class).create();                 // as MainActivity starts it
        Activity detail = detail(problem);

        // The comment bar is opened, then the member picker. The picked member comes back as
        // infos, just as from the dispatch screen's picker.
        detail.findViewById(R.id.tv_comment).performClick();
        detail.findViewById(R.id.iv_member_add).performClick();
        shadowOf(detail).receiveResult(next(detail), Activity.RESULT_OK, new Intent().putExtra("infos", me()));
        ((EditText) detail.findViewById(R.id.et_content)).append(" 请尽快处理");
        detail.findViewById(R.id.tv_send).performClick();
        StandIn.waitFor(() -> !comments(problem).isEmpty());
        JSONObject comment = comments(problem).get(0);
        assertTrue(comment.getString("content").endsWith("请尽快处理"));
        // The mentioned member travels with the comment as the first entry of its members array.
        assertEquals(SharedPrefs.getLong("user_member_id"), comment.getJSONArray("members").getJSONObject(0).getLongValue("id"));

        RecyclerView rows = detail.findViewById(R.id.rv);
        // Row 0 of the detail list is the problem itself and row 1 the first comment, so the long
        // press targets the comment.
        StandIn.waitFor(() -> row(rows, 1) != null);
        row(rows, 1).performLongClick();
        // The long press raises a delete dialog whose right button confirms. Afterwards the
        // adapter holds only the problem.
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> comments(problem).isEmpty());
        assertEquals(1, rows.getAdapter().getItemCount());   // the problem alone
    }

    @Test
    public void commentWithATakenPhotoAndARecordedVideo() throws Exception {
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        Robolectric.buildService(SyncService.class).create();
        Activity detail = detail(problem);
        // Both permissions are granted first, so the photo and video actions start without a
        // permission request.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        detail.findViewById(R.id.tv_comment).performClick();
        detail.findViewById(R.id.iv_options).performClick();
        // The app asks the camera app for an image at a URI it chooses. The test writes a real
        // JPEG under that file name in the disk cache path, then reports success with an empty
        // intent.
        detail.findViewById(R.id.tv_photo).performClick();                   // the camera app
        Intent camera = next(detail);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        String name = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        jpeg(new File(FileUtils.getDiskCachePath(detail), name));
        shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Each media item becomes its own comment: one comment after the photo and two after the
        // video.
        StandIn.waitFor(() -> comments(problem).size() == 1);
        assertTrue(comments(problem).get(0).getJSONArray("photos").getJSONObject(0).getString("url").length() > 0);
        NotificationManager notices = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.waitFor(() -> shadowOf(notices).size() == 0);                // the sync's notice is gone: it has ended

        // The video comes from the app's own recorder screen. It is answered with result code 102
        // and a SiteFile of status 1 that points at a small file written to the cache directory.
        detail.findViewById(R.id.tv_video).performClick();                   // the app's own camera screen
        Intent recorder = next(detail);
        File video = new File(detail.getCacheDir(), "V1.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        SiteFile file = new SiteFile();
        file.status = 1;
        file.path = video.getPath();
        shadowOf(detail).receiveResult(recorder, 102, new Intent().putExtra("info", file));
        // The second comment must carry a non-empty uploaded video URL.
        StandIn.waitFor(() -> comments(problem).size() == 2);
        assertTrue(comments(problem).get(1).getJSONArray("videos").getJSONObject(0).getString("url").length() > 0);
    }

    @Test
    public void aProblemThatCannotBeLoadedShowsTheFailedPageWithTheServersMessage() throws Exception {
        // a stale list row or push opens a problem the server no longer knows
        Intent open = new Intent().putExtra("problem_id", ++nextProblemId);
        Activity detail = Robolectric.buildActivity(ProblemDetailActivity.class, open).setup().get();
        View reload = detail.findViewById(R.id.tv_refresh_reload);
        // The wait ends on either the reload view or a toast. The assertions then require the
        // failed page, with the server's message in the tips view.
        StandIn.waitFor(() -> reload.getVisibility() == View.VISIBLE || toastText() != null);
        assertEquals("问题不存在", ((TextView) detail.findViewById(R.id.tv_refresh_tips)).getText().toString());
        assertEquals(View.VISIBLE, reload.getVisibility());               // not a page left loading
    }

    @Test
    public void aCameraDeniedForGoodIsNamedInTheDialogThatSendsToTheSettings() throws Exception {
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        Activity detail = detail(problem);
        // With the camera denied, the photo tap issues a permission request instead of opening the
        // camera.
        shadowOf(detail.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        detail.findViewById(R.id.tv_comment).performClick();
        detail.findViewById(R.id.iv_options).performClick();
        detail.findViewById(R.id.tv_photo).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        // The request's result is delivered by hand with -1, which is
        // PackageManager.PERMISSION_DENIED, for the requested permission.
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});   // denied, never ask again
        String camera = detail.getString(R.string.camera);
        String content = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_content)).getText().toString();
        // The dialog text is built around the localised camera name, which must appear at its
        // start and again in the settings instruction.
        assertTrue(content, content.startsWith(camera + "权限已被禁用") && content.contains("将" + camera + "权限设置为允许"));
    }

    @Test
    public void reportANewProblemAtATypedPlace() throws Exception {
        Activity add = Robolectric.buildActivity(ProblemAddActivity.class, new Intent()).setup().get();
        // The place is typed on a picker screen. The add screen then receives the picker's own
        // result code and intent.
        add.findViewById(R.id.tv_name).performClick();
        Intent pickIntent = shadowOf(add).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(ProblemSitePickActivity.class, pickIntent).setup().get();
        ((EditText) pick.findViewById(R.id.et_name)).setText("仓库后门");
        pick.findViewById(R.id.tv_top_commit).performClick();
        shadowOf(add).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ((EditText) add.findViewById(R.id.et_remark)).setText("门锁损坏");
        // Committing sends the report and finishes the screen. The problem is then found as the
        // only one in this organisation.
        add.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(add::isFinishing);
        JSONObject problem = StandIn.server.problems.values().stream()
                .filter(p -> p.getLongValue("organization_id") == orgId).findFirst().get();
        assertEquals("仓库后门", problem.getString("site_name"));
        assertEquals("门锁损坏", problem.getString("remark"));
    }

    @Test
    public void aMemberMayOnlyClaimOrCloseAndIsToldWhenSomeoneClaimedFirst() throws Exception {
        JSONObject problem = raise("东门", System.currentTimeMillis() / 1000, 0);
        // A second account is made and attached to the organisation directly in the server's
        // member map, in the problem's department.
        String mobile = newAccount();
        synchronized (StandIn.server) {                                      // joined as an ordinary member (role 7)
            // Every user with the new mobile gets a member record. Its id comes from
            // nextProblemId, so it cannot reuse an id this class has handed out.
            for (JSONObject user : StandIn.server.users.values()) {
                if (mobile.equals(user.getString("mobile"))) {
                    JSONObject member = new JSONObject(true);
                    member.put("id", ++nextProblemId);
                    member.put("user_id", user.getLongValue("id"));
                    member.put("organization_id", orgId);
                    member.put("department_id", problem.getLongValue("trace_department_id"));
                    member.put("role_id", 7);
                    StandIn.server.members.put(member.getLong("id"), member);
                }
            }
        }
        // After signing in as that account, refreshUserInfo loads its membership before the detail
        // page is opened.
        signIn(mobile);
        await(api.refreshUserInfo());
        Activity detail = detail(problem);
        // A member sees claim and close, but neither dispatch nor transfer.
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_receive).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_close).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_dispatch).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_transfer).getVisibility());

        problem.put("status", 20);                                           // another member claims it meanwhile
        // The stored object was edited without a request, so the claim meets status 20. It is
        // refused with a toast, and trace_member_id stays 0.
        tap(detail, R.id.tv_receive);
        StandIn.waitFor(() -> "问题已被领取或已处理".equals(toastText()));
        assertEquals(0, problem.getLongValue("trace_member_id"));
    }

    @Test
    public void theRectificationListBehindADailyReport() throws Exception {
        // Both problems are created a minute before now. Only 东门 has status 3 and a handle_time of
        // now.
        long now = System.currentTimeMillis() / 1000;
        raise("东门", now - 60, 3).put("handle_time", now);
        raise("西门", now - 60, 0);
        long memberId = SharedPrefs.getLong("user_member_id");
        // handle_member_id is set on every problem in the server map, not only these two. The two
        // raised here therefore differ only in status and handle_time.
        for (JSONObject problem : StandIn.server.problems.values()) {
            problem.put("handle_member_id", memberId);
        }
        // The extras give the day in seconds, scope 2, period 0, and this organisation as the
        // target.
        Intent open = new Intent().putExtra("daySecond", now).putExtra("scope", 2)
                .putExtra("period", 0).putExtra("targetId", orgId);
        Activity list = Robolectric.buildActivity(ProblemRectifyListActivity.class, open).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(rows, 0) != null);
        assertEquals("东门", site(rows, 0));
        assertEquals(1, count(rows));
    }

    // --- helpers ---

    /** A problem as a patrol submission raises it, stored in the stand-in's entity shape. */
    JSONObject raise(String site, long createTime, int status) {
        // fastjson's ordered constructor keeps the fields in insertion order.
        JSONObject problem = new JSONObject(true);
        problem.put("id", ++nextProblemId);
        problem.put("organization_id", orgId);
        problem.put("site_name", site);
        problem.put("inspection_id", 1);
        problem.put("inspection_name", "消防栓");
        problem.put("create_member_id", SharedPrefs.getLong("user_member_id"));
        problem.put("create_member_name", "巡查员");
        problem.put("create_time", createTime);
        problem.put("status", status);
        problem.put("operate_type", 0);
        // The tracing department and its name come from the signed-in member's SharedPrefs, so the
        // problem starts in the user's own department.
        problem.put("trace_department_id", SharedPrefs.getLong("user_department_id"));
        problem.put("trace_department_name", SharedPrefs.getString("user_department_name"));
        problem.put("operate_logs", new JSONArray());
        // Written under the server's lock, like the class's other direct edits of its maps.
        synchronized (StandIn.server) {
            StandIn.server.problems.put(problem.getLong("id"), problem);
        }
        return problem;
    }

    private Activity detail(JSONObject problem) throws Exception {
        // Waiting for row 0, the problem itself, ensures the detail data has loaded before callers
        // read button visibility or tap anything.
        Intent open = new Intent().putExtra("problem_id", problem.getLongValue("id"));
        Activity detail = Robolectric.buildActivity(ProblemDetailActivity.class, open).setup().get();
        RecyclerView rows = detail.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(rows, 0) != null);
        return detail;
    }

    /**
     * Each detail action asks for confirmation. The click is therefore followed by tapping the
     * right button of the newest dialog.
     */
    private static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        tapRight(ShadowDialog.getLatestDialog());
    }

    /** Taps the row of the latest choice dialog that shows this text. */
    static void pick(String text) throws Exception {
        // Waits first for a dialog that holds a RecyclerView, then for that list's first row.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class) != null);
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(choices, 0) != null);
        // Rows are scanned until row returns null. The first row whose first TextView matches is
        // clicked, and a text that matches no row fails the test.
        for (int i = 0; row(choices, i) != null; i++) {
            if (find(row(choices, i), TextView.class).getText().toString().equals(text)) {
                row(choices, i).performClick();
                StandIn.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /**
     * Writes an 8×8 bitmap compressed as JPEG at quality 90. Parent directories are made first so
     * the stream can be opened at the path.
     */
    private static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * A one-entry list with the signed-in member's id and name, the shape the member pickers
     * return as infos.
     */
    private static ArrayList<MemberInfo> me() {
        MemberInfo member = new MemberInfo();
        member.id = SharedPrefs.getLong("user_member_id");
        member.name = SharedPrefs.getString("user_name");
        ArrayList<MemberInfo> members = new ArrayList<>();
        members.add(member);
        return members;
    }

    /**
     * Collects under the server lock into a new list, so callers can iterate it while the server
     * adds or removes comments.
     */
    private static ArrayList<JSONObject> comments(JSONObject problem) {
        ArrayList<JSONObject> list = new ArrayList<>();
        synchronized (StandIn.server) {
            for (JSONObject comment : StandIn.server.comments.values()) {
                if (comment.getLongValue("problem_id") == problem.getLongValue("id")) {
                    list.add(comment);
                }
            }
        }
        return list;
    }

    /**
     * Counts the adapter's data rather than bound child views, so rows not yet laid out are
     * included.
     */
    static int count(RecyclerView list) {
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    /**
     * Reads the site name view of a bound row, so the row at that position must already exist.
     */
    private static String site(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_site_name)).getText().toString();
    }
}
