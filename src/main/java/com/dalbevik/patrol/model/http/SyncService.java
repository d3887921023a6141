/*
 * Runs in the background to push patrol records and problem comments captured offline to the
 * server, keep push delivery running, schedule reminders for upcoming tasks, and refresh the site
 * and inspection-type lists. The receiver registered in onCreate is the main entry point:
 * connectivity changes and app-internal broadcasts call keepPushAlive, scheduleTaskAlarms,
 * syncCache and the two fetch methods. syncCache runs five upload passes in a fixed order off the
 * calling thread, and the syncing flag stops two runs from overlapping. Each pass reads pending
 * rows from the local DAOs, uploads attached files, posts a JSON body, and changes the local rows
 * only after the server call returns without throwing. The notification id, the two timers and the
 * list of alarm intents are shared across these callbacks and released together in onDestroy.
 */
package com.dalbevik.patrol.model.http;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.dalbevik.libs.base.ForegroundService;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.CommentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.store.CommentDao;
import com.dalbevik.patrol.store.DatabaseHelper;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskAlarmDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.TaskAlarmActivity;

import photo.picker.http.BaseSubscriber;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds state for the life of the service: the notification slot, the two timers created by
 * keepPushAlive and scheduleTaskAlarms, and the alarms handed to AlarmManager, all of which
 * onDestroy releases.
 */
public class SyncService extends ForegroundService {
    /**
     * Application context set in onCreate; the notification builders, the network checks and the
     * alarm PendingIntents all use it, so none of them may run before onCreate.
     */
    private Context context;
    private NotificationManager notificationManager;
    /**
     * True while an upload run is in progress; set in syncCache and cleared on the empty-cache
     * shortcut and in both subscriber callbacks, so a run that never reaches either callback would
     * block every later sync.
     */
    private boolean syncing = false;
    /**
     * Replaced on each keepPushAlive call and released from its own callback, from keepPushAlive
     * and from onDestroy.
     */
    private Disposable pushTimer;
    private Disposable alarmTimer;
    /**
     * A single id is used for the progress and retry notifications, so each one replaces the
     * previous one and one cancel call removes whichever is showing.
     */
    private int notificationId = 0x2;
    private AlarmManager alarmManager;
    /**
     * Every PendingIntent registered with AlarmManager by scheduleTaskAlarms, kept so each refresh
     * and onDestroy can cancel exactly those alarms.
     */
    private ArrayList<PendingIntent> alarmIntents = new ArrayList<>();

    /**
     * Sends cached task patrols from SitePatrolDao.getSpotPatrolLogs, checking each task against
     * the server first so that sites the server already has are dropped locally instead of being
     * sent twice.
     */
    private void uploadPendingSiteLogs() {

        ArrayList<SiteLogInfo> siteLogs = SitePatrolDao.getSpotPatrolLogs();

        for (SiteLogInfo logInfo: siteLogs) {
            try {
                long taskId = logInfo.task_id;
                // The server copy of the task decides what still needs sending; if this request
                // throws, the outer catch skips the whole log and leaves the cache untouched for
                // the next run.
                TaskInfo taskInfo = PatrolApiClient.getInstance().getTemporaryTask(logInfo.patrol_org_id, taskId);

                // The task now belongs to a different member, so the cached patrols for it are
                // discarded rather than uploaded.
                if (taskInfo.patrol_member_id != logInfo.patrol_member_id) {
                    SitePatrolDao.deletePatrolsByTask(taskId);
                    continue;
                }

                // cleared as soon as one site of the task fails to upload
                boolean isSkip = true;
                // Walks the server's list of site logs, not the local rows, so only sites the
                // server still lists for this task are considered for upload.
                for (SiteLogInfo siteLogInfo: taskInfo.site_logs) {
                    try {
                        // A positive stamp means the server already records this site as
                        // patrolled, so the local copy is redundant and is deleted.
                        if (siteLogInfo.patrol_stamp > 0) {
                            SitePatrolDao.deletePatrolBySiteInTask(taskId, siteLogInfo.site_id);
                            continue;
                        }

                        // A site with no unfinished local record has nothing to send; skipping it
                        // does not clear isSkip.
                        SiteLogInfo unfinished = SitePatrolDao.getUnfinishedPatrol(taskId, siteLogInfo.site_id);
                        if (unfinished == null) {
                            continue;
                        }

                        // The body carries the task, site, stamp and location of the cached
                        // patrol, plus offline = 1, and one entry per inspection log in
                        // inspection_logs.
                        JSONObject params = new JSONObject();
                        params.put("current_organization_id", unfinished.patrol_org_id);
                        params.put("task_id", unfinished.task_id);
                        params.put("site_id", unfinished.site_id);
                        params.put("patrol_stamp", unfinished.patrol_stamp);
                        params.put("patrol_latitude", unfinished.patrol_latitude);
                        params.put("patrol_longitude", unfinished.patrol_longitude);
                        params.put("patrol_address", unfinished.patrol_address);
                        params.put("offline", 1);
                        JSONArray arrLogs = new JSONArray();
                        params.put("inspection_logs", arrLogs);

                        for (InspectionLog inspectionLog : unfinished.inspection_logs) {
                            try {
                                // Files are uploaded first because the JSON below reads each
                                // file's url afterwards; files whose url is still empty are left
                                // out of the arrays.
                                PatrolUtils.uploadSiteFiles(inspectionLog.photoFiles, inspectionLog.voiceFiles, inspectionLog.videoFiles, inspectionLog.signatureFiles, "");
                            } finally {
                                // Runs even when the upload throws, so whatever state the upload
                                // left on the objects is saved; the exception still reaches the
                                // site-level catch and clears isSkip.
                                SitePatrolDao.updatePatrolRecord(unfinished);
                            }
                            JSONObject objLog = new JSONObject();
                            arrLogs.put(objLog);

                            objLog.put("inspection_id", inspectionLog.inspection_id);
                            objLog.put("department_id", inspectionLog.department_id);
                            objLog.put("trace_department_id", inspectionLog.trace_department_id);
                            objLog.put("normal", inspectionLog.normal);
                            objLog.put("situation", inspectionLog.situation);
                            objLog.put("remark", inspectionLog.remark);

                            JSONArray arrPhotos = new JSONArray();
                            objLog.put("photos", arrPhotos);
                            for (SiteFile file : inspectionLog.photoFiles) {
                                if (!TextUtils.isEmpty(file.url)) {
                                    arrPhotos.put(file.url);
                                }
                            }
                            JSONArray arrVoices = new JSONArray();
                            objLog.put("voices", arrVoices);
                            for (SiteFile file : inspectionLog.voiceFiles) {
                                if (!TextUtils.isEmpty(file.url)) {
                                    arrVoices.put(file.url);
                                }
                            }
                            JSONArray arrVideos = new JSONArray();
                            objLog.put("videos", arrVideos);
                            for (SiteFile file : inspectionLog.videoFiles) {
                                if (!TextUtils.isEmpty(file.url)) {
                                    arrVideos.put(file.url);
                                }
                            }
                            // Starts empty; if several signature files have a url, the last one in
                            // the list is the one sent.
                            objLog.put("signature", "");
                            for (SiteFile file : inspectionLog.signatureFiles) {
                                if (!TextUtils.isEmpty(file.url)) {
                                    objLog.put("signature", file.url);
                                }
                            }
                        }

                        // The local patrol is deleted only after this call returns; if it throws,
                        // the cached record stays and the next sync tries again.
                        PatrolApiClient.getInstance().temporarySubmitCall(params);
                        //提交成功后删除巡查记录
                        SitePatrolDao.deletePatrolBySiteInTask(taskId, siteLogInfo.site_id);
                        // The cached data is copied onto the server's site log with update and
                        // saved through SiteLogDao, so the local task view reflects the submission
                        // without fetching the task again.
                        siteLogInfo.update(unfinished);
                        SiteLogDao.updateSiteLog(taskId, siteLogInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSkip = false;
                    }
                }
                // Reached with isSkip still true only when no site threw, and then every remaining
                // cached patrol for the task is deleted.
                if (isSkip) {
                    SitePatrolDao.deletePatrolsByTask(taskId);
                }
            } catch (Exception e) {
                // Catches failures of the task request or the deletes for this log only; the loop
                // goes on with the next cached log.
                e.printStackTrace();
            }
        }
    }

    /**
     * synchronized together with the syncing flag makes a second call return at once while a run
     * is active, whether it comes from the connectivity receiver or from the retry notification.
     */
    private synchronized void syncCache() {
        if (!syncing) {
            syncing = true;

            // With no cached patrol tasks and no cached problem comments there is nothing to
            // upload, so the flag is reset and any old notification removed without starting
            // background work.
            if (SitePatrolDao.countPatrolTasks() == 0 && CommentDao.countProblems() == 0) {
                syncing = false;
                notificationManager.cancel(notificationId);
                Logger.logObject("************无缓存，不用同步************");
                return;
            }

            // Progress notification under the shared id; it is later cancelled on success or
            // replaced by a retry notification.
            showNotification("巡查蝠", "正在同步数据...");

            // The value from Observable.just(syncing) is ignored by the lambda, which only runs the passes:
            // unassigned task sites first, then task spot logs, route logs, comments, comment
            // statuses. uploadCommentStatus lists status 1, the value uploadComments passes to
            // CommentDao.insert, so running it last lets such comments be sent in the same run.
            // Each pass catches its own per-record exceptions.
            Observable.just(syncing).compose(PatrolRepository.ioSchedulers()).compose(bindToLifecycle()).doOnNext(value -> {
                uploadTaskSites();
                uploadPendingSiteLogs();
                uploadSiteLogs();
                uploadComments();
                uploadCommentStatus();
            }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BaseSubscriber<Boolean>() {
                @Override
                public void onNext(Boolean value) {
                    // Success is judged by counting the cache again rather than by the absence of
                    // errors, because the passes swallow per-record exceptions; any row left over
                    // shows the retry notification.
                    syncing = false;

                    if (SitePatrolDao.countPatrolTasks() == 0 && CommentDao.countProblems() == 0) {
                        notificationManager.cancel(notificationId);
                        Logger.logMessage("缓存数据同步成功");
                    } else {
                        showRetryNotification( "巡查蝠", "数据同步出错，点击重试");
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // Reached only for exceptions that escape the passes; the message shown
                    // depends on whether the network is available at that moment.
                    e.printStackTrace();
                    syncing = false;

                    if (NetworkUtils.isNetworkAvailable(context)) {
                        showRetryNotification("巡查蝠","数据同步出错，点击重试");
                    } else {
                        showRetryNotification("巡查蝠","网络不可用，数据同步出错");
                    }
                }
            });
        }
    }


    private synchronized void showNotification(String contentTitle, String contentText) {
        // A plain status notification on the "channel_dalbevik" channel with no tap action; it is
        // neither ongoing nor auto-cancelled, so it stays until syncCache or onDestroy cancels the
        // shared id.
        final Notification notification = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(false)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))

                .build();

        notificationManager.notify(notificationId, notification);
    }

    private synchronized void showRetryNotification(String contentTitle, String contentText) {
        // Tapping the retry notification sends the cache_commit broadcast, which the receiver
        // turns into another syncCache call when the network is available.
        Intent intent = new Intent("com.dalbevik.patrol.test.action.cache_commit");
        // Request code 0 with FLAG_UPDATE_CURRENT means every retry notification reuses the same
        // broadcast PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = new NotificationCompat.Builder(context, "channel_dalbevik")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .build();

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Order matters: context must be set before the system services are looked up, and the
     * receiver is registered only after the managers it relies on exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logObject("SyncService onCreate");
        context = getApplicationContext();

        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Stores the service start time in milliseconds under "login_time".
        SharedPrefs.putLong("login_time", System.currentTimeMillis());


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalbevik.patrol.test.action.task_alarm_refresh");
        filter.addAction("com.dalbevik.patrol.test.action.org_change");
        filter.addAction("com.dalbevik.patrol.test.action.nfc_sync");
        // The same action the retry notification sends when tapped.
        filter.addAction("com.dalbevik.patrol.test.action.cache_commit");
        // Connectivity changes drive the push, alarm, sync and fetch work in connectivityReceiver.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        // Runs synchronously during service creation, before any broadcast is handled.
        DatabaseHelper.getInstance().cleanOldRecords();
    }

    /**
     * Releases everything onCreate and the callbacks set up; the receiver must be unregistered
     * here because it was registered in onCreate.
     */
    @Override
    public void onDestroy() {
        Logger.logObject("SyncService onDestroy");
        JPushInterface.stopPush(getApplicationContext());
        // Each timer is released only if it exists and its isDisposed() returns false, the same check used
        // before each timer is replaced.
        if (pushTimer != null && !pushTimer.isDisposed()) {
            pushTimer.dispose();
        }

        if (alarmTimer != null && !alarmTimer.isDisposed()) {
            alarmTimer.dispose();
        }
        unregisterReceiver(connectivityReceiver);
        notificationManager.cancel(notificationId);

        // Cancels every reminder this service registered, so no TaskAlarmActivity opens after the
        // service is gone.
        for (PendingIntent intent : alarmIntents) {
            alarmManager.cancel(intent);
        }
        alarmIntents.clear();

        super.onDestroy();
    }

    /**
     * Does nothing without a network; otherwise resumes push, registers the current registration
     * id with the server, and starts a check that resumes push again if it is found stopped.
     */
    private synchronized void keepPushAlive() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            return;
        }
        JPushInterface.resumePush(getApplicationContext());
        String token = JPushInterface.getRegistrationID(context);

        PatrolApiClient.getInstance().registerPushToken(token);

        // The earlier pushTimer is released before the field is replaced, so only one check runs
        // at a time.
        if (pushTimer != null && !pushTimer.isDisposed()) {
            pushTimer.dispose();
        }
        // Built with 0L, 15 and seconds; each callback either resumes push (online but push
        // stopped) or releases pushTimer (push running, or no network), so the checks end once
        // push runs or the network drops.
        pushTimer = Observable.interval(0L, 15, TimeUnit.SECONDS)
                .compose(PatrolRepository.schedulers())
                .compose(bindToLifecycle())
                .subscribe(aLong -> {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        if (!JPushInterface.isPushStopped(getApplicationContext())) {
                            if (pushTimer != null && !pushTimer.isDisposed()) {
                                pushTimer.dispose();
                            }
                        } else {
                            JPushInterface.resumePush(getApplicationContext());
                        }
                    } else {
                        if (pushTimer != null && !pushTimer.isDisposed()) {
                            pushTimer.dispose();
                        }
                    }
                }, throwable -> {
                    // Errors are only printed; pushTimer then stays as it is until the next
                    // keepPushAlive or onDestroy.
                    throwable.printStackTrace();
                });
    }

    /**
     * Sends comments listed with status 0. CommentDao.isAbsent is checked before the upload, after
     * it and after the submit; a comment found absent before submitting is skipped, and one found
     * absent after submitting is inserted again with status 1.
     */
    private void uploadComments() {
        ArrayList<CommentInfo> comments = CommentDao.listByStatus(0);

        for (CommentInfo comment: comments) {
            try {
                if (CommentDao.isAbsent(comment)) {
                    continue;
                }

                try {
                    // Comments take no signature files, so an empty list is passed for them.
                    PatrolUtils.uploadSiteFiles(comment.photoFiles, comment.voiceFiles, comment.videoFiles, new ArrayList<>(), "");
                } catch (Exception e) {
                    // The comment is saved with whatever state the upload left on its files, then
                    // the exception is rethrown so the outer catch skips this comment.
                    CommentDao.update(comment);
                    throw e;
                }

                if (CommentDao.isAbsent(comment)) {
                    continue;
                }

                // The state after a successful upload is stored before the submit, so a submit
                // failure still keeps it for the next run.
                CommentDao.update(comment);

                JSONObject params = new JSONObject();
                params.put("current_organization_id", comment.org_id);
                params.put("problem_id", comment.problem_id);
                params.put("content", comment.content);
                params.put("create_time", comment.create_time);

                JSONArray arrMembers = new JSONArray();
                params.put("mention_member_ids", arrMembers);
                // Mentioned members are sent by id only, in list order.
                for (MemberInfo member : comment.members) {
                    arrMembers.put(member.id);
                }

                JSONArray arrPhotos = new JSONArray();
                params.put("photos", arrPhotos);
                for (SiteFile file : comment.photoFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        arrPhotos.put(file.url);
                    }
                }
                JSONArray arrVoices = new JSONArray();
                params.put("voices", arrVoices);
                for (SiteFile file : comment.voiceFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        arrVoices.put(file.url);
                    }
                }
                JSONArray arrVideos = new JSONArray();
                params.put("videos", arrVideos);
                for (SiteFile file : comment.videoFiles) {
                    if (!TextUtils.isEmpty(file.url)) {
                        arrVideos.put(file.url);
                    }
                }

                HttpResult<CommentInfo> result = PatrolApiClient.getInstance().submitComment(params);

                //此处把ID带进来
                if (result.data != null) {
                    comment.id = result.data.id;
                }

                // The local row disappeared during the submit, so the comment is stored again with
                // status 1; uploadCommentStatus will then send its comment_id and delete it.
                if (CommentDao.isAbsent(comment)) {
                    CommentDao.insert(comment, 1);
                    continue;
                }

                // The submitted comment is appended to the cached problem and saved, and only then
                // is the pending row removed with delete2.
                ProblemInfo problem = ProblemDao.getProblem(comment.problem_id);
                problem.comments.add(comment);
                ProblemDao.saveProblem(problem);
                CommentDao.delete2(comment);

                // The updated problem is passed through Flowable with PatrolRepository.schedulers() and
                // broadcast from onNext, so any screen listening for problem_comment_change gets
                // the new comment list.
                Flowable.just(problem)
                        .compose(PatrolRepository.schedulers())
                        .subscribe(new BaseSubscriber<ProblemInfo>() {
                            @Override
                            public void onNext(ProblemInfo problem) {
                                Intent intent = new Intent("com.dalbevik.patrol.test.action.problem_comment_change");
                                intent.putExtra("info", problem);
                                sendBroadcast(intent);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends route patrols from SitePatrolDao.getRoutePatrolLogs, which carry no task id; each row
     * is one site visit identified by site id and stamp.
     */
    private void uploadSiteLogs() {
        ArrayList<SiteLogInfo> siteLogs = SitePatrolDao.getUnassignedRoutePatrols();

        for (SiteLogInfo logInfo: siteLogs) {
            try {
                // A row with a zero patrol_stamp is deleted without being sent.
                if (logInfo.patrol_stamp == 0) {
                    SitePatrolDao.deletePatrolBySite(logInfo.site_id, logInfo.patrol_stamp);
                    continue;
                }
                JSONObject params = new JSONObject();
                params.put("current_organization_id", logInfo.patrol_org_id);
                params.put("site_id", logInfo.site_id);
                params.put("patrol_stamp", logInfo.patrol_stamp);
                params.put("patrol_latitude", logInfo.patrol_latitude);
                params.put("patrol_longitude", logInfo.patrol_longitude);
                params.put("patrol_address", logInfo.patrol_address);
                params.put("offline", 1);
                // way is sent for route patrols here and in uploadTaskSites, but not by
                // uploadPendingSiteLogs.
                params.put("way", logInfo.way);
                JSONArray arrLogs = new JSONArray();
                params.put("inspection_logs", arrLogs);
                for (int i = 0; i < logInfo.inspection_logs.size(); i++) {
                    InspectionLog inspectionLog = logInfo.inspection_logs.get(i);
                    try {
                        // The last argument is built from the 1-based item position, so the item
                        // at i = 2 passes 3.
                        PatrolUtils.uploadSiteFiles(inspectionLog.photoFiles, inspectionLog.voiceFiles, inspectionLog.videoFiles, inspectionLog.signatureFiles, "第" + (i + 1) + "个巡查项的");
                    } finally {
                        // Saves the patrol row even when the upload throws, before the exception
                        // reaches the catch below and skips this row.
                        SitePatrolDao.updatePatrolRecord(logInfo);
                    }
                    JSONObject objLog = new JSONObject();
                    arrLogs.put(objLog);

                    objLog.put("inspection_id", inspectionLog.inspection_id);
                    objLog.put("department_id", inspectionLog.department_id);
                    objLog.put("normal", inspectionLog.normal);
                    objLog.put("situation", inspectionLog.situation);
                    objLog.put("trace_department_id", inspectionLog.trace_department_id);
                    objLog.put("remark", inspectionLog.remark);
                    objLog.put("signature", inspectionLog.signature);

                    JSONArray arrPhotos = new JSONArray();
                    objLog.put("photos", arrPhotos);
                    for (SiteFile file : inspectionLog.photoFiles) {
                        if (!TextUtils.isEmpty(file.url)) {
                            arrPhotos.put(file.url);
                        }
                    }
                    JSONArray arrVoices = new JSONArray();
                    objLog.put("voices", arrVoices);
                    for (SiteFile file : inspectionLog.voiceFiles) {
                        if (!TextUtils.isEmpty(file.url)) {
                            arrVoices.put(file.url);
                        }
                    }
                    JSONArray arrVideos = new JSONArray();
                    objLog.put("videos", arrVideos);
                    for (SiteFile file : inspectionLog.videoFiles) {
                        if (!TextUtils.isEmpty(file.url)) {
                            arrVideos.put(file.url);
                        }
                    }
                    // Starts empty; if several signature files have a url, the last one is sent.
                    objLog.put("signature", "");
                    for (SiteFile file : inspectionLog.signatureFiles) {
                        if (!TextUtils.isEmpty(file.url)) {
                            objLog.put("signature", file.url);
                        }
                    }

                    // The answer is encoded by inspection type: single choice sends the option at
                    // optionPosition, and -1 leaves option_ids empty; multiple choice sends every
                    // checked option; edit value sends value; a device item sends checked options
                    // only when normal is 0. For example, single choice with optionPosition 2
                    // sends option_logs[2].option_id.
                    objLog.put("type", inspectionLog.type);
                    JSONArray arrOptions = new JSONArray();
                    objLog.put("option_ids", arrOptions);
                    objLog.put("value", "");
                    if (inspectionLog.isSingleChoice()) {
                        if (inspectionLog.optionPosition != -1) {
                            arrOptions.put(inspectionLog.option_logs.get(inspectionLog.optionPosition).option_id);
                        }
                    } else if (inspectionLog.isMultiChoice()) {
                        for (InspectionOptionLog option : inspectionLog.option_logs) {
                            if (option.isChecked()) {
                                arrOptions.put(option.option_id);
                            }
                        }
                    } else if (inspectionLog.isEditValue()) {
                        objLog.put("value", inspectionLog.value);
                    } else if (inspectionLog.isDevice()) {
                        //异常把option_ids的值给后台，正常则不管。
                        if (inspectionLog.normal == 0) {
                            for (InspectionOptionLog option : inspectionLog.option_logs) {
                                if (option.isChecked()) {
                                    arrOptions.put(option.option_id);
                                }
                            }
                        }
                    }
                }

                // The row is deleted by site id and stamp only after this returns; a failure
                // leaves it cached for the next sync.
                PatrolApiClient.getInstance().submitPatrolCall(params);
                SitePatrolDao.deletePatrolBySite(logInfo.site_id, logInfo.patrol_stamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends cached patrols that belong to a task, matched against the site list of the task's path
     * from syncTaskInfo; sites already finished on the server are detached locally instead of
     * sent.
     */
    private void uploadTaskSites() {
        ArrayList<SiteLogInfo> patrolLogs = SitePatrolDao.getRoutePatrolLogs();

        for (SiteLogInfo logInfo: patrolLogs) {
            try {
                long taskId = logInfo.task_id;
                TaskInfo taskInfo = PatrolApiClient.getInstance().syncTaskInfo(logInfo.patrol_org_id, taskId);

                // The task now belongs to a different member, so its cached patrols are detached
                // with detachTaskPatrols and nothing is sent.
                if (taskInfo.patrol_member_id != logInfo.patrol_member_id) {
                    SitePatrolDao.detachTaskPatrols(taskId);
                    continue;
                }

                // Server site logs that are stamped or skipped, keyed by site id, so each path
                // site can be checked in constant time below.
                LongSparseArray<SiteLogInfo> joinedSites = new LongSparseArray<>();
                for (SiteLogInfo siteLogInfo: taskInfo.site_logs) {
                    if (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null) {
                        joinedSites.put(siteLogInfo.site_id, siteLogInfo);
                    }
                }

                // cleared as soon as one site of the task fails to upload
                boolean isSkip = true;
                // Walks the sites of the server's path in the server's order; local patrols for
                // sites no longer on the path are never sent here.
                for (SiteInfo siteInfo: taskInfo.path.sites) {
                    try {
                        SiteLogInfo siteLogInfo = joinedSites.get(siteInfo.id);
                        // The server already has this site stamped or skipped, so the local patrol
                        // is detached instead of submitted.
                        if (siteLogInfo != null && (siteLogInfo.patrol_stamp > 0 || siteLogInfo.skip != null)) {
                            SitePatrolDao.detachPatrolFromTask(taskId, siteInfo.id);
                            continue;
                        }

                        // A site with no unfinished local record has nothing to send and leaves
                        // isSkip unchanged.
                        SiteLogInfo unfinished = SitePatrolDao.getUnfinishedPatrol(taskId, siteInfo.id);
                        if (unfinished == null) {
                            continue;
                        }

                        // A record without skip data is a normal patrol sent with submitTaskCall;
                        // one with skip data goes to skipTaskSiteCall in the else branch.
                        if (unfinished.skip == null) {
                            JSONObject params = new JSONObject();
                            params.put("current_organization_id", unfinished.patrol_org_id);
                            params.put("task_id", unfinished.task_id);
                            params.put("site_id", unfinished.site_id);
                            params.put("patrol_stamp", unfinished.patrol_stamp);
                            params.put("patrol_latitude", unfinished.patrol_latitude);
                            params.put("patrol_longitude", unfinished.patrol_longitude);
                            params.put("patrol_address", unfinished.patrol_address);
                            params.put("offline", 1);
                            params.put("way", unfinished.way);
                            JSONArray arrLogs = new JSONArray();
                            params.put("inspection_logs", arrLogs);

                            // Inspection ids the server currently lists for this site; logs whose
                            // inspection is not among them are left out of the body and their
                            // files are not uploaded.
                            LongSparseArray<InspectionInfo> inspections = new LongSparseArray<>();
                            for (InspectionInfo inspectionInfo : siteInfo.inspections) {
                                inspections.put(inspectionInfo.id, inspectionInfo);
                            }

                            for (int i = 0; i < unfinished.inspection_logs.size(); i++) {
                                InspectionLog inspectionLog = unfinished.inspection_logs.get(i);

                                if (inspections.get(inspectionLog.inspection_id) == null) {
                                    continue;
                                }

                                try {
                                    // The prefix uses the item's position in the cached list,
                                    // counted from 1, including logs skipped above.
                                    PatrolUtils.uploadSiteFiles(inspectionLog.photoFiles, inspectionLog.voiceFiles, inspectionLog.videoFiles, inspectionLog.signatureFiles, "第" + (i + 1) + "个巡查项的");
                                } finally {
                                    SitePatrolDao.updatePatrolRecord(unfinished);
                                }
                                JSONObject objLog = new JSONObject();
                                arrLogs.put(objLog);

                                objLog.put("inspection_id", inspectionLog.inspection_id);
                                objLog.put("department_id", inspectionLog.department_id);
                                objLog.put("normal", inspectionLog.normal);
                                objLog.put("situation", inspectionLog.situation);
                                objLog.put("trace_department_id", inspectionLog.trace_department_id);
                                objLog.put("remark", inspectionLog.remark);

                                JSONArray arrPhotos = new JSONArray();
                                objLog.put("photos", arrPhotos);
                                for (SiteFile file : inspectionLog.photoFiles) {
                                    if (!TextUtils.isEmpty(file.url)) {
                                        arrPhotos.put(file.url);
                                    }
                                }
                                JSONArray arrVoices = new JSONArray();
                                objLog.put("voices", arrVoices);
                                for (SiteFile file : inspectionLog.voiceFiles) {
                                    if (!TextUtils.isEmpty(file.url)) {
                                        arrVoices.put(file.url);
                                    }
                                }
                                JSONArray arrVideos = new JSONArray();
                                objLog.put("videos", arrVideos);
                                for (SiteFile file : inspectionLog.videoFiles) {
                                    if (!TextUtils.isEmpty(file.url)) {
                                        arrVideos.put(file.url);
                                    }
                                }
                                objLog.put("signature", "");
                                for (SiteFile file : inspectionLog.signatureFiles) {
                                    if (!TextUtils.isEmpty(file.url)) {
                                        objLog.put("signature", file.url);
                                    }
                                }

                                // Same answer encoding as in uploadSiteLogs: the type decides
                                // whether option_ids, value or neither carries the answer.
                                objLog.put("type", inspectionLog.type);
                                JSONArray arrOptions = new JSONArray();
                                objLog.put("option_ids", arrOptions);
                                objLog.put("value", "");
                                if (inspectionLog.isSingleChoice()) {
                                    if (inspectionLog.optionPosition != -1) {
                                        arrOptions.put(inspectionLog.option_logs.get(inspectionLog.optionPosition).option_id);
                                    }
                                } else if (inspectionLog.isMultiChoice()) {
                                    for (InspectionOptionLog option : inspectionLog.option_logs) {
                                        if (option.isChecked()) {
                                            arrOptions.put(option.option_id);
                                        }
                                    }
                                } else if (inspectionLog.isEditValue()) {
                                    objLog.put("value", inspectionLog.value);
                                } else if (inspectionLog.isDevice()) {
                                    //异常把option_ids的值给后台，正常则不管。
                                    if (inspectionLog.normal == 0) {
                                        for (InspectionOptionLog option : inspectionLog.option_logs) {
                                            if (option.isChecked()) {
                                                arrOptions.put(option.option_id);
                                            }
                                        }
                                    }
                                }
                            }

                            // The local record is deleted and the site log stored only after this
                            // call returns without throwing.
                            PatrolApiClient.getInstance().submitTaskCall(params);
                            //提交成功后删除巡查记录
                            SitePatrolDao.deletePatrolBySiteInTask(taskId, unfinished.site_id);
                            // Unlike uploadPendingSiteLogs, the cached record itself is stored as
                            // the site log, with nothing merged from the server copy.
                            SiteLogDao.updateSiteLog(taskId, unfinished);
                        } else {
                            // A skipped site sends the skip type, remark and skip_stamp; only skip
                            // photos are uploaded, so empty lists stand in for voices, videos and
                            // signatures.
                            JSONObject params = new JSONObject();
                            params.put("current_organization_id", unfinished.patrol_org_id);
                            params.put("task_id", unfinished.task_id);
                            params.put("site_id", unfinished.site_id);
                            params.put("type", unfinished.skip.type);
                            params.put("remark", unfinished.skip.remark);
                            params.put("skip_stamp", unfinished.skip.skip_stamp);
                            params.put("offline", 1);
                            try {
                                PatrolUtils.uploadSiteFiles(unfinished.skip.photoFiles, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), "");
                            } finally {
                                SitePatrolDao.updatePatrolRecord(unfinished);
                            }
                            JSONArray arrPhotos = new JSONArray();
                            params.put("photos", arrPhotos);
                            for (SiteFile file : unfinished.skip.photoFiles) {
                                if (!TextUtils.isEmpty(file.url)) {
                                    arrPhotos.put(file.url);
                                }
                            }

                            // On failure the catch below clears isSkip, and the record stays
                            // cached for the next run.
                            PatrolApiClient.getInstance().skipTaskSiteCall(params);

                            //提交成功后删除巡查记录
                            SitePatrolDao.deletePatrolBySiteInTask(taskId, unfinished.site_id);
                            SiteLogDao.updateSiteLog(taskId, unfinished);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        isSkip = false;
                    }
                }
                // Only when no site threw is every remaining cached patrol for the task detached.
                if (isSkip) {
                    SitePatrolDao.detachTaskPatrols(taskId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchSites(boolean record) {
        // Requests the site list with "" and 15; the result goes to a plain BaseSubscriber bound
        // to the service lifecycle.
        PatrolApiClient.getInstance().searchSites("", 15)
                .compose(bindToLifecycle())
                .subscribe(new BaseSubscriber());
    }

    /**
     * Registered in onCreate for all five actions and dispatched on the action string; onReceive
     * runs on the main thread, so the synchronized methods it calls are entered from there.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalbevik.patrol.test.action.task_alarm_refresh".equals(action)) {
                scheduleTaskAlarms();
            } else if ("com.dalbevik.patrol.test.action.cache_commit".equals(action)) {
                // A manual retry checks the network first and shows a toast instead of starting a
                // sync that could only fail.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    syncCache();
                } else {
                    ToastUtils.showToast("无法连接到网络，请稍后重试");
                }
            } else if ("com.dalbevik.patrol.test.action.org_change".equals(action)) {
                // After an organization switch, alarms are scheduled again and the reference lists
                // are fetched for the new organization.
                PatrolApiClient.getInstance().getOrgServiceInfo()
                        .compose(bindToLifecycle())
                        .subscribe(new BaseSubscriber());

                scheduleTaskAlarms();

                // Wi-Fi passes true to both fetch methods, any other connection passes false.
                if (NetworkUtils.isWifi(context))
                {
                    fetchSites(true);
                    fetchMembers(true);
                } else {
                    fetchSites(false);
                    fetchMembers(false);
                }
            } else if ("com.dalbevik.patrol.test.action.nfc_sync".equals(action)) {
                if (NetworkUtils.isWifi(context))
                {
                    fetchSites(true);
                    fetchMembers(true);
                } else {
                    fetchSites(false);
                    fetchMembers(false);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The extra describes the network the broadcast is about; when that one is not
                // connected, the else branch checks Wi-Fi and then mobile, so losing one network
                // while the other is up still starts the work.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.isConnected()) {
                    keepPushAlive();
                    scheduleTaskAlarms();
                    syncCache();

                    // Other connection types still start push, alarms and sync, but fetch nothing.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Logger.logObject("WiFi连上");
                        fetchSites(true);
                        fetchMembers(true);
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Logger.logObject("移动网络连上");
                        fetchSites(false);
                        fetchMembers(false);
                    }
                } else {
                    // If the ConnectivityManager is unavailable, nothing is started for this
                    // broadcast.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            keepPushAlive();
                            scheduleTaskAlarms();
                            syncCache();
                            fetchSites(true);
                            fetchMembers(true);
                            // Returning here keeps the mobile check below from running the same
                            // work a second time.
                            return;
                        }

                        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            keepPushAlive();
                            scheduleTaskAlarms();
                            syncCache();
                            fetchSites(false);
                            fetchMembers(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Releases the previous alarmTimer and builds a new one with 0L and 5 minutes; each callback
     * fetches the alarm tasks, broadcasts task_change, cancels all earlier alarms and registers
     * them again from the new list.
     */
    private void scheduleTaskAlarms() {
        if (alarmTimer != null && !alarmTimer.isDisposed()) {
            alarmTimer.dispose();
        }
        alarmTimer = Observable.interval(0L, 5, TimeUnit.MINUTES)
                .compose(bindToLifecycle())
                .flatMap((Function) ((Function<Long, ObservableSource>) aLong -> PatrolApiClient.getInstance().getTaskAlarms().compose(bindToLifecycle())))
                .subscribe((Consumer<HttpResult>) result -> {

                    context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));

                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);

                    // All alarms from the previous result are cancelled and the list cleared
                    // first, so alarmIntents always matches the latest result.
                    for (PendingIntent intent : alarmIntents) {
                        alarmManager.cancel(intent);
                    }
                    alarmIntents.clear();

                    // Seconds, because the task stamps are compared in seconds and multiplied by
                    // 1000 only when an alarm time is set.
                    long now = System.currentTimeMillis() / 1000;

                    // Expired rows are removed before the hasAlarm checks below.
                    TaskAlarmDao.deleteExpiredAlarms();

                    for (int i = 0; i < ((ArrayList) result.data).size(); i++) {
                        TaskInfo info = (TaskInfo) ((ArrayList) result.data).get(i);

                        // Only task types 1 and 5 get reminders.
                        if (info.type != 1 && info.type != 5) {
                            continue;
                        }

                        // A task whose prescribed end has passed gets no reminder.
                        if (now > info.prescribed_end_stamp) {
                            continue;
                        }

                        // Tasks for which TaskAlarmDao.hasAlarm is true are skipped, so the same
                        // task is not opened or scheduled again.
                        if (TaskAlarmDao.hasAlarm(info.task_id)) {
                            continue;
                        }

                        Intent intent = new Intent(context, TaskAlarmActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Example: prescribed_start_stamp 10000 with a timeout of 600 gives a
                        // reminder time of 9400; at now 9500 the activity opens at once with the
                        // TaskInfo as "info", while at now 9000 an alarm is set for 9,400,000 ms
                        // with the task as JSON in "detail".
                        if (now > info.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds()) {
                            intent.putExtra("info", info);
                            startActivity(intent);
                        } else {
                            intent.putExtra("detail", SafeJsonObject.toJsonString(info));
                            // a request code per task, so the alarms do not replace each other
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            long alarmTime = (info.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds()) * 1000L;

                            // RTC_WAKEUP can wake the device, and the 5000 ms window lets the
                            // system fire up to five seconds after alarmTime.
                            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarmTime, 5 * 1000, pendingIntent);

                            alarmIntents.add(pendingIntent);
                        }
                    }
                }, (Consumer<Throwable>) Throwable::printStackTrace);
    }

    /**
     * Sends a status update for every comment listed with status 1, including those stored by
     * uploadComments after their rows disappeared, and deletes each row by id only after the call
     * returns.
     */
    private void uploadCommentStatus() {
        ArrayList<CommentInfo> comments = CommentDao.listByStatus(1);

        for (CommentInfo comment: comments) {
            try {
                JSONObject params = new JSONObject();
                params.put("current_organization_id", comment.org_id);
                params.put("comment_id", comment.id);

                PatrolApiClient.getInstance().submitCommentCall(params);
                CommentDao.deleteById(comment.id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchMembers(boolean record) {
        // Despite the method name, this requests searchInspectionTypes with an empty string; the
        // result goes to a plain BaseSubscriber bound to the service lifecycle.
        PatrolApiClient.getInstance().searchInspectionTypes("")
                .compose(bindToLifecycle())
                .subscribe(new BaseSubscriber());
    }
}
