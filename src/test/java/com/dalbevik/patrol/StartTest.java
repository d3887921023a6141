package com.dalbevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.res.ViewIdResources;

import com.dalbevik.libs.entity.AppUpdateInfo;
import com.dalbevik.libs.utils.AppUpdateService;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.SyncService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.GuideActivity;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.activity.PrivacyActivity;
import com.dalbevik.patrol.ui.activity.SplashActivity;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.StandInServer;

/** The start as Android runs it: the manifest's Application, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The handle is kept so tests can read the SMS code the server issued and can publish or
        // clear a version; connect also resets the app's settings and client to point at it.
        server = StandIn.connect();
        Application app = RuntimeEnvironment.getApplication();
        // Storage access is granted before any screen opens, so checks for these two permissions
        // find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls the activity's started intents, idling the main looper each round, and returns the
     * first that appears; getNextStartedActivity removes what it returns, so successive calls walk
     * through the starts in order. StandIn.waitFor fails with "timed out" after 15 seconds.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIn.waitFor(() -> {
            next.set(shadow.getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    @Test
    public void freshInstallGoesThroughPrivacyAndGuideToLogin() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no stored preferences the first screen splash starts is the privacy screen.
        Intent privacyIntent = next(splash);
        assertEquals(PrivacyActivity.class.getName(), privacyIntent.getComponent().getClassName());

        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class, privacyIntent).setup().get();
        privacy.findViewById(R.id.tv_agree).performClick();
        // The privacy screen's result is not routed to splash on its own, so its code and intent
        // are handed over here, as if splash had received the answer.
        shadowOf(splash).receiveResult(privacyIntent, shadowOf(privacy).getResultCode(),
                shadowOf(privacy).getResultIntent());

        // the update check answers "no newer version", then the guide opens on a first run
        Intent guideIntent = next(splash);
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        ViewPager pager = findPager(guide.getWindow().getDecorView());
        // Jumps straight to the last page (for 3 pages, index 2); the idle that follows lets the
        // pager lay that page out before its children are read.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clicks each page view that has a click listener, which is how the guide moves on; pages
        // without one are skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                pager.getChildAt(i).performClick();
            }
        }
        assertEquals(LoginActivity.class.getName(), next(guide).getComponent().getClassName());
    }

    @Test
    public void savedCredentialsOfAMemberOpenTheMainScreen() throws Exception {
        // an account with an organisation on the stand-in, made through the app's own calls
        PatrolApiClient api = PatrolApiClient.getInstance();
        AtomicReference<Object> done = new AtomicReference<>();
        // The invite code is awaited on its own so the server holds a code for this number before
        // registration asks for it; done is then cleared so the next wait sees only the chain's
        // outcome.
        api.sendInviteCode("86", "13800000001").subscribe(r -> done.set(r), done::set);
        StandIn.waitFor(() -> done.get() != null);
        done.set(null);
        // Registration, sign-in and organisation creation run one after another through flatMap;
        // the last result or the first error ends up in done.
        api.registerAccount("86", "13800000001", "secret1", server.smsCodeFor("86", "13800000001"))
                .flatMap(r -> api.loginByAccount("86", "13800000001", "secret1"))
                .flatMap(r -> api.createOrganization(new JSONObject().put("name", "一号仓库")))
                .subscribe(done::set, done::set);
        StandIn.waitFor(() -> done.get() != null);
        // Both callbacks write to the same reference, so checking the class tells a successful
        // HttpResult from a Throwable; the creator's role_id is then expected to be 5.
        assertEquals(HttpResult.class, done.get().getClass());
        assertEquals(5, ((HttpResult<MemberInfo>) done.get()).data.role_id);

        // The preferences a saved auto-login of this account would hold: privacy accepted,
        // guide_version stored, login type 0 with country code, account and password.
        PrivacyActivity.markPrivacyAccepted();
        SharedPrefs.putInt("guide_version", 163);
        SharedPrefs.putBoolean("auto_login", true);
        SharedPrefs.putInt("user_login_type", 0);
        SharedPrefs.putString("user_country_code", "86");
        SharedPrefs.putString("user_account", "13800000001");
        SharedPrefs.putString("user_pwd", "secret1");

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent mainIntent = next(splash);
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        // the main screen opens with its three tabs and starts the background sync
        Activity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // A waitFor whose condition is always true idles the main looper exactly once, letting
        // posted start-up work run before the pager is read.
        StandIn.waitFor(() -> true);
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(SyncService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
        // 200 × 1024 = 204,800 random bytes from the fixed seed 7, so the published file is the
        // same each run and can be compared byte for byte after the download.
        byte[] apk = new byte[200 * 1024];
        new java.util.Random(7).nextBytes(apk);
        server.publishVersion(200, "2.0.0", "修复已知问题", apk);
        // Android's part: a bind to the downloader's service reaches the binder of the service the manifest declares
        Application app = RuntimeEnvironment.getApplication();
        // The bind is resolved against the manifest, the declared service class is built and
        // created, and its onBind binder is registered for this intent, so the downloader's bind
        // reaches a running service.
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        android.content.pm.ServiceInfo declared = app.getPackageManager().resolveService(bind, 0).serviceInfo;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), Robolectric.buildService(
                Class.forName(declared.name).asSubclass(android.app.Service.class), bind).create().get().onBind(bind));
        try {
            PrivacyActivity.markPrivacyAccepted();
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The offer dialog appears only after the update check has answered; its title must
            // name version 2.0.0 and its right button accepts.
            StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) offer.findViewById(ViewIdResources.tv_dialog_title)).getText().toString().contains("2.0.0"));
            offer.findViewById(ViewIdResources.btn_dialog_right).performClick();
            // off Wi-Fi a second dialog asks before using mobile data
            Dialog latest = ShadowDialog.getLatestDialog();
            // When the latest dialog is still the offer, no second question was asked and nothing
            // more is tapped.
            if (latest != offer) {
                latest.findViewById(ViewIdResources.btn_dialog_right).performClick();
            }
            Intent start = shadowOf(splash).getNextStartedService();
            assertEquals(AppUpdateService.class.getName(), start.getComponent().getClassName());
            // The download target comes from the AppUpdateInfo the splash put in the service
            // intent; the finished file is read back from that same path.
            AppUpdateInfo info = (AppUpdateInfo) start.getSerializableExtra("info");
            // the device has room for it
            org.robolectric.shadows.ShadowStatFs.registerStats(new java.io.File(info.filePath).getParentFile(), 1000, 1000, 1000);
            // The update service is built from the intent splash started and given one start
            // command (flags 0, start id 1), which begins the download.
            Robolectric.buildService(AppUpdateService.class, start).create().startCommand(0, 1);
            // the file lands where the downloader puts it; the finish reaches the notification,
            // the installer and the splash's ring (a tap installs)
            android.app.NotificationManager notes = (android.app.NotificationManager)
                    app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // the downloader hands its messages on with a short delay: the main looper's clock moves
            StandIn.waitFor(() -> {
                // Each poll moves the main looper's clock 50 ms so delayed messages fall due; the
                // wait ends once notification id 1 carries the finished-download text.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                android.app.Notification note = shadowOf(notes).getNotification(1);
                return note != null && "下载已完成，点击安装".equals(note.extras.getString(android.app.Notification.EXTRA_TEXT));
            });
            assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(new java.io.File(info.filePath).toPath())));
            // On completion splash has started an activity typed as an Android package archive,
            // the install request.
            assertEquals("application/vnd.android.package-archive", StandIn.next(splash).getType());
            StandIn.waitFor(() -> splash.findViewById(R.id.ringBar).hasOnClickListeners());
        } finally {
            // The published version is removed even when an assertion fails, because the server is
            // shared by every later test and their update checks must find no newer version.
            server.latestVersion.clear();
        }
    }

    /**
     * Depth-first search of the view tree returning the first ViewPager found, or null when there
     * is none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager pager = findPager(group.getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
