/*
 * Drives the patrol screens under Robolectric against a server whose record maps (organizations,
 * sites, tasks, siteLogs, skips, files) the test reads and writes directly. setUp grants camera
 * and microphone, opens a new account that administers its own organisation, extends that
 * organisation's service and refreshes the user so that memberId is known. Each test makes sites,
 * paths and tasks through PatrolApiClient calls and stores them on the device with a task-list
 * refresh. It then builds the activities one by one and hands each screen's result intent to the
 * screen that started it. Finally it checks what reached the server or the device store.
 */
package com.dalbevik.patrol;

import static com.dalbevik.patrol.StandIn.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.SyncService;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.tab.PatrolTaskFragment;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.patrol.CameraActivity;
import com.dalbevik.patrol.ui.patrol.InspectionPatrolActivity;
import com.dalbevik.patrol.ui.patrol.IssueAddActivity;
import com.dalbevik.patrol.ui.patrol.SignatureEditActivity;
import com.dalbevik.patrol.ui.patrol.SitePatrolActivity;
import com.dalbevik.patrol.ui.patrol.SiteSkipEditActivity;
import com.dalbevik.patrol.ui.patrol.SiteVoiceAddActivity;
import com.dalbevik.patrol.ui.patrol.TaskPatrolActivity;
import com.dalbevik.patrol.ui.patrol.TaskTempPatrolActivity;
import com.dalbevik.patrol.ui.share.TaskShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Patrol jobs: submitting patrols, skips and the current task, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatrolJobsTest {
    /**
     * Static, so it keeps counting across test instances in one JVM. task() pre-increments it into
     * each path name, giving names such as "一号路线7000001" and then "一号路线7000002".
     */
    private static long nextId = 7_000_000;
    /**
     * Per-instance count of the tasks made by task(). It becomes the next task's start_minute, so
     * the first task starts at minute 0 and the second at minute 1.
     */
    private int tasksMade;
    private StandInServer server;
    private PatrolApiClient api;
    private long orgId;
    private long memberId;

    @Before
    public void setUp() throws Exception {
        // Granted up front so that screens reaching for the camera or the recorder do not stop at
        // a permission request. The camera-permission test denies CAMERA again for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        server = StandIn.connect();
        api = PatrolApiClient.getInstance();
        String mobile = newAccount();
        // The organisation name embeds the account's mobile. The returned id is the key of the
        // organisation in server.organizations.
        orgId = adminOf(mobile, "巡检" + mobile);
        // the organisation's service is bought (set by test code), then read by the app
        server.organizations.get(orgId).put("service_expire", System.currentTimeMillis() / 1000 + 30 * 86400);
        await(api.refreshUserInfo());
        // Read from SharedPrefs only after the user refresh has been awaited. task(), the
        // temporary-task requests and the free-patrol assertions use it as the patrolling member.
        memberId = SharedPrefs.getLong("user_member_id");
    }

    // ---- patrol the open site of the current task from its route, then share ----

    @Test
    public void patrolATaskSiteFromTheTaskRouteThenShareTheFinishedTask() throws Exception {
        // a choice item with its options, as the item editor sends it
        await(api.addInspection(SafeJsonObject.create().putObject("name", "灭火器压力").putObject("type", "3")
                .putObject("tutorial", "").putObject("options", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("description", "压力正常").put("normal", "1"))
                        .put(new org.json.JSONObject().put("description", "压力偏低").put("normal", "0")))));
        // Takes the first inspection of the first type the search returns, so it relies on the
        // name just added being matched first.
        long itemId = await(api.searchInspectionTypes("灭火器压力")).data.get(0).inspections.get(0).id;
        // addQrSite returns the key of the new site in server.sites. This site carries the choice
        // item created above.
        JSONObject task = task(0, server.sites.get(addQrSite("东门", itemId)));
        // synced refreshes the device's task list first. openRoute then asserts that this task is
        // the first pending one before it opens the route.
        Activity route = openRoute(synced(task));
        Intent patrol = patrolSite(route, 0);
        assertEquals(SitePatrolActivity.class.getName(), patrol.getComponent().getClassName());

        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before the fix arrives.
        SitePatrolActivity screen = Robolectric.buildActivity(SitePatrolActivity.class, patrol).setup().get();
        // Calling onLocationChanged directly delivers the fix built by fix(). Its address string
        // is what the log's patrol_address is compared with below.
        screen.onLocationChanged(fix(22.5431, 113.9298));      // the location client's answer
        // The appearance of rb_2 is the sign that the site's item rows are bound.
        waitFor(() -> screen.findViewById(R.id.rb_2) != null);
        RecyclerView options = itemRow(screen).findViewById(R.id.rv);
        // Waiting for row 1 makes sure both options of the choice item are laid out before their
        // names are read.
        waitFor(() -> row(options, 1) != null);
        assertEquals("压力正常", ((TextView) row(options, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("压力偏低", ((TextView) row(options, 1).findViewById(R.id.tv_name)).getText().toString());
        // Picks the first option, which was created with normal "1". The sent log must then carry
        // normal 1 and that option selected.
        row(options, 0).performClick();
        screen.findViewById(R.id.tv_top_commit).performClick();
        // The test waits for the screen to finish before it reads the server's logs.
        waitFor(screen::isFinishing);

        // only() fails unless exactly one site log on the server carries this task id.
        JSONObject log = only(server.siteLogs.values(), task.getLongValue("task_id"));
        assertEquals(1, log.getJSONArray("inspection_logs").getJSONObject(0).getIntValue("normal"));
        assertEquals(1, log.getJSONArray("inspection_logs").getJSONObject(0).getJSONArray("option_logs").getJSONObject(0).getIntValue("selected"));
        // The latitude is compared with a 1e-6 tolerance because it travels as a double.
        assertEquals(22.5431, log.getDoubleValue("patrol_latitude"), 1e-6);
        assertEquals("广东省深圳市南山区科技园路1号", log.getString("patrol_address"));
        // task is the object held in server.tasks, so the assertion sees what the server stored
        // after the submit without fetching it again.
        assertEquals(4, task.getIntValue("process"));          // its only site is done
        assertTrue(task.getJSONArray("site_logs").getJSONObject(0).getLongValue("patrol_stamp") > 0);

        // Activities built separately by Robolectric are not linked. The finished screen's result
        // intent is therefore handed to the route screen by hand, together with the intent that
        // started it.
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(route).receiveResult(patrol, Activity.RESULT_OK, result);
        // With its one site patrolled, the progress reads patrolled/total as 1/1.
        assertEquals("1/1", ((TextView) route.findViewById(R.id.tv_progress)).getText().toString());
        RecyclerView sites = route.findViewById(R.id.rv);
        waitFor(() -> row(sites, 0) != null);
        assertEquals(route.getString(R.string.site_log_normal), status(sites, 0));
        // The share control must be visible for the finished task. Tapping it must start a screen
        // whose task_id extra is this task's id.
        View share = route.findViewById(R.id.tv_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent shareIntent = started(route);
        assertEquals(task.getLongValue("task_id"), shareIntent.getLongExtra("task_id", 0));
        Activity shareScreen = Robolectric.buildActivity(TaskShareActivity.class, shareIntent).setup().get();
        assertNotNull(shareScreen.findViewById(R.id.tv_share_friend));
    }

    @Test
    public void aPatrolMadeOfflineIsKeptOnTheDeviceForLaterSync() throws Exception {
        // This site gets no item id argument, unlike the first test. Whatever items addQrSite
        // gives it, tapNormal marks the first one.
        JSONObject task = task(0, site("西门"));
        Activity route = openRoute(synced(task));
        Intent patrol = patrolSite(route, 0);
        // The network is removed after the patrol intent is taken but before the patrol screen is
        // built, so the submit finds no active network.
        shadowOf((ConnectivityManager) route.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SitePatrolActivity screen = Robolectric.buildActivity(SitePatrolActivity.class, patrol).setup().get();
        tapNormal(screen);
        screen.findViewById(R.id.tv_top_commit).performClick();

        // No wait is used here: offline, the screen must already be finishing right after the tap,
        // with the cached-patrol toast shown.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.toast_cache_inspection), toastText());
        assertTrue(SitePatrolDao.hasPatrolRecords(task.getLongValue("task_id")));   // waits for the sync
        assertTrue(server.siteLogs.values().stream().noneMatch(l -> l.getLongValue("task_id") == task.getLongValue("task_id")));
        // The server's process for the task stays 0 because no log was sent.
        assertEquals(0, task.getIntValue("process"));
    }

    @Test
    public void aTaskSiteWithNoItemCheckedIsNotSubmitted() throws Exception {
        JSONObject task = task(0, site("北门"));
        Activity route = openRoute(synced(task));
        SitePatrolActivity screen = Robolectric.buildActivity(SitePatrolActivity.class, patrolSite(route, 0)).setup().get();
        // Submit is tapped before any item has been answered.
        screen.findViewById(R.id.tv_top_commit).performClick();
        waitFor(() -> true);

        assertFalse(screen.isFinishing());
        // The expected toast is rebuilt from the first item of the path's first site: its
        // department_name and name are filled into the judge_inspection_item_is_normal format.
        JSONObject item = task.getJSONObject("path").getJSONArray("sites").getJSONObject(0).getJSONArray("inspections").getJSONObject(0);
        assertEquals(String.format(screen.getString(R.string.judge_inspection_item_is_normal), item.getString("department_name"),
                item.getString("name")), toastText());
        assertTrue(server.siteLogs.values().stream().noneMatch(l -> l.getLongValue("task_id") == task.getLongValue("task_id")));
    }

    @Test
    public void anInOrderTaskOnlyTakesItsNextSite() throws Exception {
        // inOrder is 1 with two sites. The second row is tapped before the first site has been
        // patrolled.
        JSONObject task = task(1, site("一号点"), site("二号点"));
        Activity route = openRoute(synced(task));
        RecyclerView list = route.findViewById(R.id.rv);
        waitFor(() -> row(list, 1) != null);
        row(list, 1).performClick();
        waitFor(() -> true);

        // The tap is refused with the in-order toast and no screen is started. The first row still
        // leads to the patrol screen.
        assertEquals(route.getString(R.string.toast_patrol_in_order), toastText());
        assertNull(shadowOf(route).getNextStartedActivity());
        assertEquals(SitePatrolActivity.class.getName(), patrolSite(route, 0).getComponent().getClassName());
    }

    // ---- one inspection item with photo, video, voice (MP3 recorder, player) and signature ----

    @Test
    public void fillOneItemWithPhotoVideoVoiceAndSignatureThenSubmitIt() throws Exception {
        JSONObject task = task(0, site("南门"));
        Activity route = openRoute(synced(task));
        Intent patrol = patrolSite(route, 0);
        SitePatrolActivity screen = Robolectric.buildActivity(SitePatrolActivity.class, patrol).setup().get();
        // Waits for the item rows before choosing rb_2. That choice leads to the abnormal item's
        // screen, as asserted below.
        waitFor(() -> screen.findViewById(R.id.rb_2) != null);
        ((RadioButton) screen.findViewById(R.id.rb_2)).performClick();
        waitFor(() -> true);
        // The item row's status view opens the item's detail screen. Its start intent is taken
        // from the patrol screen.
        itemRow(screen).findViewById(R.id.tv_status).performClick();       // "edit details"
        Intent itemIntent = started(screen);
        // Holds the shadow of the media player that the item screen creates later. The create
        // listener must be registered before that screen is built, or the player used for voice
        // playback would not be captured.
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        Activity item = Robolectric.buildActivity(InspectionPatrolActivity.class, itemIntent).setup().get();
        assertEquals(InspectionPatrolActivity.class.getName(), itemIntent.getComponent().getClassName());   // the abnormal item's screen

        // photo: the system camera writes where it was told
        item.findViewById(R.id.tv_photo).performClick();
        // The capture intent names an output Uri. The test acts as the camera: it writes JPEG
        // bytes to the file of that name in the app's disk cache and returns RESULT_OK with an
        // empty intent. The screen therefore has to find the photo at the path it chose itself.
        Intent camera = started(item);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);       // the app's cache, by its FileProvider
        try (OutputStream out = new FileOutputStream(new File(FileUtils.getDiskCachePath(item), target.getLastPathSegment()))) {
            out.write(jpeg());
        }
        shadowOf(item).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // video: the recording screen hands back its file
        item.findViewById(R.id.tv_video).performClick();
        Intent video = started(item);
        // Video goes to the app's CameraActivity. Its result is delivered with code 102 and a
        // SiteFile under "info" whose thumbnail path is set.
        assertEquals(CameraActivity.class.getName(), video.getComponent().getClassName());
        SiteFile clip = localFile("clip.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        clip.thumbnail = localFile("clip.jpg", jpeg()).path;
        shadowOf(item).receiveResult(video, 102, new Intent().putExtra("info", clip));

        // voice: recorded through the MP3 recorder, then played back
        item.findViewById(R.id.tv_voice).performClick();
        Intent voice = started(item);
        // The audio source is installed before the recorder screen is built, so every read the
        // recorder makes goes through it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override                                             // the microphone: a 440 Hz tone, in real time
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size·1000/44100 ms with integer division. A 4410-sample read waits
                    // 100 ms and a 1024-sample read waits 23 ms, which keeps the reads paced at
                    // 44100 samples per second.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 samples.
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // The amplitude of 8000 fits well inside the short range of -32768 to 32767.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
                }
                return size;
            }
        });
        Activity recorder = Robolectric.buildActivity(SiteVoiceAddActivity.class, voice).setup().get();
        View record = recorder.findViewById(R.id.tv_record);
        // The arguments of MotionEvent.obtain are downTime, eventTime, action, x, y and metaState.
        // The press comes at time 0 and the release at 1300 after a real 1.3 s sleep, so the
        // recording lasts about 1300 ms.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1300);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 10, 10, 0));
        waitFor(recorder::isFinishing);
        // The recorder's result intent carries the SiteFile. A non-empty file shows that audio
        // data was written.
        Intent recorded = shadowOf(recorder).getResultIntent();
        SiteFile sound = (SiteFile) recorded.getSerializableExtra("info");
        assertTrue(new File(sound.path).length() > 0);
        shadowOf(item).receiveResult(voice, Activity.RESULT_OK, recorded);
        // ShadowMediaPlayer is given the file's duration, 1300 ms, with no preparation delay, so
        // that playback of this data source can reach PLAYBACK_COMPLETED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.path), new ShadowMediaPlayer.MediaInfo(1300, 0));
        RecyclerView voices = item.findViewById(R.id.rv_voice);
        waitFor(() -> row(voices, 0) != null);
        row(voices, 0).performClick();
        // Tapping the first voice row plays it. The captured shadow must reach PLAYBACK_COMPLETED
        // and must have been given the recorded path.
        waitFor(() -> player.get().getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertEquals(DataSource.toDataSource(sound.path), player.get().getDataSource());

        // signature: drawn and saved on the signature screen
        item.findViewById(R.id.tv_signature).performClick();
        Intent sign = started(item);
        Activity signature = Robolectric.buildActivity(SignatureEditActivity.class, sign).setup().get();
        View pad = signature.findViewById(R.id.dv_signature);
        // Drags from (20,20) through (120,80) to (200,60) over 100 ms, which gives the signature
        // view one stroke before it is saved.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 60, 0));
        signature.findViewById(R.id.tv_top_commit).performClick();
        waitFor(signature::isFinishing);
        // The signature screen's own result intent is passed on unchanged.
        shadowOf(item).receiveResult(sign, Activity.RESULT_OK, shadowOf(signature).getResultIntent());

        // the video in the grid plays on its own screen
        RecyclerView grid = item.findViewById(R.id.rv_photo_video);
        // Waits until three grid entries are bound. Entry 1 is the clip, so tapping it must start
        // a player screen whose "url" extra is the clip's path.
        waitFor(() -> row(grid, 2) != null);
        row(grid, 1).performClick();
        assertEquals(clip.path, started(item).getStringExtra("url"));

        ((EditText) item.findViewById(R.id.et_remark)).setText("通道堆放杂物");
        // The remark and rb_unrepaired are set before the item commit. The item screen's result is
        // then delivered to the patrol screen, and that screen submits.
        item.findViewById(R.id.rb_unrepaired).performClick();
        item.findViewById(R.id.tv_top_commit).performClick();
        shadowOf(screen).receiveResult(itemIntent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        screen.findViewById(R.id.tv_top_commit).performClick();
        waitFor(screen::isFinishing);

        // The single log's first inspection log must carry normal 0, the remark, situation 0, one
        // photo, one video, a voice of type 3 and a signature that starts with server.domain().
        // That last check shows the signature is sent as a server address, not a local path.
        JSONObject sent = only(server.siteLogs.values(), task.getLongValue("task_id")).getJSONArray("inspection_logs").getJSONObject(0);
        assertEquals(0, sent.getIntValue("normal"));
        assertEquals("通道堆放杂物", sent.getString("remark"));
        assertEquals(0, sent.getIntValue("situation"));
        assertEquals(1, sent.getJSONArray("photos").size());
        assertEquals(1, sent.getJSONArray("videos").size());
        assertEquals(3, sent.getJSONArray("voices").getJSONObject(0).getIntValue("type"));
        assertTrue(sent.getString("signature").startsWith(server.domain()));
    }

    @Test
    public void anAbnormalItemAsksForTheCameraFirstThenTakesThePhoto() throws Exception {
        // CAMERA is denied for this test only, undoing setUp's grant, so the photo tap must first
        // request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The item screen is built directly from an empty InspectionLog under "info", with no task
        // behind it.
        Activity item = Robolectric.buildActivity(InspectionPatrolActivity.class,
                new Intent().putExtra("info", new com.dalbevik.patrol.model.entity.InspectionLog())).setup().get();
        item.findViewById(R.id.tv_photo).performClick();
        // The permission request is answered by hand. CAMERA is granted in the shadow first, and
        // then onRequestPermissionsResult receives the request code, the permissions and a result
        // of 0 (PERMISSION_GRANTED). After that the capture intent must be started.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(item).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        item.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(item).getAction());
    }

    // ---- skip a task site with a reason, photo, voice and signature ----

    @Test
    public void skipATaskSiteWithAReasonPhotoVoiceAndSignature() throws Exception {
        // Set before the skip screen opens. With the value "1", the photo tap is expected to open
        // PhotoPickActivity, as asserted below.
        SharedPrefs.putString("user_org_patrol_choose_photo", "1");
        JSONObject task = task(0, site("仓库"));
        Activity route = openRoute(synced(task));
        RecyclerView list = route.findViewById(R.id.rv);
        waitFor(() -> row(list, 0) != null);
        // Tapping the row opens a dialog. Its left button leads to the skip screen, while
        // patrolSite uses the right button to patrol.
        row(list, 0).performClick();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_left).performClick();
        Intent skipIntent = started(route);
        Activity skip = Robolectric.buildActivity(SiteSkipEditActivity.class, skipIntent).setup().get();

        skip.findViewById(R.id.tv_photo).performClick();
        Intent pick = started(skip);
        assertEquals(PhotoPickActivity.class.getName(), pick.getComponent().getClassName());
        PhotoInfo photo = new PhotoInfo();
        photo.path = localFile("door.jpg", jpeg()).path;
        ArrayList<PhotoInfo> picked = new ArrayList<>(Collections.singletonList(photo));
        // The picker's selection is returned as an ArrayList<PhotoInfo> under "key_selected".
        shadowOf(skip).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key_selected", picked));
        skip.findViewById(R.id.tv_voice).performClick();                    // as the recorder hands it back
        Intent voice = started(skip);
        assertEquals(SiteVoiceAddActivity.class.getName(), voice.getComponent().getClassName());
        // The voice file is 4096 zero bytes with a duration of 2. Only its arrival in server.files
        // is checked.
        SiteFile sound = localFile("lock.mp3", new byte[4096]);
        sound.duration = 2;
        shadowOf(skip).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("info", sound));
        skip.findViewById(R.id.tv_signature).performClick();                // as the signature screen saves it
        Intent sign = started(skip);
        assertEquals(SignatureEditActivity.class.getName(), sign.getComponent().getClassName());
        // The signature screen's result is given as a "path" extra that points at a local image.
        shadowOf(skip).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("path", localFile("sign.png", jpeg()).path));
        ((RadioButton) skip.findViewById(R.id.rb_2)).setChecked(true);
        ((EditText) skip.findViewById(R.id.et_remark)).setText("门锁坏了");
        // rb_2 and the remark are set before the commit. The server's skip record must then carry
        // type 2, the remark and one photo.
        skip.findViewById(R.id.tv_top_commit).performClick();
        waitFor(skip::isFinishing);

        // The skip is found by task id among server.skips. get() throws if none was stored.
        JSONObject kept = server.skips.values().stream().filter(k -> k.getLongValue("task_id") == task.getLongValue("task_id")).findFirst().get();
        assertEquals(2, kept.getIntValue("type"));
        assertEquals("门锁坏了", kept.getString("remark"));
        assertEquals(1, kept.getJSONArray("photos").size());
        assertTrue(server.files.values().stream().anyMatch(f -> f.getString("path").endsWith("lock.mp3")));
        // The same process value as after a patrol of the only site is expected once that site is
        // skipped.
        assertEquals(4, task.getIntValue("process"));
        // Delivering the skip screen's result to the route screen must make the row show the skip
        // status text.
        shadowOf(route).receiveResult(skipIntent, Activity.RESULT_OK, shadowOf(skip).getResultIntent());
        waitFor(() -> row(list, 0) != null);
        assertEquals(route.getString(R.string.site_log_skip_patrol), status(list, 0));
    }

    // ---- free patrol of a site outside any task; the patrol-frequency limit ----

    @Test
    public void freePatrolOfASiteOutsideAnyTask() throws Exception {
        // site() makes a site that is on no path. freePatrol reports on it by its id.
        JSONObject site = site("停车场");
        Activity issue = freePatrol(site.getLongValue("id"), null, true);
        assertEquals(issue.getString(R.string.toast_submit_success), toastText());
        // The log is found by site_id. It must carry the site's name, way 1, and the member from
        // setUp as the patroller.
        JSONObject log = server.siteLogs.values().stream().filter(l -> l.getLongValue("site_id") == site.getLongValue("id")).findFirst().get();
        assertEquals(site.getLongValue("id"), log.getLongValue("site_id"));
        assertEquals("停车场", log.getString("site_name"));
        assertEquals(1, log.getIntValue("way"));
        assertEquals(memberId, log.getLongValue("patrol_member_id"));
    }

    @Test
    public void aSitePatrolledTwiceInFiveMinutesIsRefusedAThirdTime() throws Exception {
        // The site is free-patrolled twice first. A task is then made over the same site.
        JSONObject site = site("配电房");
        freePatrol(site.getLongValue("id"), null, true);
        freePatrol(site.getLongValue("id"), null, true);
        Activity route = openRoute(synced(task(0, site)));
        RecyclerView list = route.findViewById(R.id.rv);
        waitFor(() -> row(list, 0) != null);
        // Drains every intent the free patrols queued, so that the null check after the tap sees
        // only what the tap itself started.
        while (shadowOf(route).getNextStartedActivity() != null) {
            // the free patrols' permission requests
        }
        row(list, 0).performClick();
        waitFor(() -> true);
        // The tap is refused with the too-frequent toast and no screen is started.
        assertEquals(route.getString(R.string.tips_patrol_too_frequently), toastText());
        assertNull(shadowOf(route).getNextStartedActivity());
    }

    @Test
    public void aRefusedSitePickInAFreeReportKeepsTheOpenLogsVoice() throws Exception {
        // This item is created with type "1" and no options.
        await(api.addInspection(SafeJsonObject.create().putObject("name", "排水沟").putObject("type", "1")
                .putObject("tutorial", "").putObject("options", new org.json.JSONArray())));
        long drainId = await(api.searchInspectionTypes("排水沟")).data.get(0).inspections.get(0).id;
        // The user's department id is sent as a string, like the inspection ids.
        String department = "" + SharedPrefs.getLong("user_department_id");
        // The QR serial uses System.nanoTime() so it differs between runs. The site gets two
        // items, and the second is the drain item just created.
        await(api.addSite(SafeJsonObject.create().putObject("name", "车库").putObject("qrcode_serial_number", "QR" + System.nanoTime())
                .putObject("group_id", 0).putObject("inspections", new org.json.JSONArray()
                        .put(new org.json.JSONObject().put("inspection_id", "1").put("department_id", department))
                        .put(new org.json.JSONObject().put("inspection_id", "" + drainId).put("department_id", department)))));
        // This site is patrolled twice so that picking it later is refused.
        JSONObject busy = site("配电房");
        freePatrol(busy.getLongValue("id"), null, true);
        freePatrol(busy.getLongValue("id"), null, true);
        // The free report opens with no extras. pickSite chooses the two-item site from the
        // title's site list.
        Activity issue = Robolectric.buildActivity(IssueAddActivity.class, new Intent()).setup().get();
        pickSite(issue, "车库");
        waitFor(() -> issue.findViewById(R.id.rb_2) != null);
        issue.findViewById(R.id.rb_2).performClick();                        // the first item abnormal, with a voice
        waitFor(() -> true);
        itemRow(issue).findViewById(R.id.tv_status).performClick();
        Intent itemIntent = started(issue);
        Activity item = Robolectric.buildActivity(InspectionPatrolActivity.class, itemIntent).setup().get();
        item.findViewById(R.id.tv_voice).performClick();
        Intent voice = started(item);
        SiteFile sound = localFile("drain.mp3", new byte[4096]);            // as the recorder hands it back
        sound.duration = 2;
        // The voice comes back under "info". The remark is then set, and the item result is passed
        // to the report screen.
        shadowOf(item).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("info", sound));
        ((EditText) item.findViewById(R.id.et_remark)).setText("积水");
        item.findViewById(R.id.tv_top_commit).performClick();
        shadowOf(issue).receiveResult(itemIntent, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        issue.findViewById(R.id.tv_top_commit).performClick();               // stops at the second item, unanswered
        waitFor(() -> true);
        assertFalse(issue.isFinishing());

        // Switching to the busy site must be refused with the too-frequent toast, and the voice
        // file of the unsent log must still exist on disk.
        pickSite(issue, "配电房");
        assertEquals(issue.getString(R.string.tips_patrol_too_frequently), toastText());
        assertTrue(new File(sound.path).exists());
    }

    /** Taps the free report's title and picks this site in the site list it opens. */
    private static void pickSite(Activity issue, String name) throws InterruptedException {
        // Tapping the title opens a dialog. The wait lasts until the dialog is showing and holds a
        // RecyclerView.
        issue.findViewById(R.id.tv_top_title).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class) != null);
        RecyclerView sites = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Scans rows upward from 0, waiting for each to be bound, and clicks the first whose
        // tv_name equals name. The loop has no bound of its own and returns only on a match.
        for (int i = 0; ; i++) {
            // Copied into an effectively final local so that the lambda can capture it.
            int position = i;
            waitFor(() -> row(sites, position) != null);
            if (name.equals(((TextView) row(sites, i).findViewById(R.id.tv_name)).getText().toString())) {
                row(sites, i).performClick();
                waitFor(() -> true);
                return;
            }
        }
    }

    // ---- temporary task ----

    @Test
    public void patrolATemporaryTaskWithItsLocation() throws Exception {
        // made as the temporary-task form sends it: for today, its position to be taken, its remark the item to check
        await(api.addTempTask(SafeJsonObject.create().putObject("date_stamps", new org.json.JSONArray().put(day(0)))
                .putInt("start_minute", 0).putInt("end_minute", 23 * 60 + 59)
                .putObject("patrol_member_ids", new org.json.JSONArray().put(memberId)).putInt("position", 1)
                .putObject("remark", "门窗关闭").putObject("address", "临时点").putInt("latitude", 0).putInt("longitude", 0)
                .putObject("photos", new org.json.JSONArray())));
        // end_minute 23·60+59 = 1439 covers the whole day of day(0). The task is taken as the
        // first server task with this member as patroller, so the test assumes the member has no
        // other task.
        JSONObject task = server.tasks.values().stream().filter(t -> t.getLongValue("patrol_member_id") == memberId).findFirst().get();
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View tab = patrolTab(main);
        // The patrol tab's temporary-patrol button must become visible before it is tapped.
        waitFor(() -> tab.findViewById(R.id.tv_task_temp_patrol).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tv_task_temp_patrol).performClick();
        Intent intent = started(main);
        // The started intent asks for a location with needLocation true. The fix is then passed in
        // directly.
        assertTrue(intent.getBooleanExtra("needLocation", false));
        Activity temp = Robolectric.buildActivity(TaskTempPatrolActivity.class, intent).setup().get();
        ((TaskTempPatrolActivity) temp).onLocationChanged(fix(22.5431, 113.9298));
        tapNormal(temp);
        temp.findViewById(R.id.tv_top_commit).performClick();
        waitFor(temp::isFinishing);

        // Exactly one log exists for the task. Its first item is normal and it carries the fix's
        // address.
        JSONObject sent = only(server.siteLogs.values(), task.getLongValue("task_id"));
        assertEquals(1, sent.getJSONArray("inspection_logs").getJSONObject(0).getIntValue("normal"));
        assertEquals("广东省深圳市南山区科技园路1号", sent.getString("patrol_address"));
        // The task is read back through the API, as the app reads it, instead of from
        // server.tasks.
        TaskInfo done = await(api.getTask(task.getLongValue("task_id"))).data;     // as the app reads it back
        assertTrue(done.site_logs.get(0).patrol_stamp > 0);
        assertEquals(4, done.process);
    }

    @Test
    public void aTemporaryTaskDeletedOnTheServerDropsItsCachedPatrolOnTheNextSync() throws Exception {
        await(api.addTempTask(SafeJsonObject.create().putObject("date_stamps", new org.json.JSONArray().put(day(0)))
                .putInt("start_minute", 0).putInt("end_minute", 23 * 60 + 59)
                .putObject("patrol_member_ids", new org.json.JSONArray().put(memberId)).putInt("position", 0)
                .putObject("remark", "门窗关闭").putObject("address", "临时点").putInt("latitude", 0).putInt("longitude", 0)
                .putObject("photos", new org.json.JSONArray())));
        // Same lookup by member as in the previous test; only the task id is kept.
        long taskId = server.tasks.values().stream().filter(t -> t.getLongValue("patrol_member_id") == memberId)
                .findFirst().get().getLongValue("task_id");
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        View tab = patrolTab(main);
        waitFor(() -> tab.findViewById(R.id.tv_task_temp_patrol).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.tv_task_temp_patrol).performClick();
        Activity temp = Robolectric.buildActivity(TaskTempPatrolActivity.class, started(main)).setup().get();
        ConnectivityManager network = (ConnectivityManager) temp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline submit.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);                     // patrolled offline: kept on the device
        tapNormal(temp);
        temp.findViewById(R.id.tv_top_commit).performClick();
        // No wait is used: offline, the submit must already show the cached-patrol toast and leave
        // a record in SitePatrolDao.
        assertEquals(temp.getString(R.string.toast_cache_inspection), toastText());
        assertTrue(SitePatrolDao.hasPatrolRecords(taskId));

        // The network is restored and the task is then deleted on the server before any sync runs,
        // so the cached patrol refers to a task that no longer exists.
        shadowOf(network).setActiveNetworkInfo(online);
        await(api.deleteTemporaryTask(taskId));                           // meanwhile a dispatcher deletes the task
        // Creating SyncService and then sending the cache_commit broadcast is the path this test
        // expects to start the upload of cached patrols.
        Robolectric.buildService(SyncService.class).create();             // as MainActivity starts it
        temp.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.cache_commit"));
        NotificationManager notices = (NotificationManager) temp.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> true);                                              // the sync starts, with its notice
        // Waits until notification 2 is gone or no longer shows the syncing text. After that the
        // cached record must be gone and no notification 2 may remain.
        waitFor(() -> shadowOf(notices).getNotification(2) == null
                || !"正在同步数据...".contentEquals(shadowOf(shadowOf(notices).getNotification(2)).getContentText()));
        assertFalse(SitePatrolDao.hasPatrolRecords(taskId));               // the server's "no such task" drops it
        assertNull(shadowOf(notices).getNotification(2));                 // and no retry is offered
    }

    // ---- the patrol tab: choose the current task, open its route ----

    @Test
    public void chooseTheCurrentTaskOnThePatrolTabAndOpenItsRoute() throws Exception {
        // The first task starts at minute 0 and the second at minute 1, so the first is the first
        // one due and is the one the tab shows.
        JSONObject first = task(0, site("甲点"));
        JSONObject second = task(0, site("乙点"));
        // nothing is stored on the device yet: the tab's first open fetches the waiting tasks; as on
        // a phone, storing them takes longer than handing the answer to the screen (the store is held)
        Activity main;
        // Holding the monitor of TaskListDao.class blocks any code that synchronizes on that
        // monitor until the block ends. Meanwhile the main looper is idled repeatedly for about
        // 1000 ms, so the screen's queued work runs while storing is held back.
        synchronized (TaskListDao.class) {
            main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until; ) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        View view = patrolTab(main);
        TextView name = view.findViewById(R.id.tv_task_name);
        waitFor(() -> first.getString("name").equals(name.getText().toString()));

        // Opens the task switch dialog and picks row 1, the second task. The dialog's right button
        // confirms, after which the shown name and the current_task_id preference must follow the
        // choice.
        view.findViewById(R.id.tv_task_switch).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class) != null);
        RecyclerView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> row(choices, 1) != null);
        row(choices, 1).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        assertEquals(second.getString("name"), name.getText().toString());
        assertEquals(second.getLongValue("task_id"), SharedPrefs.getLong("current_task_id"));

        // Tapping the task card must start TaskPatrolActivity with the chosen task under "info".
        // The route screen then shows its name and progress 0/1.
        view.findViewById(R.id.layout_task).performClick();
        Intent route = started(main);
        assertEquals(TaskPatrolActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(second.getLongValue("task_id"), ((TaskInfo) route.getSerializableExtra("info")).task_id);
        Activity routeScreen = Robolectric.buildActivity(TaskPatrolActivity.class, route).setup().get();
        assertEquals(second.getString("name"), ((TextView) routeScreen.findViewById(R.id.tv_top_title)).getText().toString());
        assertEquals("0/1", ((TextView) routeScreen.findViewById(R.id.tv_progress)).getText().toString());
    }

    // ---- helpers: sites, paths and tasks made through the app's own calls, stored on the device as its sync stores them ----

    private JSONObject site(String name) throws Exception {
        // addQrSite returns the key of the new site in server.sites.
        return server.sites.get(addQrSite(name));
    }

    /**
     * Today's task of this member on a new path over these sites, made as the path and task screens make them;
     * each later task starts a minute later, so the first one made is the first one due.
     */
    private JSONObject task(int inOrder, JSONObject... sites) throws Exception {
        // Site ids in argument order form the new path's site list.
        org.json.JSONArray siteIds = new org.json.JSONArray();
        for (JSONObject site : sites) {
            siteIds.put(site.getLongValue("id"));
        }
        // ++nextId runs before use, so every path gets a new name.
        long pathId = await(api.createPath("一号路线" + (++nextId), siteIds)).data.id;
        // date_stamps holds only day(0), and end_minute 1439 keeps the task open until the end of
        // that day.
        await(api.addDayTask(SafeJsonObject.create().putObject("date_stamps", new org.json.JSONArray().put(day(0)))
                .putLong("path_id", pathId).putObject("site_ids", new org.json.JSONArray())
                .putInt("start_minute", tasksMade).putInt("end_minute", 23 * 60 + 59)
                .putObject("patrol_member_ids", new org.json.JSONArray().put(memberId)).putInt("passive", 0)
                .putInt("count", 1).putInt("in_order", inOrder).putInt("position", 0)
                .putObject("remark", "").putObject("photos", new org.json.JSONArray())));
        // Incremented only after the task has been added, so this task used the old count as its
        // start minute.
        tasksMade++;
        // Each call creates a new path, so path_id picks out this call's task. get() throws if
        // none is found.
        return server.tasks.values().stream().filter(t -> t.getLongValue("path_id") == pathId).findFirst().get();
    }

    /** The task as the patrol tab's refresh stores it on the device. */
    private TaskInfo synced(JSONObject record) throws Exception {
        // The task-list refresh is awaited before the task is read from the device's TaskDao.
        await(api.refreshTaskList());
        return TaskDao.getTask(record.getLongValue("task_id"));
    }

    /** The patrol tab of the main screen. */
    private static View patrolTab(Activity main) {
        // Returns the view of the first PatrolTaskFragment among the activity's support fragments,
        // and fails with an AssertionError when none is attached.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PatrolTaskFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no patrol tab");
    }

    /** The route screen as the patrol tab's task card opens it (the tab's current task). */
    private Activity openRoute(TaskInfo task) {
        // The route screen is given the device's first pending task, not the argument. The
        // assertion makes sure the two are the same, so with several due tasks only the first can
        // be opened this way.
        TaskInfo current = TaskListDao.getFirstPendingTask();
        assertEquals(task.task_id, current.task_id);
        Intent intent = new Intent().putExtra("info", current);
        return Robolectric.buildActivity(TaskPatrolActivity.class, intent).setup().get();
    }

    /** Taps the site row and chooses to patrol it. */
    private Intent patrolSite(Activity route, int position) throws InterruptedException {
        RecyclerView list = route.findViewById(R.id.rv);
        // Waits for the row, taps it, confirms with the dialog's right button and returns the
        // intent the route screen started.
        waitFor(() -> row(list, position) != null);
        row(list, position).performClick();
        tapRight(ShadowDialog.getLatestDialog());
        return started(route);
    }

    private static AMapLocation fix(double latitude, double longitude) {
        // Error code 0 marks a successful fix. The province, city, district and address fields
        // supply the patrol address that tests compare with.
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setErrorCode(0);
        location.setProvince("广东省");
        location.setCity("深圳市");
        location.setDistrict("南山区");
        location.setAddress("广东省深圳市南山区科技园路1号");
        return location;
    }

    /** Marks the first inspection item normal. */
    private static void tapNormal(Activity screen) throws InterruptedException {
        // Waits for rb_1 of the first item row and then clicks it.
        waitFor(() -> screen.findViewById(R.id.rb_1) != null);
        ((RadioButton) screen.findViewById(R.id.rb_1)).performClick();
    }

    private static JSONObject only(Iterable<JSONObject> logs, long taskId) {
        // found starts as null. A second match fails assertNull, and no match fails assertNotNull.
        JSONObject found = null;
        for (JSONObject log : logs) {
            if (log.getLongValue("task_id") == taskId) {
                assertNull(found);
                found = log;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static byte[] jpeg() {
        // A 40×30 ARGB_8888 bitmap filled with one colour and compressed as JPEG at quality 90.
        // Its bytes are used wherever an image file is needed.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static SiteFile localFile(String name, byte[] bytes) throws IOException {
        // The bytes are written to the app's cache directory, overwriting any file of the same
        // name. The SiteFile gets status 1 and the canonical path; callers set fields such as
        // duration or thumbnail themselves.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        SiteFile siteFile = new SiteFile();
        siteFile.status = 1;
        siteFile.path = file.getCanonicalPath();
        return siteFile;
    }
}
