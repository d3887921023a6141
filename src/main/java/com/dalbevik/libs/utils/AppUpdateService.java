/*
 * Foreground service that runs one AppUpdateDownloader at a time. Each start intent cancels any
 * current download and begins a fresh one from the AppUpdateInfo in its info extra. A receiver
 * registered in onCreate and removed in onDestroy handles the resume, cancel and install actions
 * that the downloader's notifications send.
 */
package com.dalbevik.libs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dalbevik.libs.base.ForegroundService;
import com.dalbevik.libs.entity.AppUpdateInfo;

public class AppUpdateService extends ForegroundService {
    private int notificationId = 1;
    private Context context;

    /**
     * Null until the first start intent that carries info, and replaced on each later one.
     */
    private AppUpdateDownloader updater;

    public AppUpdateService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logObject("UpdateService onCreate");
        context = getApplicationContext();
        IntentFilter updateApkIntentFilter = new IntentFilter();
        updateApkIntentFilter.addAction(INTENT_ACTION_GOT_NEW_VERSION_RESUME);
        updateApkIntentFilter.addAction(INTENT_ACTION_GOT_NEW_VERSION_CANCEL);
        updateApkIntentFilter.addAction(INTENT_ACTION_GOT_NEW_VERSION_INSTALL);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateReceiver, updateApkIntentFilter, RECEIVER_NOT_EXPORTED_FLAG);
        } else {
            registerReceiver(updateReceiver, updateApkIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        Logger.logObject("UpdateService onDestroy");
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            // Stops the earlier download and clears its notification before a new one starts.
            if(updater != null) updater.cancelDownload();
            AppUpdateInfo info = (AppUpdateInfo) intent.getSerializableExtra("info");
            if(info == null){
                ToastUtils.showToast("更新出错，请重试");
                // The service's own receiver gets this cancel action, cancels any earlier updater,
                // and calls stopSelf.
                sendBroadcast(new Intent(INTENT_ACTION_GOT_NEW_VERSION_CANCEL).setPackage(getPackageName()));
                return super.onStartCommand(intent, flags, startId);
            }
            updater = new AppUpdateDownloader(context, notificationId, info);
            // true deletes any earlier file at the target path before downloading.
            updater.startDownload(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String INTENT_ACTION_GOT_NEW_VERSION_RESUME = "com.dalbevik.patrol.test.action.update.apk.resume";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_CANCEL = "com.dalbevik.patrol.test.action.update.apk.cancel";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_INSTALL = "com.dalbevik.patrol.test.action.update.apk.install";
    // Context.RECEIVER_NOT_EXPORTED
    private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action that arrives before a download has been set up just stops the service.
            if(updater == null){
                stopSelf();
                return;
            }
            if(INTENT_ACTION_GOT_NEW_VERSION_RESUME.equals(action)){
                // false keeps the partial file at the target path.
                updater.startDownload(false);
            } else if(INTENT_ACTION_GOT_NEW_VERSION_CANCEL.equals(action)){
                updater.cancelDownload();
                stopSelf();
            } else if(INTENT_ACTION_GOT_NEW_VERSION_INSTALL.equals(action)){
                updater.installApk();
                // Closes system dialogs such as the notification shade once the installer is
                // launched.
                Intent wow = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                AppUpdateService.this.sendBroadcast(wow);
            }
        }

    };


}
