/*
 * Downloads an update package with FileDownloader, acting as the task's listener and mirroring
 * each stage in one notification and in broadcasts scoped to this package. startDownload creates
 * the task. The started, progress, completed and error callbacks then rebuild the notification
 * under the same notificationId, so each replaces the last. completed checks the file's MD5
 * against updateInfo.fileMD5 off the main thread. On a match it shows the finished notification
 * and launches the installer; on a mismatch or failure it deletes the file and shows the error
 * notification. Taps and dismissals on the notifications send the cancel, install and resume
 * actions that AppUpdateService listens for.
 */
package com.dalbevik.libs.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.dalbevik.libs.activity.CancelUpdateActivity;
import com.dalbevik.libs.entity.AppUpdateInfo;

import app.res.DrawableResources;
import photo.picker.http.BaseSubscriber;
import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;

public class AppUpdateDownloader extends com.liulishuo.filedownloader.FileDownloadListener {

    private Context context;
    /**
     * Shared by every callback. progress writes totalSize and currentSize into it, and the same
     * object goes out as the info extra of each broadcast.
     */
    private AppUpdateInfo updateInfo;
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Every notification uses this id, so each new one replaces the one before, and cancelDownload
     * removes it.
     */
    private int notificationId = 1;
    /**
     * Null until startDownload runs; installApk treats null as a missing file.
     */
    private BaseDownloadTask downloadTask;

    public AppUpdateDownloader(Context context, int notificationId, AppUpdateInfo info){
        this.context = context;
        this.notificationId = notificationId;
        this.updateInfo = info;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Final state: a full progress bar and no auto-cancel. A tap sends the install action and a
     * dismissal sends the cancel action.
     */
    private void notifyDownloadComplete(){
        notification = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(updateInfo.fileName)
                .setContentText("下载已完成，点击安装")
                .setProgress(100, 100 , false)
                .setSmallIcon(DrawableResources.ic_launcher)
                .setOngoing(false)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX).setTicker("下载已完成，点击安装")
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .build();
        Intent cancelIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_CANCEL);
        cancelIntent.setPackage(context.getPackageName());
        // Both pending intents use request code 0, but their actions differ, so the system keeps
        // them apart. FLAG_UPDATE_CURRENT refreshes the extras of any existing match.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent installIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_INSTALL);
        installIntent.setPackage(context.getPackageName());
        notification.contentIntent = PendingIntent.getBroadcast(context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(notificationId, notification);

        // 下载完成
        Intent finishIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_FINISH);
        finishIntent.setPackage(context.getPackageName());
        finishIntent.putExtra("info", updateInfo);
        // Sent only to this package with updateInfo as info, after the notification has been
        // posted.
        context.sendBroadcast(finishIntent);
    }

    /**
     * startDownload must have run first. The existence check uses the task's target path, while
     * the install intent is built from updateInfo.filePath, the path given to setPath.
     * FileUriHelper fills in the data URI and the package-archive MIME type.
     */
    public void installApk(){
        if(downloadTask != null){
            if (new File(downloadTask.getTargetFilePath()).exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                photo.provider.FileUriHelper.setIntentDataAndType(context, intent, "application/vnd.android.package-archive",
                        new File(updateInfo.filePath), true);
                context.startActivity(intent);
            } else {
                // The task is paused before the error notification is shown; tapping that
                // notification sends the resume action.
                downloadTask.pause();
                notifyError("文件不存在，点击重新下载");
            }
        } else {
            notifyError("文件不存在，点击重新下载");
        }
    }

    private void notifyProgress(){
        long total = updateInfo.totalSize;
        long current = updateInfo.currentSize;
        // Percent computed in long arithmetic: current 512000 of total 2048000 gives 51200000 /
        // 2048000 = 25.
        int progress = (int)(current*100l/total);

        // Uses a different channel id from the start, finish and error notifications, and a tap
        // opens CancelUpdateActivity instead of sending a broadcast.
        notification = new NotificationCompat.Builder(context, "channel_dalbevik_silence")
                .setContentTitle(updateInfo.fileName)
                .setContentText("下载进度："+progress+"%")
                .setProgress(100, progress , false)
                .setSmallIcon(DrawableResources.ic_launcher)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        Intent intent = new Intent(context, CancelUpdateActivity.class);
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(notificationId, notification);

        Intent updateIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_UPDATE);
        updateIntent.setPackage(context.getPackageName());
        updateIntent.putExtra("info", updateInfo);
        context.sendBroadcast(updateIntent);
    }

    /**
     * With is_new true, any earlier file at updateInfo.filePath is deleted so the download starts
     * from zero; with false, the file is kept. The url becomes the task's tag and this object its
     * listener before start, so all the callbacks below come back here.
     */
    public void startDownload(boolean is_new){
        if(is_new){
            // 删除掉之前下载的
            File old = new File(updateInfo.filePath);
            if(old.exists()) old.delete();
        }
        BaseDownloadTask task = com.liulishuo.filedownloader.FileDownloader.getImpl()
                .create(updateInfo.url);
        task.setTag(updateInfo.url);
        task.setPath(updateInfo.filePath);
        task.setListener(this);
        downloadTask = task;
        downloadTask.start();
    }

    public void cancelDownload(){
        // The notification is removed before pausing. paused does nothing, so nothing posts it
        // again.
        notificationManager.cancel(notificationId);
        if(downloadTask != null)downloadTask.pause();
    }

    /**
     * Shows msg with the last known progress. A tap sends the resume action and a dismissal the
     * cancel action, and then the error action is broadcast with updateInfo.
     */
    private void notifyError(String msg){
        long total = updateInfo.totalSize;
        long current = updateInfo.currentSize;
        int progress = (int)(current*100l/total);
        notification = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(updateInfo.fileName)
                .setContentText(msg)
                .setProgress(100, progress , false)
                .setSmallIcon(DrawableResources.ic_launcher)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX).setTicker(msg)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .build();
        Intent cancelIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_CANCEL);
        cancelIntent.setPackage(context.getPackageName());
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_RESUME);
        intent.setPackage(context.getPackageName());
        notification.contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager.notify(notificationId, notification);
        Intent errorIntent = new Intent(INTENT_ACTION_GOT_NEW_VERSION_ERROR);
        errorIntent.setPackage(context.getPackageName());
        errorIntent.putExtra("info", updateInfo);
        context.sendBroadcast(errorIntent);
    }

    /**
     * Action names shared with AppUpdateService, which must use the same strings to receive them.
     */
    private static final String INTENT_ACTION_GOT_NEW_VERSION_CANCEL = "com.dalbevik.patrol.test.action.update.apk.cancel";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_RESUME = "com.dalbevik.patrol.test.action.update.apk.resume";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_ERROR = "com.dalbevik.patrol.test.action.update.apk.error";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_UPDATE = "com.dalbevik.patrol.test.action.update.apk.update";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_INSTALL = "com.dalbevik.patrol.test.action.update.apk.install";
    private static final String INTENT_ACTION_GOT_NEW_VERSION_FINISH = "com.dalbevik.patrol.test.action.update.apk.finish";

    @Override
    protected void started(BaseDownloadTask task) {
        long total = updateInfo.totalSize;
        long current = updateInfo.currentSize;
        int progress = (int)(current*100l/total);
        notification = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(updateInfo.fileName)
                .setContentText("下载进度："+progress+"%")
                .setProgress(100, progress , false)
                .setSmallIcon(DrawableResources.ic_launcher)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_MAX).setTicker("开始下载：" + updateInfo.fileName)
                .build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    protected void progress(BaseDownloadTask task, int current, int total) {
        // The library's byte counts are stored in updateInfo so that notifyProgress and the
        // broadcast extra both see them.
        updateInfo.totalSize = total;
        updateInfo.currentSize = current;
        notifyProgress();
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        File file = new File(task.getTargetFilePath());
        String remoteMD5 = updateInfo.fileMD5;
        io.reactivex.Observable.just(file)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(f -> remoteMD5.equals(Md5Utils.fileMd5(f)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if(result){
                            notifyDownloadComplete();
                            // 下载完成 直接调起安装
                            installApk();
                        } else {
                            // The mismatched file is deleted so that a later attempt does not
                            // reuse it.
                            file.delete();
                            notifyError("下载出错，请点击重试");
                        }
                    }

                    @Override
                    public void onError(Throwable throwMsg) {
                        throwMsg.printStackTrace();
                        file.delete();
                        notifyError("下载出错，请点击重试");
                    }
                });
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        e.printStackTrace();
        notifyError("下载出错，请点击重试");
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

    }

    @Override
    protected void warn(BaseDownloadTask task) {

    }

    private final static int INSTALL_PACKAGES_REQUESTCODE = 1919;
    /**
     * Returns whether this app may install packages; the result is always true below Android 8.0
     * (API 26), or when context or its PackageManager is null. When isRequest is true and the
     * permission is missing, it opens the system settings screen for this package. From an
     * Activity it uses startActivityForResult with INSTALL_PACKAGES_REQUESTCODE; otherwise it
     * starts the screen as a new task. The returned value is the one read before that screen
     * opens, so the caller must check again after the user returns.
     */
    public static boolean checkInstallPermission(Context context, boolean isRequest){
        // 安卓8.0以上系统才有的未知应用安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if(context == null) return true;
            PackageManager pm = context.getPackageManager();
            if(pm == null) return true;
            boolean haveInstallPermission2 = pm.canRequestPackageInstalls();
            if (isRequest && !haveInstallPermission2) {
                Uri selfPackageUri = Uri.parse("package:"+context.getPackageName());
                Intent intent2 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, selfPackageUri);
                if(context instanceof Activity) ((Activity) context).startActivityForResult(intent2, INSTALL_PACKAGES_REQUESTCODE);
                else{
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);
                }
            }
            return haveInstallPermission2;
        }
        return true;
    }
}
