/*
 * Drives older app screens through Robolectric against a StandInServer, whose maps (users,
 * members, sites, siteLogs, organizations) the tests fill or read directly to set up and then
 * check each case. Most tests first make an administrator account and organisation with adminOf,
 * call refreshUserInfo so the app stores that organisation and the member id, and only then build
 * the screen under test. The helpers site and patrol add records to the server maps, and their ids
 * come from the shared counter ids. Each test waits with waitFor on conditions that depend on
 * asynchronous server replies, and reads results from views, the local DAOs or the server maps.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.UserOrgMember;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;
import com.dalbevik.patrol.ui.org.OrgEditActivity;
import com.dalbevik.patrol.ui.org.OrgSettingActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogShareListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.server.StandInServer;

/** Older screens brought into the build, on the server paths added for them. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    /**
     * Counter behind every id the helpers write; % and * bind left to right, so it starts at
     * 900000 plus (millis % 100000) * 10, e.g. a clock ending in 12345 gives 900000 + 123450 =
     * 1023450. Runs started at different times begin at different values, and each ++ids gives the
     * next one.
     */
    private static long ids = 900000 + System.currentTimeMillis() % 100000 * 10;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The returned server is kept so tests can place records in its maps and then inspect them
        // after the app has acted.
        server = StandIn.connect();
    }

    @Test
    public void aTagOfAnotherOrganisationsSiteListsThatSitesPatrols() throws Exception {
        // This first account and organisation own the site and its patrol, and the member id is
        // read only after refreshUserInfo has stored it.
        long otherOrg = adminOf(newAccount(), "邻楼" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        long otherMember = SharedPrefs.getLong("user_member_id");
        // Names the user behind that member, so the list row can be checked against a known name.
        server.users.get(server.members.get(otherMember).getLongValue("user_id")).put("name", "李工");
        JSONObject site = site(otherOrg, "配电房", "04FF" + ids);
        // The stamp is in seconds, 7200 of them, i.e. two hours before now.
        patrol(site, otherMember, System.currentTimeMillis() / 1000 - 7200);
        // A second account and organisation are set up last, so the tag's site belongs to an
        // organisation other than the newest one.
        adminOf(newAccount(), "本楼" + nextMobile);

        // as NfcPatrolActivity starts it for a tag whose status is 2
        SiteLogShareListActivity list = Robolectric.buildActivity(SiteLogShareListActivity.class,
                new Intent().putExtra("key_nfc", site.getString("label_serial_number"))).setup().get();
        RecyclerView rv = list.findViewById(R.id.rv);
        // Waits for exactly one bound row, because the patrol list arrives from the server after
        // setup returns.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && row(rv, 0) != null);

        assertEquals("配电房", ((TextView) list.findViewById(R.id.tv_top_title)).getText().toString());
        assertEquals("李工", ((TextView) row(rv, 0).findViewById(R.id.tv_member_name)).getText().toString());
    }

    @Test
    public void aTagBoundInMyOrganisationIsFetchedAndKeptForTheScanScreen() throws Exception {
        long orgId = adminOf(newAccount(), "巡查" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        JSONObject site = site(orgId, "水泵间", "04EE" + ids);

        // NfcPatrolActivity's call for a tag whose status is 1; it then reads the site kept locally
        await(PatrolApiClient.getInstance().getSiteByLabel(site.getString("label_serial_number")));

        // The client call stores the fetched site, so looking the label up locally must give the
        // server's site id.
        assertEquals(site.getLongValue("id"), SiteDao.findByLabel(site.getString("label_serial_number")).id);
    }

    @Test
    public void theTypeListOfTheOrganisationEditorComesFromTheServer() throws Exception {
        // myOrganisation has already signed in an administrator and stored the organisation passed
        // to the editor.
        OrgEditActivity edit = Robolectric.buildActivity(OrgEditActivity.class, new Intent().putExtra("info", myOrganisation())).setup().get();

        edit.findViewById(R.id.tv_type).performClick();
        // The dialog shows only once the type list has come back from the server, so the test
        // polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MultiChoiceDialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView types = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Waits until the third row is bound; clicking it must write that row's label into the
        // editor's type field.
        waitFor(() -> row(types, 2) != null);
        row(types, 2).performClick();

        assertEquals("制造", ((TextView) edit.findViewById(R.id.tv_type)).getText().toString());
    }

    @Test
    public void dissolvingMyOnlyOrganisationRemovesItAndLeavesMeWithoutOne() throws Exception {
        UserOrgMember mine = myOrganisation();
        OrgEditActivity edit = Robolectric.buildActivity(OrgEditActivity.class, new Intent().putExtra("info", mine)).setup().get();

        edit.findViewById(R.id.tv_dissolve).performClick();
        // Taps the confirming button of the dissolve dialog; the app must then open the
        // empty-organisation screen and the server must drop the organisation.
        tapRight(ShadowDialog.getLatestDialog());

        assertEquals(OrgEmptyActivity.class.getName(), next(edit).getComponent().getClassName());
        assertFalse(server.organizations.containsKey(mine.organization_id));
    }

    @Test
    public void dissolvingAnotherOrganisationDropsItsCachedMembersAndKeepsTheCurrentOnes() throws Exception {
        String mobile = newAccount();
        long otherOrg = adminOf(mobile, "旧楼" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        // Taken while this account has only the old organisation, so the first stored organisation
        // is the one dissolved later.
        UserOrgMember other = OrganizationDao.getFirst();
        await(PatrolApiClient.getInstance().getDepartmentMembers(otherOrg, ""));
        // Read after fetching the old organisation's members, so this is the member id cached for
        // that organisation.
        long meThere = SharedPrefs.getLong("user_member_id");
        long currentOrg = adminOf(mobile, "新楼" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        // Makes the new organisation current before its members are fetched, so meHere is the
        // member id there.
        PatrolUtils.saveMemberInfo(OrganizationDao.getOrganization(currentOrg));   // switched to, as UserInfoActivity does
        await(PatrolApiClient.getInstance().getDepartmentMembers(currentOrg, ""));
        long meHere = SharedPrefs.getLong("user_member_id");

        OrgEditActivity edit = Robolectric.buildActivity(OrgEditActivity.class, new Intent().putExtra("info", other)).setup().get();
        edit.findViewById(R.id.tv_dissolve).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // The DAO checks only hold once the editor has finished, after the server call and the
        // local cleanup.
        waitFor(edit::isFinishing);

        assertNull(MemberDao.getMemberById(meThere));
        assertNotNull(MemberDao.getMemberById(meHere));
    }

    @Test
    public void theAlbumSwitchIsOnWhenTheOrganisationAllowsChoosingPhotos() throws Exception {
        long orgId = adminOf(newAccount(), "相册" + nextMobile);
        JSONObject choosePhoto = new JSONObject(true);
        choosePhoto.put("key", "patrol_choose_photo");
        choosePhoto.put("value", "1");
        // The setting goes on the server before refreshUserInfo, so the organisation the app
        // stores carries it.
        server.organizations.get(orgId).put("configurations", new JSONArray(List.of(choosePhoto)));
        await(PatrolApiClient.getInstance().refreshUserInfo());

        // The screen finds the organisation by user_org_id, which here is the organisation id.
        OrgSettingActivity setting = Robolectric.buildActivity(OrgSettingActivity.class, new Intent().putExtra("user_org_id", orgId)).setup().get();

        assertTrue(((CheckedTextView) setting.findViewById(R.id.tv_pick_album)).isChecked());
    }

    /** The signed-in administrator's organisation as the app keeps it. */
    private UserOrgMember myOrganisation() throws Exception {
        adminOf(newAccount(), "编辑" + nextMobile);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        return OrganizationDao.getFirst();
    }

    private JSONObject site(long orgId, String name, String label) {
        JSONObject site = new JSONObject(true);
        // Each site and its one inspection take consecutive ids from the counter, and the site is
        // added to the server keyed by its id.
        site.put("id", ++ids);
        site.put("organization_id", orgId);
        site.put("name", name);
        site.put("label_serial_number", label);
        site.put("qrcode_serial_number", "");
        JSONObject inspection = new JSONObject(true);
        inspection.put("id", ++ids);
        inspection.put("name", "设备运行正常");
        inspection.put("type", 1);
        site.put("inspections", new JSONArray(List.of(inspection)));
        server.sites.put(site.getLong("id"), site);
        return site;
    }

    /**
     * Records one patrol on the server, copying the site's id, name and organisation, so a list
     * for that site finds it.
     */
    private void patrol(JSONObject site, long member, long stamp) {
        JSONObject log = new JSONObject(true);
        log.put("id", ++ids);
        log.put("site_id", site.getLongValue("id"));
        log.put("site_name", site.getString("name"));
        log.put("patrol_org_id", site.getLongValue("organization_id"));
        log.put("patrol_member_id", member);
        log.put("patrol_stamp", stamp);
        log.put("way", 1);
        server.siteLogs.put(log.getLong("id"), log);
    }
}
