/*
 * Robolectric tests that drive the site, path, group, inspection-item and picker screens one by
 * one against the server object that StandIn.connect returns. Each test starts the screen with a
 * built Intent and simulates taps, typed text, NFC tags, scan results, LE advertisements and
 * location updates. It hands activity results between screens by hand, then checks either the
 * server's stored JSON maps or the result the screen returns. The setUp method gives each test a
 * fresh account that administers a new organization, and records that organization's department so
 * items and members can be bound to it.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.ui.site.inspection.CategoryPickActivity;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.DayLogInfo;
import com.dalbevik.patrol.ui.patrol.IssueAddActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionType;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.ui.site.SiteGroupListActivity;
import com.dalbevik.patrol.ui.site.SiteGroupPickActivity;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.dalbevik.patrol.ui.site.SiteSortActivity;
import com.dalbevik.patrol.ui.site.TutorialDetailActivity;
import com.dalbevik.patrol.ui.site.InspectionPickActivity;
import com.dalbevik.patrol.ui.site.PatrolLocationActivity;
import com.dalbevik.patrol.ui.site.TipsShowActivity;
import com.dalbevik.patrol.ui.task.TaskMemberActivity;
import com.dalbevik.patrol.ui.user.MemberPickActivity;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.libs.utils.SharedPrefs;
import com.amap.api.maps.model.LatLng;
import org.robolectric.shadows.ShadowToast;
import android.support.v7.widget.RecyclerView;
import com.dalbevik.patrol.ui.path.PathEditActivity;
import com.dalbevik.patrol.ui.path.PathSitePickActivity;
import com.dalbevik.patrol.ui.path.PathSiteMgrActivity;
import com.dalbevik.patrol.ui.site.InspectionDetailActivity;
import com.dalbevik.patrol.ui.site.InspectionEditMarkdownActivity;
import com.dalbevik.patrol.ui.site.InspectionMgrActivity;
import com.dalbevik.patrol.ui.site.SiteAddActivity;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.site.SiteEditActivity;
import com.dalbevik.patrol.ui.site.SiteInspectionAddActivity;
import com.dalbevik.patrol.ui.site.SiteLocationActivity;
import com.dalbevik.patrol.ui.site.SitePickActivity;
import com.amap.api.location.AMapLocation;

import org.htmlunit.WebClient;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import standin.server.StandInServer;

/** Sites, paths and inspection items through their own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SiteJobsTest {
    /**
     * The server's maps (sites, paths, siteGroups, inspections, departments, users, members,
     * siteLogs) are read directly by the assertions and, in one test, written to directly to add a
     * member.
     */
    private StandInServer server;
    /**
     * The shared client singleton; each test reaches the server through it with the session that
     * setUp or signIn leaves behind.
     */
    private PatrolApiClient api;
    /**
     * The organization created in setUp; the server maps hold rows of other organizations too, so
     * lookups filter on it.
     */
    private long orgId;
    /**
     * Stays 0 if no department of orgId is found in setUp.
     */
    private long departmentId;

    /**
     * Creates an account, makes it administrator of a new organization whose name ends in
     * nextMobile so runs do not collide, then refreshes the client's user info so screens see that
     * organization. The department loop keeps the current value on a mismatch, so the last
     * department whose organization_id equals orgId wins.
     */
    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
        api = PatrolApiClient.getInstance();
        orgId = adminOf(newAccount(), "点位" + nextMobile);
        await(api.refreshUserInfo());
        for (com.alibaba.fastjson.JSONObject department : server.departments.values()) {
            departmentId = department.getLongValue("organization_id") == orgId ? department.getLongValue("id") : departmentId;
        }
    }

    /**
     * The picker first lists the one existing category; the name is typed with spaces around it
     * and must come back trimmed in the result Intent's "info" extra and belong to orgId.
     * Afterwards the server holds two groups.
     */
    @Test
    public void pickAnInspectionCategoryOrAddOne() throws Exception {
        Activity pick = Robolectric.buildActivity(CategoryPickActivity.class, new Intent()).setup().get();
        RecyclerView rows = pick.findViewById(R.id.rv);
        StandIn.waitFor(() -> row(rows, 0) != null);
        assertEquals("通用", find(row(rows, 0), TextView.class).getText().toString());
        pick.findViewById(R.id.tv_add).performClick();
        ((EditText) pick.findViewById(R.id.et_name)).setText(" 消防 ");
        pick.findViewById(R.id.tv_commit).performClick();
        StandIn.waitFor(pick::isFinishing);
        InspectionGroup added = (InspectionGroup) shadowOf(pick).getResultIntent().getSerializableExtra("info");
        assertEquals("消防", added.name);
        assertEquals(orgId, added.organization_id);
        assertEquals(2, await(api.getInspectionGroups(true)).data.size());   // 通用 and the new one
    }

    /**
     * Records a free patrol of a new site through the issue screen, then checks that the site's
     * detail list files the log under the group for its day and that the calendar's stamp query
     * returns one day.
     */
    @Test
    public void aSitesPatrolCalendarAndLogsShowItsPatrols() throws Exception {
        long id = addSite("仓库前门", "04BB0002");
        // convertLog turns the site detail into a log object that IssueAddActivity accepts as its
        // "info" extra; way is set to 1 before the screen opens.
        SiteLogInfo patrol = await(api.getSiteDetail(id)).data.convertLog();      // a free patrol of the site
        patrol.way = 1;
        Activity issue = Robolectric.buildActivity(IssueAddActivity.class, new Intent().putExtra("info", patrol)).setup().get();
        StandIn.waitFor(() -> issue.findViewById(R.id.rb_1) != null);
        issue.findViewById(R.id.rb_1).performClick();
        issue.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(issue::isFinishing);
        // patrol_stamp is in seconds, which is why it is multiplied by 1000 for the Calendar and
        // the day start is divided back by 1000 below.
        long now = server.siteLogs.values().stream().filter(l -> l.getLongValue("site_id") == id).findFirst().get().getLongValue("patrol_stamp");
        // Truncates the patrol time to local midnight of its day in the default time zone: a stamp
        // at 14:30 on some day becomes 00:00:00.000 of that day, and that value in seconds must
        // equal the group's daySecond.
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.setTimeInMillis(now * 1000);
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);

        Activity detail = Robolectric.buildActivity(SiteDetailActivity.class,
                new Intent().putExtra("info", await(api.getSiteDetail(id)).data)).setup().get();
        android.widget.ExpandableListAdapter groups = ((ExpandableListView) detail.findViewById(R.id.elv)).getExpandableListAdapter();
        // Each pass advances the main looper first so loaded data reaches the adapter; a group
        // matches only if its first child is this patrol's log and the group is that patrol's day.
        StandIn.waitFor(() -> {
            frame();
            for (int g = 0; g < groups.getGroupCount(); g++) {
                if (groups.getChildrenCount(g) > 0 && groups.getChild(g, 0) instanceof SiteLogInfo
                        && ((SiteLogInfo) groups.getChild(g, 0)).patrol_stamp == now
                        && ((DayLogInfo<?>) groups.getGroup(g)).daySecond == today.getTimeInMillis() / 1000) {   // under its day
                    return true;
                }
            }
            return false;
        });
        assertEquals(1, await(api.getSiteLogStamps(id, now)).data.size());   // the day the calendar marks
    }

    /** A site bound to an NFC tag with the basic item, added as the add screen sends it. */
    private long addSite(String name, String tag) throws Exception {
        // Item id 1 is the basic item shown later as 现场状况是否正常; its id and the department id go as
        // strings, and group_id 0 is the default group the hub lists. The returned id is the
        // server's new site id.
        SafeJsonObject json = SafeJsonObject.create();
        json.put("name", name);
        json.put("label_serial_number", tag);
        json.put("group_id", 0);
        json.put("inspections", new JSONArray().put(new org.json.JSONObject()
                .put("inspection_id", "1").put("department_id", "" + departmentId)));
        return await(api.addSite(json)).data.id;
    }

    /**
     * Two sites in the default group must show as a site count of 2, a path count of 0, and one
     * group with two children.
     */
    @Test
    public void hubListsTheSitesByGroupAndCountsSitesAndPaths() throws Exception {
        addSite("东门", "04A1B2C3");
        addSite("西门", "04A1B2C4");
        Activity hub = Robolectric.buildActivity(PathSiteMgrActivity.class, new Intent()).setup().get();
        TextView siteCount = hub.findViewById(R.id.tv_site_count);
        StandIn.waitFor(() -> siteCount.getText().toString().equals(hub.getString(R.string.site) + "(2)"));
        assertEquals(hub.getString(R.string.path) + "(0)", ((TextView) hub.findViewById(R.id.tv_path_count)).getText().toString());

        ExpandableListView groups = hub.findViewById(R.id.elv);
        StandIn.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 1
                && groups.getExpandableListAdapter().getChildrenCount(0) == 2);
        groups.expandGroup(0);
        frame();
        // The group header renders its name, two spaces, then the child count in parentheses;
        // frame() is needed after expandGroup so the child rows exist as views before their text
        // is read.
        assertTrue(text(groups).contains("默认分组  (2)"));
        assertTrue(text(groups).contains("西门"));
    }

    /**
     * Walks the add screen as a device user would: an NFC tag fills the tag field, a QR scan
     * result fills the label, an LE advertisement fills the beacon serial. Then the item step
     * commits and the server row is checked for all three bindings and one item.
     */
    @Test
    public void addASiteBindingTheTagLabelAndBeaconTheDevicesRead() throws Exception {
        await(api.searchInspectionTypes(""));            // the item catalogue, as the app keeps it
        ActivityController<SiteAddActivity> controller = Robolectric.buildActivity(SiteAddActivity.class, new Intent()).setup();
        SiteAddActivity add = controller.get();
        // newIntent delivers the tag to the already running screen, as an NFC dispatch to the
        // foreground activity does. The check is case-insensitive and only on the last three id
        // bytes, so it holds whatever separators or case the field uses.
        controller.newIntent(tagIntent(new byte[]{4, 0x5A, 0x6B, 0x7C}));   // the phone reads the tag
        String tag = ((EditText) add.findViewById(R.id.et_tag_serial)).getText().toString();
        assertTrue(tag.toUpperCase().contains("5A6B7C"));
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add.findViewById(R.id.iv_qrcode_serial_scan).performClick();
        Intent scan = next(add);
        String label = "QR" + nextMobile;
        // The scanner's reply is a full URL under the server's domain; the screen must keep only
        // the trailing label segment, which the next assertion checks.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", server.domain() + "data_version/1/qrcode/" + label));
        assertEquals(label, ((TextView) add.findViewById(R.id.tv_qrcode_serial)).getText().toString());
        // the beacon held to the phone, as the LE scan reports it
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // The reset tap starts an LE scan, so the wait blocks until a callback is registered
        // before any advertisement is delivered.
        add.findViewById(R.id.tv_bluetooth_serial_reset).performClick();
        StandIn.waitFor(() -> !shadowOf(bluetooth).getLeScanCallbacks().isEmpty());
        byte[] record = hex("0201060BFFFFFF07" + "C0FFEE123456" + "64" + "0A094A5A5F424541434F4E" + "0000");
        // Iterating a copy keeps the loop valid even if a callback unregisters itself while
        // handling the record. Each callback gets a null device and RSSI -30; only the six serial
        // bytes are asserted on the screen.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(bluetooth).getLeScanCallbacks())) {
            callback.onLeScan(null, -30, record);
        }
        assertEquals("C0FFEE123456", ((TextView) add.findViewById(R.id.tv_bluetooth_serial)).getText().toString());
        ((EditText) add.findViewById(R.id.et_name)).setText("北门岗亭");
        add.findViewById(R.id.tv_top_commit).performClick();

        // Committing the add screen does not save; it opens the item step with the entered data,
        // and the site reaches the server only when that step commits.
        Intent step = next(add);
        Activity items = Robolectric.buildActivity(SiteInspectionAddActivity.class, step).setup().get();
        View commit = items.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        // The item step shows a guide dialog first, which must be closed before the commit tap. A
        // second dialog with a share icon confirms the save, and closing it finishes the step.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();   // the one-time guide
        commit.performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_share) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        assertTrue(items.isFinishing());

        com.alibaba.fastjson.JSONObject site = siteNamed("北门岗亭");
        assertEquals(tag, site.getString("label_serial_number"));
        assertEquals(label, site.getString("qrcode_serial_number"));
        assertEquals("C0FFEE123456", site.getString("bluetooth_serial_number"));
        assertEquals(1, site.getJSONArray("inspections").size());
        // Passing the step's result back to the add screen is what makes it finish too.
        shadowOf(add).receiveResult(step, shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
        assertTrue(add.isFinishing());
    }

    @Test
    public void viewASiteWithItsItemsThenDeleteIt() throws Exception {
        long id = addSite("仓库后门", "04BB0001");
        Activity detail = Robolectric.buildActivity(SiteDetailActivity.class,
                new Intent().putExtra("info", await(api.getSiteDetail(id)).data)).setup().get();
        ExpandableListView list = detail.findViewById(R.id.elv);
        StandIn.waitFor(() -> {
            frame();
            return text(list).contains(detail.getString(R.string.inspection_project));
        });
        // Matching rows by the start of their concatenated text finds the section header among the
        // list's visible child views.
        for (int i = 0; i < list.getChildCount(); i++) {          // open the items section
            if (text(list.getChildAt(i)).startsWith(detail.getString(R.string.inspection_project))) {
                list.getChildAt(i).performClick();
            }
        }
        StandIn.waitFor(() -> {
            frame();
            return list.findViewById(R.id.layout_section) != null;
        });
        list.findViewById(R.id.layout_section).performClick();   // the department's items
        StandIn.waitFor(() -> {
            frame();
            return text(list).contains("现场状况是否正常");
        });
        list.findViewById(R.id.tv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> server.sites.get(id).getLongValue("delete_time") > 0);
        StandIn.waitFor(() -> text(list).contains(detail.getString(R.string.point_had_deleted)));
    }

    @Test
    public void editASiteRenamingItWithTheLocationPicked() throws Exception {
        long id = addSite("旧名字", "04CC0001");
        Activity edit = Robolectric.buildActivity(SiteEditActivity.class,
                new Intent().putExtra("info", await(api.getSiteDetail(id)).data)).setup().get();
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        edit.findViewById(R.id.layout_address).performClick();
        Intent pick = next(edit);
        SiteLocationActivity location = Robolectric.buildActivity(SiteLocationActivity.class, pick).setup().get();
        AMapLocation fix = new AMapLocation("gps");                  // the location the phone finds
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setProvince("上海市");
        fix.setCity("上海市");
        fix.setDistrict("黄浦区");
        fix.setAddress("上海市黄浦区人民大道200号");
        location.onLocationChanged(fix);
        location.findViewById(R.id.tv_top_commit).performClick();
        // The picker's result Intent is delivered to the edit screen by hand, since Robolectric
        // does not return results between separately built activities.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(location).getResultIntent());

        ((EditText) edit.findViewById(R.id.et_name)).setText("新名字");
        StandIn.waitFor(() -> true);
        edit.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(() -> edit.isFinishing());
        com.alibaba.fastjson.JSONObject site = server.sites.get(id);
        assertEquals("新名字", site.getString("name"));
        assertEquals(31.2304, site.getDoubleValue("latitude"), 1e-6);
        assertEquals(121.4737, site.getDoubleValue("longitude"), 1e-6);
    }

    @Test
    public void addAnInspectionItemWithItsTutorialThenDeleteIt() throws Exception {
        Activity mgr = Robolectric.buildActivity(InspectionMgrActivity.class, new Intent()).setup().get();
        mgr.findViewById(R.id.tv_add).performClick();
        Intent add = next(mgr);
        Activity editor = Robolectric.buildActivity(InspectionEditMarkdownActivity.class, add).setup().get();
        for (int control : new int[]{R.id.tv_top_commit, R.id.rb_1, R.id.rb_2, R.id.rb_3}) {
            reachable(editor.findViewById(control));
        }
        ((EditText) editor.findViewById(R.id.et_name)).setText("灭火器压力正常");
        ((RadioButton) editor.findViewById(R.id.rb_1)).setChecked(true);
        WebView web = editor.findViewById(R.id.webView);
        try (WebClient browser = new WebClient()) {
            // openPage loads the editor's asset page into HtmlUnit with the screen's "mdeditor"
            // bridge installed. After the commit tap the screen has loaded a javascript: URL, and
            // running it in the page is what lets the editor finish, which the wait then checks.
            HtmlPage page = openPage(browser, web, "mdeditor");
            ((HtmlTextArea) page.getElementById("editor")).type("指针在绿区");
            editor.findViewById(R.id.tv_top_commit).performClick();
            runScript(page, web);
            StandIn.waitFor(editor::isFinishing);
        }
        shadowOf(mgr).receiveResult(add, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ExpandableListView list = mgr.findViewById(R.id.elv);
        StandIn.waitFor(() -> {
            frame();
            return text(list).contains("自定义  (1)");
        });

        // The loop leaves item set to the first item of the last type the search returns.
        InspectionInfo item = null;
        for (InspectionType type : await(api.searchInspectionTypes("灭火器")).data) {
            item = type.inspections.get(0);
        }
        Activity detail = Robolectric.buildActivity(InspectionDetailActivity.class, new Intent().putExtra("info", item)).setup().get();
        StandIn.waitFor(() -> ((TextView) detail.findViewById(R.id.tv_tutorial)).getText().toString().contains("指针在绿区"));
        detail.findViewById(R.id.tv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // Copied into a local because item is reassigned above and so cannot be captured by the
        // lambda.
        long itemId = item.id;
        StandIn.waitFor(() -> !server.inspections.containsKey(itemId));
        StandIn.waitFor(detail::isFinishing);
    }

    @Test
    public void createAPathFromPickedSitesInOrderThenDeleteIt() throws Exception {
        long first = addSite("一号岗", "04DD0001");
        long second = addSite("二号岗", "04DD0002");
        Activity edit = Robolectric.buildActivity(PathEditActivity.class, new Intent()).setup().get();
        edit.findViewById(R.id.tv_site_add).performClick();
        Intent pick = next(edit);
        assertEquals(SitePickActivity.class.getName(), pick.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(SitePickActivity.class, pick).setup().get();
        ExpandableListView sites = picker.findViewById(R.id.elv);
        StandIn.waitFor(() -> sites.getExpandableListAdapter() != null && sites.getExpandableListAdapter().getGroupCount() == 1);
        sites.expandGroup(0);
        // The enhanced-for variable is effectively final, so each lambda captures the current
        // name. Each pass waits until that row is drawn before clicking it.
        for (String name : new String[]{"二号岗", "一号岗"}) {     // ticked in the order the path walks
            StandIn.waitFor(() -> {
                frame();
                return text(sites).contains(name);
            });
            for (int i = 0; i < sites.getChildCount(); i++) {
                if (text(sites.getChildAt(i)).startsWith(name)) {
                    sites.getChildAt(i).performClick();
                }
            }
        }
        picker.findViewById(R.id.tv_top_commit).performClick();
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) edit.findViewById(R.id.et_name)).setText("夜间线路");
        edit.findViewById(R.id.tv_top_commit).performClick();
        StandIn.waitFor(edit::isFinishing);
        PathInfo path = (PathInfo) shadowOf(edit).getResultIntent().getSerializableExtra("info");
        assertEquals("[" + second + "," + first + "]", server.paths.get(path.id).getJSONArray("site_ids").toJSONString());

        // a task picks its target on PathSitePickActivity: the path, on the first page
        Activity target = Robolectric.buildActivity(PathSitePickActivity.class,
                new Intent().putExtra("infos", new ArrayList<SiteInfo>())).setup().get();
        ExpandableListView paths = target.findViewById(R.id.elv);
        StandIn.waitFor(() -> {
            frame();
            return text(paths).contains("夜间线路");
        });
        paths.getChildAt(0).findViewById(R.id.tv_name).performClick();
        target.findViewById(R.id.tv_top_commit).performClick();
        assertEquals(path.id, ((PathInfo) shadowOf(target).getResultIntent().getSerializableExtra("info")).id);

        // Opening the editor with the saved path loads its sites; the count text being set marks
        // that load as done, before row 1 is checked and the path deleted.
        Activity open = Robolectric.buildActivity(PathEditActivity.class, new Intent().putExtra("info", path)).setup().get();
        StandIn.waitFor(() -> ((TextView) open.findViewById(R.id.tv_count)).getText().length() > 0);
        reachable(row(open.findViewById(R.id.rv), 1));
        open.findViewById(R.id.tv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> !server.paths.containsKey(path.id));
    }

    @Test
    public void groupsAddOneMoveASiteIntoItAndDeleteIt() throws Exception {
        long id = addSite("配电房", "04EE0001");
        Activity groups = Robolectric.buildActivity(SiteGroupListActivity.class, new Intent()).setup().get();
        ExpandableListView list = groups.findViewById(R.id.elv);
        StandIn.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        groups.findViewById(R.id.tv_add).performClick();
        android.app.Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dialog_content)).setText("设备间");
        tapRight(add);
        StandIn.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        // The new group is expected at index 0, ahead of the default group, which is why index 1
        // is expanded to find the site and row 0 of the move dialog is the new group.
        long groupId = ((SiteGroupInfo) list.getExpandableListAdapter().getGroup(0)).id;
        assertEquals("设备间", server.siteGroups.get(groupId).getString("name"));

        list.expandGroup(1);
        StandIn.waitFor(() -> {
            frame();
            return text(list).contains("配电房");
        });
        for (int i = 0; i < list.getChildCount(); i++) {          // tick the site
            if (text(list.getChildAt(i)).startsWith("配电房")) {
                list.getChildAt(i).performClick();
            }
        }
        groups.findViewById(R.id.tv_top_commit).performClick();
        // Committing with a ticked site opens a dialog listing target groups in a RecyclerView;
        // tapping a row sends the move, seen as the site's group_id on the server.
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> {
            frame();
            return row(choices, 0) != null;
        });
        row(choices, 0).performClick();
        StandIn.waitFor(() -> server.sites.get(id).getLongValue("group_id") == groupId);

        // the group picker the site screens open, with the site's group passed in
        Activity pick = Robolectric.buildActivity(SiteGroupPickActivity.class,
                new Intent().putExtra("info", new SiteGroupInfo())).setup().get();
        RecyclerView offered = find(pick.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> {
            frame();
            return row(offered, 1) != null;
        });
        for (int i = 0; row(offered, i) != null; i++) {
            if (text(row(offered, i)).startsWith("设备间")) {
                row(offered, i).performClick();
            }
        }
        assertEquals(groupId, ((SiteGroupInfo) shadowOf(pick).getResultIntent().getSerializableExtra("info")).id);

        frame();
        // After frame(), child 0 of the list is the header of the new group at index 0, whose
        // delete icon is tapped.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        StandIn.waitFor(() -> !server.siteGroups.containsKey(groupId));
        assertEquals(0, server.sites.get(id).getLongValue("group_id"));
    }

    @Test
    public void aSiteNeedsANameAndHardwareNoOtherSiteHas() throws Exception {
        addSite("东门", "04FF0001");
        await(api.searchInspectionTypes(""));
        Activity add = Robolectric.buildActivity(SiteAddActivity.class, new Intent().putExtra("tagSerial", "04FF0001")).setup().get();
        add.findViewById(R.id.tv_top_commit).performClick();
        // text() appends a newline after every TextView, so a toast whose view holds only the hint
        // reads as the hint plus one newline.
        assertEquals(add.getString(R.string.hint_input_name) + "\n", text(ShadowToast.getLatestToast().getView()));
        // Drains every started Intent; only ones without a component, meaning no explicit screen,
        // may appear.
        for (Intent started; (started = shadowOf(add).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null);      // the next step did not open
        }

        ((EditText) add.findViewById(R.id.et_name)).setText("东门二号");
        Thread.sleep(1100);                                     // a moment later, past the double-tap filter
        add.findViewById(R.id.tv_top_commit).performClick();
        Activity items = Robolectric.buildActivity(SiteInspectionAddActivity.class, next(add)).setup().get();
        View commit = items.findViewById(R.id.tv_top_commit);
        StandIn.waitFor(() -> commit.getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        commit.performClick();
        StandIn.waitFor(() -> text(ShadowToast.getLatestToast().getView()).contains("该硬件已绑定其它点位"));
        // A search for 东门 would also match 东门二号, so finding exactly one site shows the second was
        // not stored.
        assertEquals(1, await(api.searchSiteGroups("东门", 0)).data.get(0).sites.size());
    }

    @Test
    public void anOrdinaryMemberSeesTheSitesButMayNotAddOne() throws Exception {
        addSite("东门", "04FF0101");
        String mobile = newAccount();
        com.alibaba.fastjson.JSONObject member = new com.alibaba.fastjson.JSONObject();
        // Finds the new account's user id by its mobile; the conditional keeps the previous value
        // on a mismatch, so it stays null if no user matches.
        for (com.alibaba.fastjson.JSONObject user : server.users.values()) {
            member.put("user_id", mobile.equals(user.getString("mobile")) ? user.getLong("id") : member.get("user_id"));
        }
        member.put("id", 900000L + nextMobile);       // joined as an ordinary member (role 7)
        member.put("organization_id", orgId);
        member.put("department_id", departmentId);
        member.put("role_id", 7L);
        server.members.put(member.getLong("id"), member);
        signIn(mobile);
        await(api.refreshUserInfo());

        Activity hub = Robolectric.buildActivity(PathSiteMgrActivity.class, new Intent()).setup().get();
        ExpandableListView groups = hub.findViewById(R.id.elv);
        StandIn.waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals(0, groups.getHeaderViewsCount());          // no add / groups / items entries
        SafeJsonObject json = SafeJsonObject.create();
        json.put("name", "西门");
        json.put("label_serial_number", "04FF0102");
        // The test expects await to surface the refusal as an AssertionError whose cause carries
        // the server's message. If the add succeeds, the IllegalStateException is not caught and
        // fails the test.
        try {
            await(api.addSite(json));
            throw new IllegalStateException("a member added a site");
        } catch (AssertionError refused) {
            assertTrue(refused.getCause().getMessage().contains("没有权限"));
        }
    }

    @Test
    public void helperScreensShowWhatTheyAreGiven() throws Exception {
        SafeJsonObject item = SafeJsonObject.create();
        item.put("name", "消防通道畅通");
        item.put("type", "1");
        item.put("tutorial", "通道宽度不小于1.4米");
        // The tutorial is created with the item, so the item found by search carries a tutorial_id
        // that the tutorial screen loads by itself.
        await(api.addInspection(item));
        InspectionInfo info = await(api.searchInspectionTypes("消防通道")).data.get(0).inspections.get(0);
        Activity tutorial = Robolectric.buildActivity(TutorialDetailActivity.class,
                new Intent().putExtra("tutorial_id", info.tutorial_id)).setup().get();
        StandIn.waitFor(() -> text(tutorial.getWindow().getDecorView()).contains("1.4米"));

        Activity shown = Robolectric.buildActivity(LocationShowActivity.class, new Intent()
                .putExtra("location", new LatLng(31.2304, 121.4737)).putExtra("address", "人民大道200号")).setup().get();
        assertTrue(text(shown.getWindow().getDecorView()).contains("人民大道200号"));

        ArrayList<SiteInfo> sites = new ArrayList<>();
        sites.add(await(api.getSiteDetail(addSite("甲岗", "04AB0001"))).data);
        sites.add(await(api.getSiteDetail(addSite("乙岗", "04AB0002"))).data);
        Activity sort = Robolectric.buildActivity(SiteSortActivity.class, new Intent().putExtra("infos", sites)).setup().get();
        RecyclerView rows = find(sort.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> {
            frame();
            return text(rows).contains("甲岗") && text(rows).contains("乙岗");
        });
    }

    @Test
    public void pickersHandBackWhatIsPicked() throws Exception {
        await(api.searchInspectionTypes(""));
        Activity items = Robolectric.buildActivity(InspectionPickActivity.class,
                new Intent().putExtra("infos", new ArrayList<InspectionInfo>())).setup().get();
        ExpandableListView list = items.findViewById(R.id.elv);
        StandIn.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        // This picker's guide dialog is dismissed with its next-step icon rather than a close
        // icon.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_next_step).performClick();   // one-time guide
        list.expandGroup(0);
        StandIn.waitFor(() -> {
            frame();
            return text(list).contains("现场状况是否正常");
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).startsWith("现场状况是否正常")) {
                // A tap on the row's status icon, not the row itself, marks the item; the result
                // must hold only item 1.
                list.getChildAt(i).findViewById(R.id.iv_status).performClick();
            }
        }
        items.findViewById(R.id.tv_top_commit).performClick();
        ArrayList<?> picked = (ArrayList<?>) shadowOf(items).getResultIntent().getSerializableExtra("infos");
        assertEquals(1L, ((InspectionInfo) picked.get(0)).id);

        Activity members = Robolectric.buildActivity(MemberPickActivity.class, new Intent()
                .putExtra("infos", new ArrayList<MemberInfo>()).putExtra("isSingle", true)).setup().get();
        ExpandableListView people = members.findViewById(R.id.elv);
        StandIn.waitFor(() -> people.getExpandableListAdapter().getGroupCount() == 1);
        people.expandGroup(0);
        frame();
        // getChildAt indexes only views on screen, so the flat position of child (0, 0) is offset
        // by the first visible position. With the group header at flat 0 and nothing scrolled, the
        // child is view 1.
        int flat = people.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        people.getChildAt(flat - people.getFirstVisiblePosition()).performClick();
        members.findViewById(R.id.tv_top_commit).performClick();
        ArrayList<?> chosen = (ArrayList<?>) shadowOf(members).getResultIntent().getSerializableExtra("infos");
        assertEquals(5, ((MemberInfo) chosen.get(0)).role_id);          // the administrator, the only member
        Activity shown = Robolectric.buildActivity(TaskMemberActivity.class, new Intent().putExtra("infos", chosen)).setup().get();
        RecyclerView rows = find(shown.getWindow().getDecorView(), RecyclerView.class);
        StandIn.waitFor(() -> {
            frame();
            return row(rows, 0) != null;
        });

        PatrolLocationActivity location = Robolectric.buildActivity(PatrolLocationActivity.class, new Intent()).setup().get();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(30.5728);
        fix.setLongitude(104.0668);
        location.onLocationChanged(fix);
        // Leaving with back is what returns the last reported position as "latLng".
        location.onBackPressed();
        LatLng at = shadowOf(location).getResultIntent().getParcelableExtra("latLng");
        assertEquals(30.5728, at.latitude, 1e-6);

        Activity tips = Robolectric.buildActivity(TipsShowActivity.class,
                new Intent().putExtra("layoutId", R.layout.activity_tips_site_sort)).setup().get();
        // Confirming the tips screen both finishes it and sets the tips_site_sort flag in
        // SharedPrefs.
        tips.findViewById(R.id.tv_commit).performClick();
        assertTrue(tips.isFinishing() && SharedPrefs.getBoolean("tips_site_sort"));
    }

    /**
     * Returns the first server site in orgId with exactly this name, or fails the test if there is
     * none.
     */
    private com.alibaba.fastjson.JSONObject siteNamed(String name) {
        for (com.alibaba.fastjson.JSONObject site : server.sites.values()) {
            if (site.getLongValue("organization_id") == orgId && name.equals(site.getString("name"))) {
                return site;
            }
        }
        throw new AssertionError("no site " + name);
    }

    /**
     * Reads two hex digits per byte: "0A1F" gives {0x0A, 0x1F}, and "FF" parses to 255, which the
     * cast stores as -1. An odd trailing digit is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** An NFC tag as the system hands it to the foreground activity. */
    private static Intent tagIntent(byte[] id) throws Exception {
        // Tag has no public constructor, so its createMockTag factory is found by name. If several
        // match, the last one wins; it must exist, or create stays null and the call fails.
        java.lang.reflect.Method create = null;
        for (java.lang.reflect.Method m : Tag.class.getMethods()) {
            create = m.getName().equals("createMockTag") ? m : create;
        }
        // The factory has either three parameters or four with a trailing long; both get the id
        // with no technologies and no extras.
        Object[] args = create.getParameterCount() == 3 ? new Object[]{id, new int[0], new Bundle[0]}
                : new Object[]{id, new int[0], new Bundle[0], 0L};
        Tag tag = (Tag) create.invoke(null, args);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Plays the WebView's part: the page the screen loads comes from the app's assets into HtmlUnit,
     * the JavaScript interface the screen registered under that name is reachable from its scripts,
     * and the screen hears that the page has finished loading.
     */
    private static HtmlPage openPage(WebClient browser, WebView web, String bridgeName) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        java.io.File copy = java.io.File.createTempFile("page", ".html");
        try (java.io.InputStream in = web.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
            java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        HtmlPage page = browser.getPage(copy.toURI().toURL());
        ScriptableObject window = page.getEnclosingWindow().getScriptableObject();
        // Only methods annotated @JavascriptInterface are exposed, as on a device; each becomes a
        // script function that calls it with every argument converted to a string, so the Java
        // methods must take String parameters.
        Object bridge = shadowOf(web).getJavascriptInterface(bridgeName);
        ScriptableObject object = new NativeObject();
        for (java.lang.reflect.Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                method.setAccessible(true);
                object.put(method.getName(), object, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                        try {
                            return method.invoke(bridge, java.util.Arrays.stream(args).map(Context::toString).toArray());
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
        // The bridge goes on the window under the screen's own name. onPageFinished then makes the
        // screen react as it would to a real load, and the javascript: URL it loads in reply is
        // run at once.
        window.put(bridgeName, window, object);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        runScript(page, web);
        return page;
    }

    /** Runs in the page the javascript: url the screen loaded last. */
    private static void runScript(HtmlPage page, WebView web) {
        // Fails unless the screen's last load was a javascript: URL; the prefix is removed and the
        // rest runs in the page, so any bridge calls it makes reach the screen.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:"));
        page.executeJavaScript(url.substring("javascript:".length()));
    }

    /** Lets the main looper's clock run on, so pending layout passes draw the rows that came back. */
    private static void frame() {
        // 100 ms of looper time is enough for posted work to run before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Depth-first concatenation of every TextView's text, including EditText and buttons, each
     * followed by a newline; a row holding 东门 and (2) gives "东门\n(2)\n". Views that are neither
     * add nothing, and an empty group gives "".
     */
    private static String text(android.view.View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
