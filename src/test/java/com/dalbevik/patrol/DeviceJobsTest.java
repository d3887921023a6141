/*
 * Drives the device screens under Robolectric against the StandInServer from StandIn.connect,
 * checking both what the screens show and what the server stores. Each test sets up its
 * organisation by writing into the server's maps and then calls refreshUserInfo so the app sees
 * the change. It then builds each screen with Robolectric and clicks it. The intents a screen
 * starts are passed to the next screen by hand, and returnResult hands finished results back. The
 * three tests cover the service and module gates with the add form; closing an alarm, its log,
 * edit and delete; and what a role-7 member may do.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.device.DeviceAddActivity;
import com.dalbevik.patrol.ui.device.DeviceDetailActivity;
import com.dalbevik.patrol.ui.device.DeviceEditActivity;
import com.dalbevik.patrol.ui.device.DeviceListActivity;
import com.dalbevik.patrol.ui.site.SiteLocationActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/** Devices and their alarms through the app's own screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Set afresh in setUp before each test. The tests read and write its organizations, devices,
     * users, departments and members maps directly.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = connect();
    }

    /** An administrator of an organisation whose service is bought, as the device entrance requires. */
    private long serviceOrg() throws Exception {
        long orgId = adminOf(newAccount(), "设备单位");
        // service_expire is in seconds: the current time in seconds plus 86400 × 30 = 2,592,000 s,
        // which is thirty days ahead. Editing the map alone changes nothing in the app until the
        // refresh on the next line loads it.
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 86400 * 30);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        return orgId;
    }

    /** The device module bought for the organisation: the server's record lists its function. */
    private void buyDeviceModule(long orgId) throws Exception {
        // A single function record with module_id 5 becomes the organisation's functions list. The
        // list screen's module gate is checked only after the refresh below has loaded it.
        JSONObject function = new JSONObject();
        function.put("id", 501);
        function.put("name", "设备报警");
        function.put("module_id", 5);
        JSONArray functions = new JSONArray();
        functions.add(function);
        server.organizations.get(orgId).put("functions", functions);
        // Without this refresh the app keeps its earlier user info, and the list screen still
        // shows the buy panel.
        await(PatrolApiClient.getInstance().refreshUserInfo());
    }

    /**
     * Takes the first RecyclerView under root, then measures and lays it out in a 1000 × 2000 box
     * so that its rows exist as child views before row(...) reads them. Callers repeat this after
     * each data change whose rows they read.
     */
    private static RecyclerView laidOut(View root) {
        RecyclerView list = find(root, RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Plays back what the system does when callee finishes. The assertion requires callee to have
     * finished already. The result code and intent it set then reach caller as the result for the
     * started intent.
     */
    private static void returnResult(Activity caller, Intent started, Activity callee) {
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The Mine tab of the main screen, where the device entrance is. */
    private static View mineTab(android.support.v4.app.FragmentActivity main) throws InterruptedException {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Called between the page switch to index 2 and the fragment search, so the switch has
        // taken effect before the fragments are read.
        waitFor(() -> true);
        // Finds the Mine tab by its fragment type rather than by pager position. The test fails if
        // no such fragment is attached.
        for (android.support.v4.app.Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof com.dalbevik.patrol.tab.MyTabFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no Mine tab");
    }

    /**
     * Drains every intent the main screen has started and keeps the last one aimed at
     * DeviceListActivity, or null if there is none. Because the queue is drained, a later call
     * only sees intents started after this one.
     */
    private static Intent startedDeviceList(Activity main) {
        Intent listIntent = null;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && DeviceListActivity.class.getName().equals(started.getComponent().getClassName())) {
                listIntent = started;
            }
        }
        return listIntent;
    }

    @Test
    public void behindTheModuleGateThenAddADeviceWithItsScanAndLocation() throws Exception {
        // The organisation has no service_expire yet, so the device entrance must refuse.
        long orgId = adminOf(newAccount(), "设备单位");
        await(PatrolApiClient.getInstance().refreshUserInfo());
        android.support.v4.app.FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // no service bought: the Mine tab's device entrance stays shut
        mineTab(main).findViewById(R.id.tv_device).performClick();
        waitFor(() -> true);
        // null here means the click started no DeviceListActivity.
        assertEquals(null, startedDeviceList(main));
        // Buying the service is modelled only as moving service_expire thirty days ahead and
        // refreshing.
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 86400 * 30);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        // Keeps the two clicks on the same entrance more than a second apart.
        Thread.sleep(1100);
        mineTab(main).findViewById(R.id.tv_device).performClick();
        Intent listIntent = startedDeviceList(main);
        assertTrue(listIntent != null);
        // Opened with the intent the entrance started. The organisation has the service but no
        // function with module_id 5 yet.
        Activity closed = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        waitFor(() -> true);
        // without the device module the list is not loaded: the "call us to buy" panel shows
        assertEquals(View.VISIBLE, closed.findViewById(R.id.deviceRefreshLayout).getVisibility());

        // After the module is bought, a fresh list screen is built without an intent, and the buy
        // panel must now be hidden.
        buyDeviceModule(orgId);
        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.deviceRefreshLayout).getVisibility());
        list.findViewById(R.id.tv_add).performClick();
        // next(list) yields the intent that the add button started.
        Intent addIntent = next(list);
        assertEquals(DeviceAddActivity.class.getName(), addIntent.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(DeviceAddActivity.class, addIntent).setup().get();

        // nothing chosen yet: the form asks for the type first
        add.findViewById(R.id.tv_top_commit).performClick();
        assertEquals(add.getString(R.string.toast_choose_equip_type), toastText());

        add.findViewById(R.id.layout_type).performClick();
        // The type picker is a dialog. Its rows are read only after the dialog's decor view has
        // been laid out.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog types = ShadowDialog.getLatestDialog();
        // The row at index 2 of the type list is the one whose name the next line expects in
        // tv_type.
        row(laidOut(types.getWindow().getDecorView()), 2).performClick();
        assertEquals("烟雾报警器", ((TextView) add.findViewById(R.id.tv_type)).getText().toString());
        ((EditText) add.findViewById(R.id.et_name)).setText("仓库烟感");

        // Camera and fine location are granted up front, so the scan and address clicks go on to
        // start their screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        add.findViewById(R.id.iv_qrcode_serial_scan).performClick();
        Intent scan = next(add);
        // The scanner's answer is faked. Its SCAN_RESULT extra becomes the serial number that is
        // looked up on the server below.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN-67-0001"));
        Thread.sleep(1100);
        add.findViewById(R.id.layout_address).performClick();
        Intent locate = next(add);
        assertEquals(SiteLocationActivity.class.getName(), locate.getComponent().getClassName());
        // The location screen's result carries address, latitude and longitude extras. Latitude
        // 31.2 is asserted later on the stored device.
        shadowOf(add).receiveResult(locate, Activity.RESULT_OK, new Intent()
                .putExtra("address", "上海市浦东新区").putExtra("latitude", 31.2).putExtra("longitude", 121.5));
        ((EditText) add.findViewById(R.id.et_address_remark)).setText("二楼东侧");
        Thread.sleep(1100);
        add.findViewById(R.id.tv_top_commit).performClick();
        // Waits until the add screen finishes after the submit. returnResult then passes its
        // result to the list, whose first row must show the new name.
        waitFor(add::isFinishing);
        returnResult(list, addIntent, add);

        // The new device is found by its scanned serial, because its id is assigned by the server.
        JSONObject stored = server.devices.values().stream()
                .filter(d -> "SN-67-0001".equals(d.getString("serial_number"))).findFirst().get();
        assertEquals("仓库烟感", stored.getString("name"));
        assertEquals(orgId, stored.getLongValue("organization_id"));
        assertEquals(31.2, stored.getDoubleValue("latitude"), 1e-9);
        assertEquals("烟雾报警器", stored.getJSONObject("alarm_category").getString("name"));
        RecyclerView rows = laidOut(list.getWindow().getDecorView());
        assertEquals("仓库烟感", ((TextView) row(rows, 0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void closeAnAlarmThenSeeItsLogEditAndDeleteTheDevice() throws Exception {
        long orgId = serviceOrg();
        buyDeviceModule(orgId);
        SafeJsonObject params = SafeJsonObject.create();
        params.put("alarm_category_id", 1);
        params.put("name", "门口振动");
        params.put("serial_number", "SN-67-0002");
        params.put("address", "北门");
        params.put("address_remark", "门框上方");
        params.put("in_charge_member_ids", new org.json.JSONArray());
        // The device is created through the API rather than the add screen. The id in the answer
        // is the key into server.devices.
        HttpResult<DeviceInfo> created = await(PatrolApiClient.getInstance().addDevice(params));
        // the hardware reports an alarm
        JSONObject stored = server.devices.get(created.data.id);
        // state 2 together with an alarm_stamp is what the list shows as an alarm. The close below
        // must move it to 1.
        stored.put("state", 2);
        stored.put("alarm_stamp", System.currentTimeMillis() / 1000);

        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The list loads asynchronously, so the adapter's data is polled until it is non-empty
        // before any rows are laid out.
        waitFor(() -> !((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) find(list.getWindow().getDecorView(),
                RecyclerView.class).getAdapter()).getData().isEmpty());
        RecyclerView rows = laidOut(list.getWindow().getDecorView());
        assertEquals(list.getString(R.string.alarm), ((TextView) row(rows, 0).findViewById(R.id.tv_status)).getText().toString());
        row(rows, 0).findViewById(R.id.tv_close).performClick();
        // The close asks for confirmation first, and tapRight confirms it on the latest dialog.
        tapRight(ShadowDialog.getLatestDialog());
        // Polls the server's own record, which changes only when the close call arrives.
        waitFor(() -> stored.getIntValue("state") == 1);
        rows = laidOut(list.getWindow().getDecorView());
        // Rows are laid out afresh on each poll so the check sees row 0 as rebound after the state
        // change. Its close button must disappear.
        waitFor(() -> row(laidOut(list.getWindow().getDecorView()), 0).findViewById(R.id.tv_close).getVisibility() == View.GONE);

        // A pause of just over a second before the next click on this list.
        Thread.sleep(1100);
        row(rows, 0).performClick();
        Intent detailIntent = next(list);
        assertEquals(DeviceDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DeviceDetailActivity.class, detailIntent).setup().get();
        ExpandableListView groups = detail.findViewById(R.id.elv);
        // Group 0 holds the device itself; the log groups follow it.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 0
                && groups.getExpandableListAdapter().getGroup(0) != null);
        // the log lists who closed the alarm, under its day
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() > 2
                && groups.getExpandableListAdapter().getChildrenCount(2) > 0);
        android.widget.ExpandableListAdapter groupAdapter = groups.getExpandableListAdapter();
        // Child 0 of group 2 is the close entry. Passing null as the convert view makes the
        // adapter build a fresh row.
        View closedBy = groupAdapter.getChildView(2, 0, true, null, groups);
        assertTrue(((TextView) closedBy.findViewById(R.id.tv_status)).getText().toString()
                .startsWith(detail.getString(R.string.close_alarm_person)));
        View deviceGroup = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        deviceGroup.findViewById(R.id.tv_edit).performClick();
        Intent editIntent = next(detail);
        assertEquals(DeviceEditActivity.class.getName(), editIntent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(DeviceEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.et_name)).setText("北门振动");
        edit.findViewById(R.id.tv_top_commit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("北门振动", stored.getString("name"));
        // Once the edit result is handed back, the detail screen must show the new name in its
        // title.
        returnResult(detail, editIntent, edit);
        assertEquals("北门振动", ((TextView) detail.findViewById(R.id.tv_top_title)).getText().toString());

        // The group view is fetched again so the delete button belongs to a row bound after the
        // edit.
        deviceGroup = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
        deviceGroup.findViewById(R.id.tv_delete).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        // The server marks the deletion with a delete_time above zero and keeps the record in
        // devices.
        waitFor(() -> stored.getLongValue("delete_time") > 0);
        // the screen marks its device deleted when the answer arrives, then hands it back
        waitFor(() -> groups.getExpandableListAdapter().getGroupView(0, false, null, groups)
                .findViewById(R.id.tv_delete).getVisibility() == View.GONE);
        // Finished by hand so that returnResult's isFinishing check passes. The list must then
        // hold no devices once it receives the result.
        detail.finish();
        returnResult(list, detailIntent, detail);
        assertTrue(((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) find(list.getWindow().getDecorView(),
                RecyclerView.class).getAdapter()).getData().isEmpty());
    }

    @Test
    public void aMemberSeesTheDevicesButCannotAddOrCloseAlarms() throws Exception {
        long orgId = serviceOrg();
        buyDeviceModule(orgId);
        SafeJsonObject params = SafeJsonObject.create();
        // Category 3 and no in_charge_member_ids, unlike the device in the previous test.
        params.put("alarm_category_id", 3);
        params.put("name", "机房烟感");
        params.put("serial_number", "SN-67-0003");
        params.put("address", "机房");
        params.put("address_remark", "天花板");
        HttpResult<DeviceInfo> created = await(PatrolApiClient.getInstance().addDevice(params));
        server.devices.get(created.data.id).put("state", 2);
        server.devices.get(created.data.id).put("alarm_stamp", System.currentTimeMillis() / 1000);
        // a plain member (role 7) of the same organisation, as joining would leave it
        String mobile = newAccount();
        // signIn switches the app to the new account, so the refresh below loads this member's
        // role.
        signIn(mobile);
        // The user id is found by the mobile number the account was created with.
        long userId = server.users.values().stream().filter(u -> mobile.equals(u.getString("mobile"))).findFirst().get().getLongValue("id");
        JSONObject member = new JSONObject();
        // For example, userId 12 gives member id 900012.
        member.put("id", 900000 + userId);
        member.put("user_id", userId);
        member.put("organization_id", orgId);
        // Uses the first department found whose organization_id matches.
        member.put("department_id", server.departments.values().stream()
                .filter(d -> d.getLongValue("organization_id") == orgId).findFirst().get().getLongValue("id"));
        member.put("role_id", 7);
        member.put("employee_number", "");
        server.members.put(member.getLong("id"), member);
        await(PatrolApiClient.getInstance().refreshUserInfo());

        Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // With role 7 the add button is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.tv_add).getVisibility());
        waitFor(() -> !((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) find(list.getWindow().getDecorView(),
                RecyclerView.class).getAdapter()).getData().isEmpty());
        View alarmRow = row(laidOut(list.getWindow().getDecorView()), 0);
        assertEquals(View.VISIBLE, alarmRow.findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.GONE, alarmRow.findViewById(R.id.tv_close).getVisibility());
        // and the server refuses a member's close as well
        AssertionError refused = null;
        try {
            await(PatrolApiClient.getInstance().updateDeviceState(created.data.id, 1));
        } catch (AssertionError e) {
            refused = e;
        }
        assertTrue(refused != null);
        // The alarm stays at state 2 on the server.
        assertEquals(2, server.devices.get(created.data.id).getIntValue("state"));
    }
}
