/*
 * Drives the patrol app end to end under Robolectric against the server object from
 * StandIn.connect(). Each test seeds sites, tasks or patrol records on that server and, where the
 * app would have synced them, in the local DAOs. It then starts MainActivity or a list screen and
 * feeds in a scan: a QR result callback, an NFC tag intent, FSK audio samples or a BLE
 * advertisement. Finally it checks the Intent the app starts next or the toast it shows. setUp
 * runs first, creating an admin account whose organisation has a paid service and reading back the
 * member id that the seeding helpers stamp on tasks and records.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.zxing.ScanKitImplActivity;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.nfc.AudioNfcService;
import com.dalbevik.patrol.store.InspectionDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteInspectionDao;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.tab.PatrolTaskFragment;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.patrol.IssueAddActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogMissListActivity;
import com.dalbevik.patrol.ui.patrol.SitePatrolActivity;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.site.TipsShowActivity;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** Patrol jobs: scan a site by QR, NFC tag / audio reader or BLE beacon; patrol records by day; missed sites. */
@RunWith(RobolectricTestRunner.class)
public class PatrolScanJobsTest {
    /**
     * Source of every seeded id, always pre-incremented before use. It starts at 700000 plus ten
     * times the last five digits of the clock in milliseconds (% and * bind left to right). For
     * example, 12345 gives 700000 + 123450 = 823450, so runs start at different points between
     * 700000 and 1699990.
     */
    private static long ids = 700000 + System.currentTimeMillis() % 100000 * 10;
    private StandInServer server;
    /**
     * orgId is the organisation run by the new admin account; memberId is the signed-in user's
     * member id, used as patrol_member_id on seeded tasks and records.
     */
    private long orgId;
    private long memberId;

    @Before
    public void setUp() throws Exception {
        server = StandIn.connect();
        orgId = adminOf(newAccount(), "巡查" + nextMobile);
        // the organisation's service is bought (test state); the app reads it with the user info
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 90 * 86400);
        // service_expire is in seconds: now/1000 plus 90 × 86400 = 7,776,000 s puts expiry 90 days
        // ahead. The refresh is awaited after that put so the app reads the new value before the
        // member id is taken from SharedPrefs.
        await(PatrolApiClient.getInstance().refreshUserInfo());
        memberId = SharedPrefs.getLong("user_member_id");
        SharedPrefs.putBoolean("tips_org_free_experience", false);
        // The records test sets this flag false to make TipsShowActivity open over the history
        // list; true here keeps the other tests' lists without it.
        SharedPrefs.putBoolean("tips_site_history", true);
    }

    @After
    public void tearDown() {
        // Removes the sample source installed by the audio test so no later test reads its signal.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void scanningTheQrOfACurrentTaskSiteOpensItsPatrol() throws Exception {
        // The QR serial is "QR" plus a fresh id, and the scanned URL ends with that serial.
        SiteInfo gate = site("东门", "", "QR" + (++ids), "");
        // inOrder 0, one site, and a time window around now, so the task is current.
        TaskInfo task = task(0, gate);
        grant(Manifest.permission.CAMERA);
        MainActivity main = main().get();

        // The click opens the scan screen, which scan() expects as the next started activity.
        tab(main).getView().findViewById(R.id.iv_patrol_way_center).performClick();   // QR is the default way
        Intent patrol = scan(main, "https://service.example/app/data_version/1/qrcode/" + gate.qrcode_serial_number);

        assertEquals(SitePatrolActivity.class.getName(), patrol.getComponent().getClassName());
        SiteLogInfo info = (SiteLogInfo) patrol.getSerializableExtra("info");
        assertEquals(gate.id, info.site_id);
        assertEquals(task.task_id, info.task_id);
        // way is 1 for a QR patrol. needLocation defaults to true in the lookup, so a missing
        // extra would fail the check.
        assertEquals(1, info.way);
        assertFalse(patrol.getBooleanExtra("needLocation", true));
    }

    @Test
    public void anNfcTagOfASiteOutsideAnyTaskOpensAFreePatrol() throws Exception {
        // The label "04A1B2C3D4" is the hex of the five tag id bytes delivered below. No task is
        // seeded, so the site belongs to none.
        SiteInfo pump = site("泵房", "04A1B2C3D4", "", "");
        ActivityController<MainActivity> main = main();

        // newIntent hands the tag to the already running MainActivity, as the system does for a
        // discovered tag.
        main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4})));

        Intent issue = next(main.get());
        assertEquals(IssueAddActivity.class.getName(), issue.getComponent().getClassName());
        SiteLogInfo info = (SiteLogInfo) issue.getSerializableExtra("info");
        assertEquals(pump.id, info.site_id);
        // way is 2 for a tag patrol, the same value the audio reader test expects.
        assertEquals(2, info.way);
    }

    @Test
    public void theAudioReaderSignalIsDecodedIntoATagPatrol() throws Exception {
        SiteInfo tower = site("水塔", "041B2C3D", "", "");
        TaskInfo task = task(0, tower);
        // With no NFC hardware reported and RECORD_AUDIO granted, the main screen is expected to
        // start AudioNfcService. The loop below skips any other services started before it.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        grant(Manifest.permission.RECORD_AUDIO);
        MainActivity main = main().get();
        Intent started;
        do {
            started = shadowOf(main).getNextStartedService();
        } while (!AudioNfcService.class.getName().equals(started.getComponent().getClassName()));

        // the reader, plugged into the headset jack, sends the tag's frame as FSK sound
        short[] signal = fsk(0x5A, 4, 0x04, 0x1B, 0x2C, 0x3D, (4 + 0x04 + 0x1B + 0x2C + 0x3D) % 256, 0xA5);
        // The signal frame is 0x5A, the byte 4 (the id's byte count), the four id bytes matching
        // label 041B2C3D, a sum byte and 0xA5. The sum is 4+4+27+44+61 = 140, under 256, so the
        // mod leaves 140 (0x8C). read is a one-element array so the anonymous source can advance
        // its position in signal.
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read is paced by a 5 ms sleep. It fills the whole requested size with
                // signal samples while any are left, then zeros (silence), and always reports
                // size. An interrupt returns 0 samples.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = read[0] < signal.length ? signal[read[0]++] : 0;
                }
                return size;
            }
        });
        // The service is built from the very Intent the main screen started, then created and
        // given startCommand with flags 0 and startId 1, so it begins reading from the source
        // above.
        ServiceController<AudioNfcService> service = Robolectric.buildService(AudioNfcService.class, started).create().startCommand(0, 1);
        try {
            Intent patrol = next(main);
            assertEquals(SitePatrolActivity.class.getName(), patrol.getComponent().getClassName());
            SiteLogInfo info = (SiteLogInfo) patrol.getSerializableExtra("info");
            assertEquals(tower.id, info.site_id);
            assertEquals(task.task_id, info.task_id);
            assertEquals(2, info.way);
        } finally {
            // destroy sits in finally so the service stops reading even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void aNearBeaconOfATaskSiteIsConfirmedAndOpensItsPatrol() throws Exception {
        SiteInfo hall = site("大厅", "", "", "A1B2C3D4E5F6");
        TaskInfo task = task(0, hall);
        // The default adapter's shadow is enabled so the tab can start a BLE scan.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity main = main().get();
        View tab = tab(main).getView();
        tab.findViewById(R.id.iv_patrol_way_left).performClick();        // QR -> Bluetooth
        tab.findViewById(R.id.iv_patrol_way_center).performClick();      // start scanning

        // the radio reports the beacon's advertisement: prefix, its address, battery, name
        byte[] record = hex("0201060BFFFFFF07" + "A1B2C3D4E5F6" + "5A" + "0A094A5A5F424541434F4E" + "0000");
        // The advertisement goes straight to the LE scan callback the app registered, from a
        // device whose address is the site's bluetooth serial with colons, at RSSI -50.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("A1:B2:C3:D4:E5:F6"), -50, record);
        // Polls for a showing dialog with a right button whose title names the site. tapRight then
        // confirms it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right) != null
                && String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText()).contains("大厅"));
        tapRight(ShadowDialog.getLatestDialog());

        Intent patrol = next(main);
        assertEquals(SitePatrolActivity.class.getName(), patrol.getComponent().getClassName());
        SiteLogInfo info = (SiteLogInfo) patrol.getSerializableExtra("info");
        assertEquals(hall.id, info.site_id);
        assertEquals(task.task_id, info.task_id);
        // way is 3 for a beacon patrol.
        assertEquals(3, info.way);
    }

    @Test
    public void patrolRecordsOfADayForMeMyDepartmentAndTheOrganisation() throws Exception {
        long today = midnight(0);
        long otherMember = otherMember("二队");
        // Three server-only records: mine today at 01:00 with normal 0 (problem), mine yesterday
        // at 01:00 with normal 1, and the other member's today at 02:00 with normal 1. Their
        // site_id values are fresh ids that match no site.
        patrolRecord(memberId, "东门", today + 3600, 0);
        patrolRecord(memberId, "北门", midnight(-1) + 3600, 1);
        patrolRecord(otherMember, "仓库", today + 7200, 1);

        // Mine tab "view all": my own records of today, then of yesterday picked on the calendar
        Intent mine = new Intent().putExtra("scope", 0).putExtra("targetId", memberId);
        // Scope 0 targets a member. No daySecond extra is given, and the list is expected to show
        // today.
        SharedPrefs.putBoolean("tips_site_history", false);                   // the first visit shows the tip over the list
        Activity history = Robolectric.buildActivity(SiteLogHistoryListActivity.class, mine).setup().get();
        Activity tip = Robolectric.buildActivity(TipsShowActivity.class, next(history)).setup().get();
        reachable(tip.findViewById(R.id.tv_commit));
        tip.findViewById(R.id.tv_commit).performClick();
        assertTrue(tip.isFinishing());
        // Exactly one row: today's own record only, neither yesterday's nor the other member's.
        RecyclerView mineList = records(history, 1);
        assertEquals("东门", ((TextView) row(mineList, 0).findViewById(R.id.tv_name)).getText().toString());
        // A record with normal 0 shows a status ending in the exception string.
        assertTrue(status(mineList, 0).endsWith(mineList.getContext().getString(R.string.exception)));
        // The top option is expected to show the calendar that calendarDay reads.
        history.findViewById(R.id.iv_top_option).performClick();
        View yesterday = calendarDay(history, midnight(-1));
        // Yesterday's cell is polled until its fill becomes the calendar_status_miss color, then
        // tapped.
        waitFor(() -> fill(yesterday) == ContextCompat.getColor(history, R.color.calendar_status_miss));   // a day with records
        yesterday.performClick();
        // After the tap the list reloads for yesterday, and its single row becomes the normal 北门
        // record.
        waitFor(() -> "北门".equals(((TextView) row(mineList, 0).findViewById(R.id.tv_name)).getText().toString()));
        assertTrue(status(mineList, 0).endsWith(mineList.getContext().getString(R.string.state_normal)));

        // the daily report's counters: one department, then the organisation
        long department = server.members.get(otherMember).getLongValue("department_id");
        // The department id is read from the server member record that otherMember created. Scope
        // 1 is given with today's midnight as daySecond.
        Intent team = new Intent().putExtra("daySecond", today).putExtra("scope", 1).putExtra("targetId", department);
        // Only the other member's record of today belongs to that department.
        RecyclerView list = records(Robolectric.buildActivity(SiteLogHistoryListActivity.class, team).setup().get(), 1);
        assertEquals("仓库", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(status(list, 0).endsWith(list.getContext().getString(R.string.state_normal)));

        Intent all = new Intent().putExtra("daySecond", today).putExtra("scope", 2).putExtra("targetId", orgId);
        Activity org = Robolectric.buildActivity(SiteLogHistoryListActivity.class, all).setup().get();
        // Scope 2 covers the organisation. Today's two records appear with 仓库 at 02:00 before 东门
        // at 01:00, and yesterday's is left out.
        list = records(org, 2);
        assertEquals("仓库", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        // The second row, 东门, opens SiteDetailActivity with the record passed as a SiteLogInfo.
        row(list, 1).performClick();
        Intent detail = next(org);
        assertEquals(SiteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("东门", ((SiteLogInfo) detail.getSerializableExtra("info")).site_name);
    }

    @Test
    public void theSitesMissedOnADayAreListed() throws Exception {
        long yesterday = midnight(-1);
        SiteInfo gate = site("东门", "", "", "");
        SiteInfo yard = site("后院", "", "", "");
        // The task runs 09:00 to 10:00 yesterday over both sites.
        JSONObject task = taskRecord(yesterday + 9 * 3600, yesterday + 10 * 3600, gate, yard);
        // A normal record at 09:10 for gate only.
        JSONObject log = patrolRecord(memberId, "东门", yesterday + 9 * 3600 + 600, 1);
        // The puts change the object stored in server.siteLogs, tying the record to gate and the
        // task. yard alone is left unpatrolled.
        log.put("site_id", gate.id);
        log.put("task_id", task.getLongValue("task_id"));

        // the daily report's missed counter opens the list with the report's day
        Activity miss = Robolectric.buildActivity(SiteLogMissListActivity.class, new Intent().putExtra("daySecond", yesterday)).setup().get();
        RecyclerView list = records(miss, 1);
        assertEquals("后院", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        // A missed row has no time: "--:--", two spaces, then the miss string.
        assertEquals("--:--  " + miss.getString(R.string.miss_inspection), status(list, 0));
        row(list, 0).performClick();
        Intent detail = next(miss);
        assertEquals(SiteDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Unlike the history list, the missed list passes the site itself as a SiteInfo.
        assertEquals(yard.id, ((SiteInfo) detail.getSerializableExtra("info")).id);
    }

    // --- rules and error paths ---

    @Test
    public void anInOrderTaskRefusesASiteOutOfItsTurn() throws Exception {
        SiteInfo first = site("一号", "", "QR" + (++ids), "");
        SiteInfo second = site("二号", "", "QR" + (++ids), "");
        // in_order 1 with first listed before second. The test scans second before first has been
        // patrolled.
        task(1, first, second);
        grant(Manifest.permission.CAMERA);
        MainActivity main = main().get();

        tab(main).getView().findViewById(R.id.iv_patrol_way_center).performClick();
        // scan returns null when the tab opens no screen after the result.
        assertNull(scan(main, "https://service.example/app/data_version/1/qrcode/" + second.qrcode_serial_number));
        assertEquals(main.getString(R.string.toast_patrol_in_order), toastText());
    }

    @Test
    public void aSitePatrolledTwiceInFiveMinutesIsRefused() throws Exception {
        SiteInfo pump = site("泵房", "0A0B0C0D", "", "");
        for (int i = 0; i < 2; i++) {        // as two submitted free patrols record it
            // Each pass stores a local log converted from the site and stamped 60 s ago, inside
            // five minutes. The mode argument 4 is passed as given.
            SiteLogInfo done = pump.convertLog();
            done.patrol_stamp = System.currentTimeMillis() / 1000 - 60;
            SiteLogDao.insertSiteLog(done, 4);
        }
        ActivityController<MainActivity> main = main();

        main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[]{0x0A, 0x0B, 0x0C, 0x0D})));
        // The toast is polled for, since the refusal may follow asynchronous work.
        waitFor(() -> main.get().getString(R.string.tips_patrol_too_frequently).equals(toastText()));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void withoutTheServiceBoughtATagIsNotPatrolled() throws Exception {
        site("泵房", "0E0F1011", "", "");
        // service_expire 0 with a fresh refresh makes the app see an expired service.
        server.organizations.get(orgId).put("service_expire", 0);
        await(PatrolApiClient.getInstance().refreshUserInfo());
        ActivityController<MainActivity> main = main();

        main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(new byte[]{0x0E, 0x0F, 0x10, 0x11})));
        waitFor(() -> true);
        // The expected text is the expiry string formatted with PatrolUtils' organisation
        // description.
        assertEquals(String.format(main.get().getString(R.string.tips_had_expired_software),
                PatrolUtils.getOrgDescription(main.get())), toastText());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aQrCodeThatIsNoSiteLabelIsRejected() throws Exception {
        grant(Manifest.permission.CAMERA);
        MainActivity main = main().get();

        tab(main).getView().findViewById(R.id.iv_patrol_way_center).performClick();
        // A URL that does not follow the site QR pattern opens nothing and shows qr_code_error.
        assertNull(scan(main, "https://shop.example/item/42"));
        assertEquals(main.getString(R.string.qr_code_error), toastText());
    }

    // --- helpers ---

    /** A site of the organisation, stored on the server and locally as the app's site sync keeps it. */
    private SiteInfo site(String name, String label, String qrcode, String bluetooth) {
        // JSONObject(true) keeps keys in insertion order.
        JSONObject site = new JSONObject(true);
        site.put("id", ++ids);
        site.put("organization_id", orgId);
        site.put("name", name);
        site.put("label_serial_number", label);
        site.put("qrcode_serial_number", qrcode);
        site.put("bluetooth_serial_number", bluetooth);
        site.put("address", "一号路" + ids);
        JSONObject inspection = new JSONObject(true);
        inspection.put("id", ++ids);
        inspection.put("name", "消防设施完好");
        inspection.put("type", 1);
        // Each site carries one inspection of type 1.
        site.put("inspections", new JSONArray(List.of(inspection)));
        // The site is stored on the server by id, then round-tripped through JSON into SiteInfo.
        // Its inspections, its site-inspection links and the site itself are then saved locally.
        server.sites.put(site.getLong("id"), site);
        SiteInfo info = JSON.parseObject(site.toJSONString(), SiteInfo.class);
        InspectionDao.saveAll(info.inspections);
        SiteInspectionDao.saveInspections(info);
        SiteDao.saveSite(info);
        return info;
    }

    /**
     * Stores a task record on the server, keyed by task_id, for the current member and
     * organisation. The same object is returned, so a caller's later put changes the server's
     * copy.
     */
    private JSONObject taskRecord(long start, long end, SiteInfo... sites) {
        JSONObject task = new JSONObject(true);
        task.put("task_id", ++ids);
        task.put("type", 1);
        task.put("name", "夜间巡查" + ids);
        task.put("prescribed_start_stamp", start);
        task.put("prescribed_end_stamp", end);
        task.put("patrol_org_id", orgId);
        task.put("patrol_member_id", memberId);
        JSONObject path = new JSONObject(true);
        // The sites are serialized and parsed back, so the server task holds plain JSON, not
        // SiteInfo objects.
        path.put("sites", JSON.parseArray(JSON.toJSONString(sites)));
        task.put("path", path);
        // An empty site_logs array means no site of the task has been patrolled yet.
        task.put("site_logs", new JSONArray());
        server.tasks.put(task.getLong("task_id"), task);
        return task;
    }

    /** Today's task of mine over the sites, stored as the app's task sync keeps it. */
    private TaskInfo task(int inOrder, SiteInfo... sites) {
        // The window runs from ten minutes ago to an hour ahead, so now falls inside it.
        long now = System.currentTimeMillis() / 1000;
        JSONObject record = taskRecord(now - 600, now + 3600, sites);
        // in_order is put on the object already held in server.tasks, so the server and the parsed
        // local copy both carry it.
        record.put("in_order", inOrder);
        // The record is parsed into TaskInfo and saved to the local task list, the task store and
        // the task's site logs.
        TaskInfo task = JSON.parseObject(record.toJSONString(), TaskInfo.class);
        TaskListDao.saveTaskList(orgId, task);
        TaskDao.saveTask(orgId, task);
        SiteLogDao.saveTaskSiteLogs(task);
        return task;
    }

    /** A stored patrol record (SiteLogInfo's shape); normal 0 = a problem found. */
    private JSONObject patrolRecord(long member, String siteName, long stamp, int normal) {
        // One inspection log carries the record's normal flag, with situation 0.
        JSONObject inspection = new JSONObject(true);
        inspection.put("inspection_id", ++ids);
        inspection.put("inspection_name", "消防设施完好");
        inspection.put("normal", normal);
        inspection.put("situation", 0);
        JSONObject log = new JSONObject(true);
        log.put("id", ++ids);
        // site_id is a fresh id that matches no site unless the caller overwrites it.
        log.put("site_id", ++ids);
        log.put("site_name", siteName);
        log.put("patrol_org_id", orgId);
        log.put("patrol_member_id", member);
        log.put("patrol_stamp", stamp);
        // Every seeded record has way 1, and it is stored on the server only.
        log.put("way", 1);
        log.put("inspection_logs", new JSONArray(List.of(inspection)));
        server.siteLogs.put(log.getLong("id"), log);
        return log;
    }

    /** Another user, a member of the organisation in a department of its own. */
    private long otherMember(String departmentName) throws Exception {
        // newAccount's return value is matched against server users' mobile numbers below to find
        // the user id.
        String mobile = newAccount();
        JSONObject department = new JSONObject(true);
        department.put("id", ++ids);
        department.put("organization_id", orgId);
        department.put("name", departmentName);
        server.departments.put(department.getLong("id"), department);
        JSONObject member = new JSONObject(true);
        member.put("id", ++ids);
        // Every server user is checked, so the last match sets user_id; with no match, user_id
        // stays unset.
        for (JSONObject user : server.users.values()) {
            if (mobile.equals(user.getString("mobile"))) {
                member.put("user_id", user.getLongValue("id"));
            }
        }
        member.put("organization_id", orgId);
        member.put("department_id", department.getLong("id"));
        // role_id 7 as given.
        member.put("role_id", 7);
        server.members.put(member.getLong("id"), member);
        return member.getLong("id");
    }

    /**
     * Local midnight shifted by a number of days, in seconds. For midnight(-1), today's 00:00
     * minus one day: Calendar.add carries into month and year, so on the 1st it gives the previous
     * month's last day.
     */
    private static long midnight(int days) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis() / 1000;
    }

    private static void grant(String permission) {
        // The permission is granted on the application's shadow, so the app's permission checks
        // pass.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    private static ActivityController<MainActivity> main() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> true);
        // Drains every activity the main screen started on its own, so later lookups see only
        // starts caused by the test.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the main screen opened by itself
        }
        return main;
    }

    private static PatrolTaskFragment tab(MainActivity main) {
        // Returns the first PatrolTaskFragment among the fragment manager's fragments.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PatrolTaskFragment) {
                return (PatrolTaskFragment) fragment;
            }
        }
        throw new AssertionError("no patrol tab");
    }

    /**
     * The scan screen the patrol tab opened is given the code as the scanner reports it; its result
     * goes back to the tab. Returns the screen the tab opens next, or null when it opens none.
     */
    private static Intent scan(MainActivity main, String code) throws Exception {
        // The next started activity must be ScanKitImplActivity, built here from that same Intent.
        Intent scanIntent = next(main);
        assertEquals(ScanKitImplActivity.class.getName(), scanIntent.getComponent().getClassName());
        Activity scan = Robolectric.buildActivity(ScanKitImplActivity.class, scanIntent).setup().get();
        // The RemoteView is found in the decor view. Its private onResultCallback is read by
        // reflection and called with one HmsScan carrying the code, as the scanner would report
        // it.
        RemoteView remote = find(scan.getWindow().getDecorView(), RemoteView.class);
        Field callback = RemoteView.class.getDeclaredField("onResultCallback");
        callback.setAccessible(true);
        ((OnResultCallback) callback.get(remote)).onResult(new HmsScan[]{new HmsScan(code)});
        // The scan screen must finish itself once it has a result.
        assertTrue(scan.isFinishing());
        // Robolectric does not pass results between separately built activities, so the scan
        // screen's result code and data are handed to main with receiveResult.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        try {
            return next(main);
        } catch (AssertionError timedOut) {
            return null;
        }
    }

    /** The calendar's cell of the day (a day before the shown month turns the calendar back). */
    private static View calendarDay(Activity activity, long daySecond) throws Exception {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(daySecond * 1000);
        // A day from another month than the current one clicks the previous-month button once.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            activity.findViewById(R.id.iv_pre_month).performClick();
        }
        RecyclerView calendar = activity.findViewById(R.id.rv_calendar);
        String number = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
        AtomicReference<View> cell = new AtomicReference<>();
        // Polls until a visible tv_day shows the day number. Later matches overwrite earlier ones,
        // so the last visible match is kept; the AtomicReference lets the lambda store it.
        waitFor(() -> {
            for (int i = 0; i < calendar.getChildCount(); i++) {
                TextView text = calendar.getChildAt(i).findViewById(R.id.tv_day);
                if (text.getVisibility() == View.VISIBLE && number.equals(text.getText().toString())) {
                    cell.set(calendar.getChildAt(i));
                }
            }
            return cell.get() != null;
        });
        return cell.get();
    }

    private static int fill(View cell) {
        // Reads the default color of the day label's GradientDrawable background, for comparison
        // with a resource color.
        return ((GradientDrawable) cell.findViewById(R.id.tv_day).getBackground()).getColor().getDefaultColor();
    }

    private static Tag tag(byte[] id) throws Exception {
        // Calls Tag.createMockTag by reflection with the id, no tech lists, no extras and service
        // handle 0, so the tag carries only its id bytes.
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, id, new int[0], new Bundle[0], 0L);
    }

    private static RecyclerView records(Activity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.rv);
        // Waits until row count-1 exists, then requires the adapter's data size to equal count
        // exactly, so extra rows also fail.
        waitFor(() -> row(list, count - 1) != null);
        assertEquals(count, ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
        return list;
    }

    private static byte[] hex(String text) {
        // Two hex digits make one byte. parseInt uses base 16 and the cast wraps, so "FF" gives -1
        // and "5A" gives 90. A trailing odd character is ignored, since length/2 rounds down.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The reader's signal for the given bytes at 40000 samples/s: each byte as a start 0, eight bits
     * low first, even-count parity and a stop 1; a 1 is one 1000 Hz cycle, a 0 two 2000 Hz cycles
     * (40 samples a bit), after a lead-in of idle 1s.
     */
    private static short[] fsk(int... bytes) {
        // There are 22 idle 1s before and after, and 11 bits per byte. The audio test's 8 bytes
        // give 22 + 88 + 22 = 132 bits, × 40 = 5280 samples.
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            bits.add(1);
        }
        for (int b : bytes) {
            bits.add(0);
            int ones = 0;
            for (int i = 0; i < 8; i++) {
                // Bits are taken low first: 0x5A (01011010) goes out 0,1,0,1,1,0,1,0, with four
                // ones.
                int bit = (b >> i) & 1;
                ones += bit;
                bits.add(bit);
            }
            // The parity bit is ones % 2, so the data and parity ones together are even; for 0x5A
            // it is 0.
            bits.add(ones % 2);
            bits.add(1);
        }
        for (int i = 0; i < 22; i++) {
            bits.add(1);
        }
        short[] samples = new short[bits.size() * 40];
        for (int i = 0; i < bits.size(); i++) {
            // Sample j of a bit is 32767 × sin(cycles·2π·j/40). One cycle makes a single full wave
            // in 40 samples and two make two, and every bit starts at phase 0, so bits join at
            // zero.
            int cycles = bits.get(i) == 1 ? 1 : 2;
            for (int j = 0; j < 40; j++) {
                samples[i * 40 + j] = (short) (32767 * Math.sin(cycles * 2 * Math.PI * j / 40));
            }
        }
        return samples;
    }
}
