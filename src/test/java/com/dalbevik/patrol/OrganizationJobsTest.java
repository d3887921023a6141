/*
 * Drives organisation features end to end under Robolectric. Each test builds real activities,
 * fills their views, clicks and confirms dialogs, then checks both what the screen shows and the
 * records held in StandIn's server maps. Before opening a screen, a test prepares accounts,
 * organisations and departments through the PatrolApiClient and static StandIn helpers such as
 * signIn, adminOf, await, next, row and tapRight. Views are filled only after requests return, so
 * checks on them go through StandIn.waitFor with a condition rather than running straight after a
 * click. Private helpers at the end find users, members, applications and likes in the server maps
 * by mobile or id, and pick rows in choice dialogs or expandable lists.
 */
package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dalbevik.patrol.StandIn.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import cn.jpush.android.api.CustomMessage;
import com.dalbevik.libs.zxing.DecodeImageActivity;
import com.dalbevik.libs.zxing.ScanKitImplActivity;
import com.dalbevik.patrol.model.http.PushMessageReceiver;
import com.dalbevik.patrol.tab.MyTabFragment;
import com.dalbevik.patrol.ui.share.OrgShareActivity;
import com.dalbevik.patrol.ui.user.ContactActivity;
import com.dalbevik.patrol.ui.user.InviteShowActivity;
import com.dalbevik.patrol.ui.user.LikeRecordActivity;
import com.dalbevik.patrol.ui.user.MemberAddActivity;
import com.dalbevik.patrol.ui.user.MemberLevelActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import io.reactivex.Observable;
import photo.picker.http.ApiException;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.ui.user.DepartmentMgrActivity;
import com.dalbevik.patrol.ui.user.MemberApplyMgrActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.dalbevik.patrol.ui.user.OrgAddActivity;
import com.dalbevik.patrol.ui.user.OrgCreateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;


/** Organisation jobs, each through its own screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationJobsTest {
    /**
     * The client singleton, read again in setUp after StandIn.connect(); tests use it both to seed
     * state that a screen then reads and to check results over the same API.
     */
    private PatrolApiClient api;

    @Before
    public void setUp() throws Exception {
        // connect runs before getInstance, so the client is only obtained after connect has run
        // for this test.
        StandIn.connect();
        api = PatrolApiClient.getInstance();
    }

    @Test
    public void createOrganizationMakesTheUserItsAdminAndOpensMain() throws Exception {
        // A fresh account with no organisation, which is the case OrgEmptyActivity serves.
        signIn(newAccount());
        Activity empty = Robolectric.buildActivity(OrgEmptyActivity.class, new Intent()).setup().get();
        // Both entry icons of the empty screen must be reachable; the create screen is then built
        // directly rather than through the click.
        reachable(empty.findViewById(R.id.iv_org_add));
        reachable(empty.findViewById(R.id.iv_org_create));
        Activity create = Robolectric.buildActivity(OrgCreateActivity.class, new Intent()).setup().get();
        ((EditText) create.findViewById(R.id.et_name)).setText("J14仓库" + nextMobile);
        // The name carries nextMobile, so the org-name assertion below can match exactly what was
        // typed.
        create.findViewById(R.id.tv_commit).performClick();

        // next returns the intent the create screen started; its component must be MainActivity.
        Intent main = next(create);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Creation must leave role id 5, the typed org name and the free-experience tip flag in
        // SharedPrefs; that flag is what makes MainActivity show the guide dialog checked below.
        assertEquals(5, SharedPrefs.getLong("user_member_role_id"));
        assertEquals("J14仓库" + nextMobile, SharedPrefs.getString("user_org_name"));
        assertTrue(SharedPrefs.getBoolean("tips_org_free_experience"));
        // MainActivity is built from the very intent the create screen produced, so any extras it
        // carries reach the main screen.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);       // the free-trial guide, not cancelable
        // The guide is checked through its close and next-step controls, the ways out of a dialog
        // that cannot be cancelled.
        reachable(ShadowDialog.getLatestDialog().findViewById(R.id.iv_close));
        reachable(ShadowDialog.getLatestDialog().findViewById(R.id.iv_next_step));
    }

    @Test
    public void searchAnOrganizationAndApplyToJoinIt() throws Exception {
        String admin = newAccount();
        // The name is derived from the admin's mobile, so the search below matches this test's
        // organisation in row 0.
        String name = "J15仓库" + admin;
        long orgId = adminOf(admin, name);
        // The applicant is a second new account; the admin is signed in again only after the
        // application is sent.
        signIn(newAccount());

        Activity add = Robolectric.buildActivity(OrgAddActivity.class, new Intent()).setup().get();
        ((EditText) add.findViewById(R.id.et_keyword)).setText(name);
        add.findViewById(R.id.tv_search).performClick();
        // find returns the first RecyclerView under the decor view, here the search results.
        RecyclerView list = find(add.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        assertEquals(name, ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        row(list, 0).performClick();                       // department picker, first preselected
        tapRight(ShadowDialog.getLatestDialog());          // -> confirm
        tapRight(ShadowDialog.getLatestDialog());          // -> applyToJoin
        // The expected confirmation is built from the app's own format string and organisation
        // description, so the check follows the app's wording and not a copied literal.
        String sent = String.format(add.getString(R.string.apply_have_sent), PatrolUtils.getOrgDescription(add));
        StandIn.waitFor(() -> sent.equals(((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_dialog_content)).getText().toString()));

        signIn(admin);
        // Refreshing as the admin loads the admin's organisation into SharedPrefs; getApplyList
        // then lists this organisation's applications.
        await(api.refreshUserInfo());
        assertEquals(orgId, SharedPrefs.getLong("user_org_id"));
        HttpResult<ArrayList<ApplyInfo>> applies = await(api.getApplyList(1));
        assertEquals(1, applies.data.size());
        // Exactly one application, with status 2, the status joined() also looks for when
        // approving.
        assertEquals(2, applies.data.get(0).status);
    }

    @Test
    public void reviewJoinRequestsApprovingIntoADepartmentAndRefusing() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J18仓库" + admin);
        // Two applicants each apply with department 0, giving the manager screen two rows to act
        // on.
        for (int i = 0; i < 2; i++) {
            signIn(newAccount());
            await(api.addDepartmentMember(orgId, 0L));
        }
        signIn(admin);
        await(api.refreshUserInfo());
        // The team is added while the admin is signed in; its id is kept to find the team again in
        // the final department listing.
        long teamId = await(api.addDepartment("巡逻一队")).data.id;
        await(api.getDepartments(orgId, ""));             // as the contact list stores them

        Activity mgr = Robolectric.buildActivity(MemberApplyMgrActivity.class, new Intent()).setup().get();
        RecyclerView list = find(mgr.getWindow().getDecorView(), RecyclerView.class);
        // Waiting for row 1 makes sure both applications are on screen before either is touched.
        StandIn.waitFor(() -> row(list, 1) != null);
        // Tapping the first applicant's department name opens a chooser dialog with its own
        // RecyclerView.
        row(list, 0).findViewById(R.id.tv_department_name).performClick();
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(choices, 1) != null);
        // Rows are walked until row returns null; only the row whose first TextView reads the team
        // name is clicked, and if none does nothing is clicked and the member check at the end
        // fails.
        for (int i = 0; row(choices, i) != null; i++) {
            if (((TextView) find(row(choices, i), TextView.class)).getText().toString().equals("巡逻一队")) {
                row(choices, i).performClick();
                break;
            }
        }
        // Confirms approving the first applicant into the chosen team; the second applicant is
        // then refused through its own confirm dialog.
        tapRight(ShadowDialog.getLatestDialog());
        row(list, 1).findViewById(R.id.tv_refuse).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // Both status labels become visible only after both requests return, so the label texts
        // are compared only after this wait.
        StandIn.waitFor(() -> row(list, 1).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE
                && row(list, 0).findViewById(R.id.tv_status).getVisibility() == View.VISIBLE);
        assertEquals(mgr.getString(R.string.approved), status(list, 0));
        assertEquals(mgr.getString(R.string.rejected), status(list, 1));

        DepartmentInfo team = null;
        for (DepartmentInfo department : await(api.getDepartments(orgId, "")).data) {
            // The loop keeps the last department whose id matches teamId; if none matches, team
            // stays null and the size check throws.
            team = department.id == teamId ? department : team;
        }
        assertEquals(1, team.members.size());              // the approved applicant, as a member
        // The approved applicant appears in the team with role id 7.
        assertEquals(7, team.members.get(0).role_id);
    }

    @Test
    public void manageDepartmentsCreateAndRename() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J21仓库" + admin);
        // The admin is still signed in from adminOf; the refresh loads the organisation this
        // screen lists.
        await(api.refreshUserInfo());
        Activity mgr = Robolectric.buildActivity(DepartmentMgrActivity.class, new Intent()).setup().get();
        ExpandableListView list = mgr.findViewById(R.id.elv);
        // One group at first, the department the new organisation already has.
        StandIn.waitFor(() -> list.getChildCount() == 1);

        mgr.findViewById(R.id.tv_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dialog_content)).setText("巡逻二队");
        tapRight(add);
        // After adding there are two groups and the new one is the first child; startsWith allows
        // text after the name in that row.
        StandIn.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.tv_name)).getText().toString().startsWith("巡逻二队"));

        // The edit icon on that same first group opens a rename dialog with the same input field.
        first.findViewById(R.id.iv_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_dialog_content)).setText("夜班");
        tapRight(rename);
        StandIn.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString().startsWith("夜班"));

        ArrayList<String> names = new ArrayList<>();
        for (DepartmentInfo department : await(api.getDepartments(orgId, "")).data) {
            names.add(department.name);
        }
        // The server must hold the new name and no longer the old one; the name list becomes the
        // failure message.
        assertTrue(names.toString(), names.contains("夜班") && !names.contains("巡逻二队"));
    }

    @Test
    public void viewAMemberLikeChangeDepartmentAndRoleThenRemove() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J22仓库" + admin);
        // joined leaves the admin signed in with user info refreshed, so the department can be
        // added straight away.
        long memberId = joined(newAccount(), orgId, admin);
        long teamId = await(api.addDepartment("巡逻三队")).data.id;
        await(api.getDepartments(orgId, ""));             // as the contact list stores them

        Activity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent().putExtra("member_id", memberId)).setup().get();
        TextView likes = detail.findViewById(R.id.tv_like_count);
        TextView mobile = detail.findViewById(R.id.tv_mobile);
        // the likes and the member's details come back from two requests
        StandIn.waitFor(() -> "0".equals(likes.getText().toString()) && mobile.getText().length() > 0);
        // Tapping the count likes the member: the label goes from 0 to 1 and the server holds one
        // like aimed at this member.
        likes.performClick();
        StandIn.waitFor(() -> "1".equals(likes.getText().toString()));
        assertEquals(1, likesOf(memberId));

        detail.findViewById(R.id.tv_department_name).performClick();
        // pick clicks the team in the chooser; the label update and the member record's
        // department_id both have to follow.
        pick(ShadowDialog.getLatestDialog(), "巡逻三队");
        TextView department = detail.findViewById(R.id.tv_department_name);
        StandIn.waitFor(() -> "巡逻三队".equals(department.getText().toString()));
        assertEquals(teamId, server.members.get(memberId).getLongValue("department_id"));

        detail.findViewById(R.id.tv_role_name).performClick();
        // Choosing the role whose label is R.string.role_department_admin must store role id 6 on
        // the member record.
        pick(ShadowDialog.getLatestDialog(), detail.getString(R.string.role_department_admin));
        TextView role = detail.findViewById(R.id.tv_role_name);
        StandIn.waitFor(() -> detail.getString(R.string.role_department_admin).equals(role.getText().toString()));
        assertEquals(6, server.members.get(memberId).getLongValue("role_id"));

        // Delete is confirmed in a dialog; the screen finishes and the member record is gone from
        // the server.
        detail.findViewById(R.id.tv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(detail::isFinishing);
        assertTrue(!server.members.containsKey(memberId));
    }

    @Test
    public void leaveTheOrganizationFromOwnDetail() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J22离开" + admin);
        String mobile = newAccount();
        long memberId = joined(mobile, orgId, admin);
        // Signing in as the member, not the admin, is what the exit button depends on; the test
        // waits for it to become visible.
        signIn(mobile);
        await(api.refreshUserInfo());

        Activity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent().putExtra("member_id", memberId)).setup().get();
        View exit = detail.findViewById(R.id.tv_exit_org);
        StandIn.waitFor(() -> exit.getVisibility() == View.VISIBLE);
        exit.performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // Leaving opens OrgEmptyActivity, removes the member record and resets the stored
        // organisation id to 0.
        assertEquals(OrgEmptyActivity.class.getName(), next(detail).getComponent().getClassName());
        assertTrue(!server.members.containsKey(memberId));
        assertEquals(0, SharedPrefs.getLong("user_org_id"));
    }

    @Test
    public void inviteAUserByPhoneIntoADepartment() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J17仓库" + admin);
        String invitee = newAccount();
        // The admin is signed in again after the invitee account is made, then refreshed before
        // the department is added.
        signIn(admin);
        await(api.refreshUserInfo());
        long teamId = await(api.addDepartment("巡逻一队")).data.id;
        await(api.getDepartments(orgId, ""));

        // Contact, apply manager and add screens are each built from the intent the previous
        // screen started, so the test follows the app's own navigation.
        Activity contact = Robolectric.buildActivity(ContactActivity.class, new Intent()).setup().get();
        contact.findViewById(R.id.layout_member_apply_mgr).performClick();
        Activity mgr = Robolectric.buildActivity(MemberApplyMgrActivity.class, next(contact)).setup().get();
        mgr.findViewById(R.id.tv_add).performClick();
        Activity add = Robolectric.buildActivity(MemberAddActivity.class, next(mgr)).setup().get();
        ((EditText) add.findViewById(R.id.et_keyword)).setText(invitee);
        add.findViewById(R.id.tv_search).performClick();
        RecyclerView list = find(add.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        // The status cell of the search result starts the invitation by opening the department
        // chooser.
        row(list, 0).findViewById(R.id.tv_status).performClick();
        Dialog departments = ShadowDialog.getLatestDialog();
        pick(departments, "巡逻一队");
        // The first tap confirms the department choice; the second confirms the invitation itself.
        tapRight(departments);                              // -> confirm
        tapRight(ShadowDialog.getLatestDialog());           // -> inviteToJoin
        StandIn.waitFor(() -> add.getString(R.string.have_invited).equals(status(list, 0)));

        com.alibaba.fastjson.JSONObject invite = applicationOf(invitee, orgId);
        // The invitation is an application record with status 3 that carries the chosen
        // department's id.
        assertEquals(3, invite.getIntValue("status"));
        assertEquals(teamId, invite.getLongValue("department_id"));
    }

    @Test
    public void acceptAnInvitationReceivedByPush() throws Exception {
        String admin = newAccount();
        String name = "J19仓库" + admin;
        long orgId = adminOf(admin, name);
        String invitee = newAccount();
        await(api.refreshUserInfo());
        // The admin binds the invitee to department 0; this creates the application record whose
        // mjid the push message must carry.
        await(api.bindUserDepartment(userOf(invitee).getLongValue("id"), 0L));
        long mjid = applicationOf(invitee, orgId).getLongValue("mjid");
        signIn(invitee);
        await(api.refreshUserInfo());

        // what the push service delivers to the invitee (USER/103)
        CustomMessage push = new CustomMessage();
        // The payload is built with org.json, as the receiver reads it from CustomMessage.message,
        // while the server records are fastjson objects.
        push.message = new JSONObject().put("module", "USER").put("code", 103).put("mjid", mjid)
                .put("organization_id", orgId).put("organization_name", name)
                .put("invite_member_name", "管理员").toString();
        // Calling onMessage directly stands for the push arriving; the activity it starts is read
        // from the application's shadow.
        new PushMessageReceiver().onMessage(RuntimeEnvironment.getApplication(), push);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InviteShowActivity.class.getName(), shown.getComponent().getClassName());

        Activity invite = Robolectric.buildActivity(InviteShowActivity.class, shown).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the organisation name wrapped in 【】 brackets.
        assertEquals("【" + name + "】", ((TextView) dialog.findViewById(R.id.tv_org_name)).getText().toString());
        dialog.findViewById(R.id.tv_accept).performClick();
        // Accepting opens MainActivity, makes the invitee a member with role id 7 and stores the
        // organisation id in SharedPrefs.
        assertEquals(MainActivity.class.getName(), next(invite).getComponent().getClassName());
        assertEquals(7, memberOf(invitee, orgId).getLongValue("role_id"));
        assertEquals(orgId, SharedPrefs.getLong("user_org_id"));
    }

    @Test
    public void browseContactsByDepartmentAndDialAColleague() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J20仓库" + admin);
        String colleague = newAccount();
        joined(colleague, orgId, admin);
        // The name is written straight into the server's user record so the contact row can be
        // found by that text.
        userOf(colleague).put("name", "李四");
        // service_expire is set to now in seconds plus 86400, one day ahead; without it the
        // contacts button starts nothing, as the expired-service test checks.
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 86400);
        await(api.refreshUserInfo());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A bare FragmentActivity hosts MyTabFragment; commitNow makes sure the fragment's views
        // exist before tv_contact is clicked.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyTabFragment()).commitNow();
        host.findViewById(R.id.tv_contact).performClick();
        Activity contact = Robolectric.buildActivity(ContactActivity.class, next(host)).setup().get();
        ExpandableListView list = contact.findViewById(R.id.elv);
        StandIn.waitFor(() -> list.getChildCount() == 1);
        // The single group is expanded so its member rows are laid out and named can find them.
        list.expandGroup(0);
        StandIn.waitFor(() -> named(list, "李四") != null);

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + colleague));
        // A ResolveInfo is registered for this exact dial intent, so the package manager reports
        // an activity that can handle it.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(contact.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        // The colleague row's status icon starts the dial intent, whose action and tel: data must
        // carry the colleague's mobile.
        named(list, "李四").findViewById(R.id.iv_status).performClick();
        Intent started = next(contact);
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:" + colleague, started.getDataString());
    }

    @Test
    public void inviteQrCardIsMadeSharedWithoutWeChatAndSavedToTheGallery() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J16仓库" + admin);
        await(api.refreshUserInfo());
        Activity share = Robolectric.buildActivity(OrgShareActivity.class, new Intent()).setup().get();
        ImageView qr = share.findViewById(R.id.iv_qr_code);
        StandIn.waitFor(() -> qr.getDrawable() != null);
        // The QR bitmap is decoded back to text and must equal the invite download link for this
        // organisation under server.domain().
        String link = QRCodeDecoder.syncDecodeQRCode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        assertEquals(server.domain() + "app/system/download?operate=invite&organization_id=" + orgId, link);

        share.findViewById(R.id.tv_share_friend).performClick();   // no WeChat here: the SDK says so
        assertEquals(share.getString(R.string.weChat_tips), toastText());

        share.findViewById(R.id.tv_share_save_local).performClick();
        // Saving to the gallery finishes the screen; the loop keeps the last media-scanner
        // broadcast, and the file it names must not be empty.
        StandIn.waitFor(share::isFinishing);
        Intent scan = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            scan = Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(broadcast.getAction()) ? broadcast : scan;
        }
        assertTrue(new File(scan.getData().getPath()).length() > 0);
    }

    @Test
    public void applyToJoinByScanningTheInviteQr() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J15扫码" + admin);
        await(api.refreshUserInfo());
        Activity share = Robolectric.buildActivity(OrgShareActivity.class, new Intent()).setup().get();
        ImageView qr = share.findViewById(R.id.iv_qr_code);
        StandIn.waitFor(() -> qr.getDrawable() != null);
        // The decoded QR text is reused below as the scanner's result, so the join follows exactly
        // what the share screen encodes.
        String scanned = QRCodeDecoder.syncDecodeQRCode(((BitmapDrawable) qr.getDrawable()).getBitmap());
        String applicant = newAccount();
        signIn(applicant);

        Activity add = Robolectric.buildActivity(OrgAddActivity.class, new Intent()).setup().get();
        // The camera permission is granted before the scan button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.tv_scan).performClick();
        Intent scanner = next(add);
        assertEquals(ScanKitImplActivity.class.getName(), scanner.getComponent().getClassName());
        // receiveResult hands the QR text back to the add screen as if the scanner activity had
        // returned it.
        shadowOf(add).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(DecodeImageActivity.KEY_SCAN_RESULT, scanned));
        // applicationOf returns null until the request lands, so it works as the wait condition;
        // the record then holds status 2.
        StandIn.waitFor(() -> applicationOf(applicant, orgId) != null);
        assertEquals(2, applicationOf(applicant, orgId).getIntValue("status"));
    }

    @Test
    public void seeMyPointsLevelAndHistory() throws Exception {
        // nextMobile makes the organisation name distinct, as in the other tests that build names
        // from it.
        adminOf(newAccount(), "J23仓库" + nextMobile);
        await(api.refreshUserInfo());
        await(api.getLoginPoint());                         // the day's login point
        Activity level = Robolectric.buildActivity(MemberLevelActivity.class, new Intent()).setup().get();
        RecyclerView list = find(level.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        // The first history row is the +1 login point; the stored point total becomes 1 and the
        // level label ends with entry 1 of R.array.level.
        assertEquals("+1", ((TextView) row(list, 0).findViewById(R.id.tv_point)).getText().toString());
        assertEquals(level.getString(R.string.login), ((TextView) row(list, 0).findViewById(R.id.tv_type)).getText().toString());
        assertEquals(1, SharedPrefs.getInt("user_member_point"));
        assertTrue(((TextView) level.findViewById(R.id.tv_level)).getText().toString()
                .endsWith(level.getResources().getStringArray(R.array.level)[1]));
    }

    @Test
    public void seeWhoLikedMe() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J24仓库" + admin);
        String mobile = newAccount();
        long memberId = joined(mobile, orgId, admin);
        // The admin's name is set in the server record before the like, so the like row can be
        // matched by that text.
        userOf(admin).put("name", "赵六");
        // The like is sent while the admin is signed in; the member then signs in to see who liked
        // them.
        await(api.likeMember(memberId, 1));
        signIn(mobile);
        await(api.refreshUserInfo());

        Activity likes = Robolectric.buildActivity(LikeRecordActivity.class, new Intent()).setup().get();
        RecyclerView list = find(likes.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        assertEquals("赵六", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void moveMembersThenDeleteTheirDepartment() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J21移动" + admin);
        String mobile = newAccount();
        long memberId = joined(mobile, orgId, admin);
        userOf(mobile).put("name", "王五");
        long teamId = await(api.addDepartment("巡逻四队")).data.id;
        Activity mgr = Robolectric.buildActivity(DepartmentMgrActivity.class, new Intent()).setup().get();
        ExpandableListView list = mgr.findViewById(R.id.elv);
        // Two groups, the organisation's first department and the new team; both are expanded so
        // member rows appear.
        StandIn.waitFor(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            list.expandGroup(i);
        }
        StandIn.waitFor(() -> named(list, "王五") != null);
        // Selecting the member row and tapping the top commit opens the chooser; picking the team
        // moves the member, which the wait checks on the server record.
        named(list, "王五").performClick();
        mgr.findViewById(R.id.tv_top_commit).performClick();
        pick(ShadowDialog.getLatestDialog(), "巡逻四队");
        StandIn.waitFor(() -> server.members.get(memberId).getLongValue("department_id") == teamId);

        View team = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            // The loop keeps the last child whose name starts with the team name; team stays null
            // if none matches.
            team = name.getText().toString().startsWith("巡逻四队") ? list.getChildAt(i) : team;
        }
        team.findViewById(R.id.iv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> !server.departments.containsKey(teamId));
        // Deleting the department resets the member's department_id to 0.
        assertEquals(0, server.members.get(memberId).getLongValue("department_id"));
        boolean listed = false;
        for (DepartmentInfo department : await(api.getDepartments(orgId, "")).data) {
            // The member must head the members list of the entry with id 0, the one that groups
            // members without a department.
            listed |= department.id == 0 && department.members.get(0).id == memberId;
        }
        assertTrue(listed);                                 // still a member, without a department
    }

    @Test
    public void withdrawAnInvitation() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J18撤回" + admin);
        String invitee = newAccount();
        await(api.refreshUserInfo());
        // Binding the invitee to department 0 creates the application that the manager screen
        // lists in row 0.
        await(api.bindUserDepartment(userOf(invitee).getLongValue("id"), 0L));

        Activity mgr = Robolectric.buildActivity(MemberApplyMgrActivity.class, new Intent()).setup().get();
        RecyclerView list = find(mgr.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> row(list, 0) != null);
        row(list, 0).findViewById(R.id.tv_cancel).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> mgr.getString(R.string.withdrawn).equals(status(list, 0)));
        // Withdrawing sets the application's status to 0 on the server, and the row shows the
        // withdrawn label.
        assertEquals(0, applicationOf(invitee, orgId).getIntValue("status"));
    }

    @Test
    public void contactsStayClosedWhileTheServiceHasExpired() throws Exception {
        adminOf(newAccount(), "J20过期" + nextMobile);
        await(api.refreshUserInfo());                       // a new organisation has bought no service
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyTabFragment()).commitNow();
        host.findViewById(R.id.tv_contact).performClick();
        // The always-true condition, used as in pick, runs waitFor once before checking that the
        // click started no activity.
        StandIn.waitFor(() -> true);
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anOrdinaryMemberSeesAColleagueReadOnlyAndCannotRemoveThem() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J22权限" + admin);
        String mobile = newAccount();
        joined(mobile, orgId, admin);
        // Two members join; the first signs in and opens the second's detail page as an ordinary
        // member.
        long colleagueId = joined(newAccount(), orgId, admin);
        signIn(mobile);
        await(api.refreshUserInfo());

        Activity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent().putExtra("member_id", colleagueId)).setup().get();
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_no_right).getVisibility() == View.VISIBLE);
        // Department and role are disabled and delete is gone, so the screen offers no way to
        // change this colleague.
        assertTrue(!detail.findViewById(R.id.tv_department_name).isEnabled() && !detail.findViewById(R.id.tv_role_name).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.tv_delete).getVisibility());
        // Calling removeMember directly is refused too; refusal returns the server's error message
        // and the member record stays.
        assertEquals("没有权限", refusal(api.removeMember(colleagueId)));
        assertTrue(server.members.containsKey(colleagueId));
    }

    @Test
    public void theAdministratorCannotLeaveTheirOrganization() throws Exception {
        String admin = newAccount();
        long orgId = adminOf(admin, "J22管理员" + admin);
        await(api.refreshUserInfo());
        Activity detail = Robolectric.buildActivity(MemberDetailActivity.class,
                new Intent().putExtra("member_id", SharedPrefs.getLong("user_member_id"))).setup().get();
        // The name and report sections must be visible first, so the exit button is checked after
        // the details have loaded, not before.
        StandIn.waitFor(() -> detail.findViewById(R.id.tv_name).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.layout_report).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_exit_org).getVisibility());
        // exitOrg is refused with the server's message for an administrator.
        assertEquals("管理员不能退出机构", refusal(api.exitOrg(orgId)));
    }

    @Test
    public void aDepartmentNameAlreadyTakenIsNotSent() throws Exception {
        String admin = newAccount();
        adminOf(admin, "重名" + admin);             // the first department takes its name
        await(api.refreshUserInfo());
        Activity mgr = Robolectric.buildActivity(DepartmentMgrActivity.class, new Intent()).setup().get();
        ExpandableListView list = mgr.findViewById(R.id.elv);
        StandIn.waitFor(() -> list.getChildCount() == 1);
        // The count is taken before the add, so the check below shows the duplicate name never
        // reached the server.
        int departments = server.departments.size();
        mgr.findViewById(R.id.tv_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dialog_content)).setText("重名" + admin);
        tapRight(add);
        assertEquals(mgr.getString(R.string.toast_same_depart_name), toastText());
        // The duplicate name produces a toast while the dialog stays open and the department count
        // stays unchanged.
        assertTrue(add.isShowing());
        assertEquals(departments, server.departments.size());
    }

    /** Signs the mobile up into the organisation through apply + approve; the admin stays signed in. */
    private long joined(String mobile, long orgId, String admin) throws Exception {
        // Applies as the mobile with department 0, then switches to the admin and refreshes before
        // listing.
        signIn(mobile);
        await(api.addDepartmentMember(orgId, 0L));
        signIn(admin);
        await(api.refreshUserInfo());
        // Every status-2 application on page 1 is approved with 1 and department 0, not only this
        // mobile's, so earlier pending applications are approved as well.
        for (ApplyInfo apply : await(api.getApplyList(1)).data) {
            if (apply.status == 2) {
                await(api.approveMember(apply.mjid, 1, 0L));
            }
        }
        // The member id is read from the server map; memberOf returns null if the approval made no
        // member, and that throws here.
        return memberOf(mobile, orgId).getLongValue("id");
    }

    /**
     * Linear search of the member records for this organisation whose user has the mobile; returns
     * the first match or null.
     */
    private static com.alibaba.fastjson.JSONObject memberOf(String mobile, long orgId) {
        for (com.alibaba.fastjson.JSONObject member : server.members.values()) {
            if (member.getLongValue("organization_id") == orgId
                    && mobile.equals(server.users.get(member.getLong("user_id")).getString("mobile"))) {
                return member;
            }
        }
        return null;
    }

    /**
     * Counts the like records whose target_member_id equals memberId; zero when there are none.
     */
    private static int likesOf(long memberId) {
        int count = 0;
        for (com.alibaba.fastjson.JSONObject like : server.likes.values()) {
            count += like.getLongValue("target_member_id") == memberId ? 1 : 0;
        }
        return count;
    }

    /** Taps the row of a choice dialog that shows the text. */
    private static void pick(Dialog dialog, String text) throws InterruptedException {
        RecyclerView choices = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        // Waits for the first choice row, then scans rows in order until row returns null; an
        // absent choice throws AssertionError.
        StandIn.waitFor(() -> row(choices, 0) != null);
        for (int i = 0; row(choices, i) != null; i++) {
            if (((TextView) find(row(choices, i), TextView.class)).getText().toString().equals(text)) {
                row(choices, i).performClick();
                // After the click, waitFor runs once with an always-true condition before
                // returning to the caller.
                StandIn.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /**
     * Returns the first user record with this mobile, or null.
     */
    private static com.alibaba.fastjson.JSONObject userOf(String mobile) {
        for (com.alibaba.fastjson.JSONObject user : server.users.values()) {
            if (mobile.equals(user.getString("mobile"))) {
                return user;
            }
        }
        return null;
    }

    private static com.alibaba.fastjson.JSONObject applicationOf(String mobile, long orgId) {
        for (com.alibaba.fastjson.JSONObject apply : server.applications.values()) {
            // userOf runs again for each record; if no user has the mobile it returns null and
            // this line throws.
            if (apply.getLongValue("organization_id") == orgId && apply.getLongValue("user_id") == userOf(mobile).getLongValue("id")) {
                return apply;
            }
        }
        return null;
    }

    /** The row of an expandable list whose name is exactly the text (a member, not a group). */
    private static View named(ExpandableListView list, String name) {
        // Only children currently laid out are searched; rows without a tv_name view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * await reports a failed request as an AssertionError whose cause is the request's error;
     * refusal returns that error's message and fails if the request succeeds.
     */
    private static String refusal(Observable<?> request) throws InterruptedException {
        try {
            await(request);
        } catch (AssertionError e) {
            return ApiException.getErrorMessage(e.getCause());
        }
        throw new AssertionError("not refused");
    }
}
