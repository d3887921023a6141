/*
 * Startup screen that runs privacy consent, the storage permission, the update check and login in
 * sequence before moving on. onCreate either opens the privacy screen for a result or goes
 * straight to StoragePermissionHelper. Once storage access is granted, checkAppUpdate asks for an
 * update, and an error or a postponed update leads to navigateNext, which picks the guide, the
 * login screen or the main screens from saved preferences. While an update downloads, a broadcast
 * receiver drives the circular progress bar and its retry and install taps. jumpTo keeps the
 * splash visible for at least one second after the update check started.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.entity.AppUpdateInfo;
import com.dalbevik.libs.utils.AppUpdateDownloader;
import com.dalbevik.libs.utils.AppUpdateService;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.CircularProgressBar;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.AppUpdateClient;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;

import photo.provider.FileUriHelper;
import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;

import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {

    /**
     * Hidden until an update dialog is shown. Its visibility also decides what the back key does.
     */
    private CircularProgressBar progressBar;
    /**
     * Set when the update check starts. jumpTo measures its one-second minimum from this time.
     */
    private long startTime;
    /**
     * Handles the four download actions added to the filter in onCreate: progress, error, cancel
     * and finish.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalbevik.patrol.test.action.update.apk.update".equals(action)) {
                AppUpdateInfo info = (AppUpdateInfo) intent.getSerializableExtra("info");
                // Percentage from the two sizes; the 100L makes the product long. For example, 512
                // of 2048 bytes gives 51200 / 2048 = 25, shown as 25%.
                int p = (int) (info.currentSize * 100L / info.totalSize);
                progressBar.setProgress(p);
                progressBar.setText(String.format("%d%%", p));
            } else if ("com.dalbevik.patrol.test.action.update.apk.error".equals(action)) {
                progressBar.setText(context.getString(R.string.retry));
                // After an error, the bar turns into a retry button.
                progressBar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The listener is cleared first, so one tap sends exactly one resume
                        // broadcast. A later error sets the listener again.
                        progressBar.setOnClickListener(null);
                        sendBroadcast(new Intent("com.dalbevik.patrol.test.action.update.apk.resume"));
                    }

                });
            } else if ("com.dalbevik.patrol.test.action.update.apk.cancel".equals(action)) {
                // A cancelled download finishes the splash.
                finish();
            } else if ("com.dalbevik.patrol.test.action.update.apk.finish".equals(action)) {
                progressBar.setText(context.getString(R.string.installation));
                progressBar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The install action is broadcast only when the install permission check
                        // passes.
                        if (AppUpdateDownloader.checkInstallPermission(context, true)) {
                            sendBroadcast(new Intent("com.dalbevik.patrol.test.action.update.apk.install"));
                        }
                    }

                });
            }
        }

    };

    /**
     * Picks the next screen. The guide comes first. Otherwise, saved auto-login with login type 0
     * or 1 logs in again using a non-empty country code, account and password, and type 1 without
     * them can fall back to a saved token. Auto-login off, any other login type, an empty value or
     * a failed request ends on the login screen.
     */
    private void navigateNext() {

        if (GuideActivity.shouldShowGuide()) {
            jumpTo(GuideActivity.class);
        } else {
            String countryCode = SharedPrefs.getString("user_country_code");
            String account = SharedPrefs.getString("user_account");
            String pwd = SharedPrefs.getString("user_pwd");
            boolean autoLogin = SharedPrefs.getBoolean("auto_login");
            if (autoLogin) {
                int loginType = SharedPrefs.getInt("user_login_type");
                if (loginType == 0) {
                    if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                        // The login and the user-info refresh run one after the other through
                        // flatMap, so onNext sees only the refresh result.
                        PatrolApiClient.getInstance()
                                .loginCached(countryCode, account, pwd)
                                .compose(bindLifecycle())
                                .flatMap(result -> {
                                    return PatrolApiClient.getInstance().refreshUserInfoIfNeeded().compose(bindLifecycle());
                                })
                                .subscribe(new BaseSubscriber<HttpResult<UserInfo>>() {
                                    @Override
                                    public void onNext(HttpResult<UserInfo> result) {
                                        // The login type is stored again only after both requests
                                        // succeed.
                                        SharedPrefs.putInt("user_login_type", 0);
                                        // Users with no stored organization go to the
                                        // empty-organization screen instead of the main one.
                                        boolean anyOrg = OrganizationDao.hasAnyOrganization();
                                        if (anyOrg) {
                                            jumpTo(MainActivity.class);
                                        } else {
                                            jumpTo(OrgEmptyActivity.class);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        super.onError(t);
                                        jumpTo(LoginActivity.class);
                                    }

                                });
                    } else {
                        jumpTo(LoginActivity.class);
                    }
                } else if (loginType == 1) {
                    if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd)) {
                        PatrolApiClient.getInstance()
                                .loginCached(countryCode, account, pwd)
                                .compose(bindLifecycle())
                                .flatMap(result -> {
                                    return PatrolApiClient.getInstance().refreshUserInfoIfNeeded().compose(bindLifecycle());
                                })
                                .subscribe(new BaseSubscriber<HttpResult<UserInfo>>() {
                                    @Override
                                    public void onNext(HttpResult<UserInfo> result) {
                                        SharedPrefs.putInt("user_login_type", 1);
                                        boolean anyOrg = OrganizationDao.hasAnyOrganization();
                                        if (anyOrg) {
                                            jumpTo(MainActivity.class);
                                        } else {
                                            jumpTo(OrgEmptyActivity.class);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        super.onError(t);
                                        jumpTo(LoginActivity.class);
                                    }

                                });
                    } else {
                        // Type 1 without credentials refreshes user info with the saved token
                        // alone. An empty token goes to the login screen.
                        String token = SharedPrefs.getString("user_token");
                        if (TextUtils.isEmpty(token)) {
                            jumpTo(LoginActivity.class);
                        } else {
                            PatrolApiClient.getInstance()
                                    .refreshUserInfo()
                                    .compose(bindLifecycle())
                                    .subscribe(new BaseSubscriber<HttpResult<UserInfo>>() {
                                        @Override
                                        public void onNext(HttpResult<UserInfo> result) {
                                            boolean anyOrg = OrganizationDao.hasAnyOrganization();
                                            if (anyOrg) {
                                                jumpTo(MainActivity.class);
                                            } else {
                                                jumpTo(OrgEmptyActivity.class);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            super.onError(t);
                                            jumpTo(LoginActivity.class);
                                        }

                                    });
                        }
                    }
                } else {
                    jumpTo(LoginActivity.class);
                }
            } else {
                jumpTo(LoginActivity.class);
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose between app settings, exit and
     * retry.
     */
    void showPermissionDeniedDialog() {

        MultiChoiceDialog dialog = new MultiChoiceDialog<>(context);
        dialog.setSingleChoiceDismiss(false);
        dialog.setTitleText(context.getString(R.string.access_request));
        dialog.setContentText(context.getString(R.string.tips_access_request_retry));
        dialog.setItems(new String[]{context.getString(R.string.application_details)});
        // The only list item opens this app's settings screen.
        dialog.setOnItemClickListener((d, position) -> {
            PermissionDialogs.openAppSettings(context);
            return true;
        });
        dialog.setLeftButton(context.getString(R.string.exit_app), d -> {
            finish();
            return true;
        });
        dialog.setRightButton(context.getString(R.string.retry), d -> {
            // Retry runs the whole permission check again, which leads to the update check once
            // access is granted.
            StoragePermissionHelper.checkStoragePermission(this);
            return true;
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1919, the install permission is checked again, this time passing false,
        // and the install action is broadcast when it passes.
        if (requestCode == 1919) {
            boolean allowed = AppUpdateDownloader.checkInstallPermission(context, false);
            if (allowed) {
                sendBroadcast(new Intent("com.dalbevik.patrol.test.action.update.apk.install"));
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                StoragePermissionHelper.checkStoragePermission(this);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // While the progress bar shows, the back key moves the user to the home screen instead of
        // finishing this screen.
        if (progressBar.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = (CircularProgressBar) findCachedView(R.id.ringBar);
        // INVISIBLE rather than GONE keeps the bar's layout space while it is hidden.
        progressBar.setVisibility(View.INVISIBLE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalbevik.patrol.test.action.update.apk.update");
        intentFilter.addAction("com.dalbevik.patrol.test.action.update.apk.cancel");
        intentFilter.addAction("com.dalbevik.patrol.test.action.update.apk.error");
        intentFilter.addAction("com.dalbevik.patrol.test.action.update.apk.finish");
        // Registered here and unregistered in onDestroy, so the receiver works for the screen's
        // whole life.
        registerReceiver(updateReceiver, intentFilter);
        // Privacy consent comes first. The storage check starts only after the privacy screen
        // returns RESULT_OK.
        boolean shouldShowAgreement = PrivacyActivity.needsPrivacyConsent();
        if (shouldShowAgreement) {
            startActivityForResult(new Intent(context, PrivacyActivity.class), 1);
        } else {
            StoragePermissionHelper.checkStoragePermission(this);
        }
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper ignores any request code other than its own.
        StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Refuse cancels the request and finishes the splash. Allow proceeds, which asks the system
     * for both storage permissions.
     */
    void showPermissionRationale(PermissionRequest request) {

        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.access_request));
        dialog.setContent(context.getString(R.string.tips_access_request));
        dialog.setLeftButton(context.getString(R.string.refuse), () -> {
            request.cancel();
            finish();
            return true;
        });
        dialog.setRightButton(context.getString(R.string.allow), () -> {
            request.proceed();
            return true;
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Checks updates.
     */
    void checkAppUpdate() {

        try {
            // Reads the installed version to send with the update check.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from Android P onward; older systems use the int
            // versionCode.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            // Starts the timer that jumpTo uses.
            startTime = System.currentTimeMillis();
            // The canonical path of the app directory is the download location. getCanonicalPath
            // can throw IOException, which is caught below.
            String downloadDir = FileUtils.getAppDir(context).getCanonicalPath();
            AppUpdateClient.getInstance()
                    .checkUpdate(false,
                                 downloadDir,
                                 getString(R.string.app_name),
                                 code,
                                 packageInfo.versionName)
                    .compose(bindLifecycle())
                    .subscribe(new BaseSubscriber<AppUpdateInfo>() {
                        @Override
                        public void onNext(AppUpdateInfo info) {
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            // leave full screen
                            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            getWindow().setAttributes(params);
                            showUpdateDialog(info);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A failed update check continues with the normal navigation.
                            super.onError(t);
                            navigateNext();
                        }

                    });
        } catch (Exception e) {
            // An exception here is only printed, and this method starts no navigation in that
            // case.
            e.printStackTrace();
        }
    }

    /**
     * Shows the same dialog as showPermissionDeniedDialog.
     */
    void showPermanentDenialDialog() {
        showPermissionDeniedDialog();
    }

    private void showUpdateDialog(AppUpdateInfo info) {

        // Making the bar visible also switches the back key to its home-screen behaviour.
        progressBar.setVisibility(View.VISIBLE);
        // Same percentage formula as the receiver. For example, 0 of 4096 bytes shows 0%.
        int p = (int) (info.currentSize * 100L / info.totalSize);
        progressBar.setProgress(p);
        progressBar.setText(String.format("%d%%", p));
        // A file that is already fully downloaded goes straight to the install dialog. Otherwise
        // the user is offered the download.
        if (info.currentSize == info.totalSize) {
            String fileName = info.fileName;
            CustomDialog dialog = new CustomDialog(context);
            String updateTitle = context.getString(R.string.tips_update);
            dialog.setTitleText(fileName + updateTitle);
            dialog.setContent(info.description);
            dialog.setRightButton(context.getString(R.string.installation), () -> {
                // The button's return value is whether the install permission was granted.
                boolean allowInstallation = AppUpdateDownloader.checkInstallPermission(context, true);
                if (allowInstallation) {
                    // install
                    File file = new File(info.filePath);
                    // Opens the file at filePath with the APK MIME type.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    FileUriHelper.startActivityForFile(context,
                                                  intent,
                                                  "application/vnd.android.package-archive",
                                                  file,
                                                  true);
                    // FileUriHelper.startActivityForFile runs before this and sets up the intent for
                    // the APK file. This line then launches the installer.
                    startActivity(intent);
                }
                return allowInstallation;
            });
            // For a mandatory update the left button finishes the splash. Otherwise it postpones
            // the update and continues with navigateNext.
            dialog.setLeftButton(info.isMustUpdate
                                 ? context.getString(R.string.cancel)
                                 : context.getString(R.string.next_reminder), () -> {
                if (info.isMustUpdate) {
                    finish();
                } else {
                    navigateNext();
                }
                return true;
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(String.format(context.getString(R.string.tips_new_version),
                                              info.versionName));
            dialog.setContent(info.description);
            dialog.setRightButton(context.getString(R.string.update), () -> {
                // Any connection other than Wi-Fi counts as mobile data here.
                boolean mobile = !NetworkUtils.isWifiConnected(context);
                if (mobile) {
                    // Not on Wi-Fi: warn about mobile data usage first.
                    CustomDialog dlg = new CustomDialog(context);
                    dlg.setTitleText(context.getString(R.string.tips));
                    dlg.setContent(String.format(context.getString(R.string.tips_moble_traffic),
                                                 Formatter.formatFileSize(context, info.totalSize)));
                    // Starts the same service as the Wi-Fi path, then dismisses the outer update
                    // dialog.
                    dlg.setRightButton(context.getString(R.string.download), () -> {
                        Intent intent1 = new Intent(context, AppUpdateService.class);
                        intent1.putExtra("info", info);
                        startService(intent1);
                        dialog.dismiss();
                        return true;
                    });
                    dlg.setLeftButton(context.getString(R.string.cancel), () -> true);
                    dlg.show();
                    // This branch returns false, unlike the Wi-Fi branch. The outer dialog is
                    // dismissed only from the warning's download button.
                    return false;
                }
                // On Wi-Fi: start the download directly.
                Intent intent = new Intent(context, AppUpdateService.class);
                // The whole AppUpdateInfo is passed under the info extra, the same key the
                // receiver reads from its broadcasts.
                intent.putExtra("info", info);
                startService(intent);
                return true;
            });
            // Same mandatory-or-later choice as in the install dialog.
            dialog.setLeftButton(info.isMustUpdate
                                 ? context.getString(R.string.cancel)
                                 : context.getString(R.string.next_reminder), () -> {
                if (info.isMustUpdate) {
                    finish();
                } else {
                    navigateNext();
                }
                return true;
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Opens cls and finishes the splash, but never sooner than one second after startTime. For
     * example, a call 300 ms after the check started waits 700 ms, while a call at 1500 ms opens
     * the screen at once.
     */
    public void jumpTo(Class<?> cls) {

        long now = System.currentTimeMillis();
        long diff = now - startTime;
        if (diff > 1000) {
            startActivity(new Intent(context, cls));
            finish();
        } else {
            Observable.timer(1000 - diff, TimeUnit.MILLISECONDS)
                    .compose(bindLifecycle())
                    .compose(PatrolRepository.schedulers())
                    .subscribe(new BaseSubscriber<Long>() {

                        @Override
                        public void onNext(Long aLong) {
                            startActivity(new Intent(context, cls));
                            finish();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // If the timer fails, the screen still opens, so startup continues
                            // anyway.
                            super.onError(t);
                            startActivity(new Intent(context, cls));
                            finish();
                        }

                    });
        }
    }
}
