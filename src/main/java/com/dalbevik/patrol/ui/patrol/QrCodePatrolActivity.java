/*
 * Resolves a scanned QR code, passed as the "key_qr_code" extra, to a patrol point. The point goes
 * back to the caller as RESULT_OK with an "info" extra, or the user is routed to another screen. A
 * loading dialog appears in onCreate, and cancelling it finishes the activity. handleQrCode
 * searches the cached task list on an IO scheduler and records the outcome in result.code: 0 means
 * no match, 1 an open point in the first task, 2 an open point in a later task, and 3 a point
 * already patrolled or skipped. The main-thread subscriber branches on that code, and for code 0
 * it falls back to the cached site list and then the server. Each outcome ends in finish, which
 * adds a fade transition.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import photo.picker.http.ErrorToastSubscriber;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LabelStatus;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.auth.PatrolUtils;

import java.util.ArrayList;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

public class QrCodePatrolActivity extends BaseActivity {

    private void onCancelDialog(DialogInterface dialog) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * An empty or missing code finishes at once without setting a result.
     */
    private void handleQrCode(String qrCode) {
        if(TextUtils.isEmpty(qrCode)) {
            finish();
            return;
        }
        Observable.just(qrCode)
                .compose(PatrolRepository.ioSchedulers())
                .map(new Function<String, HttpResult<TaskInfo>>() {
                    @Override
                    public HttpResult<TaskInfo> apply(String qrCode) {
                        HttpResult<TaskInfo> result = new HttpResult<>();
                        result.code = 0; // 找不到点位
                        ArrayList<TaskInfo> taskInfos = TaskListDao.getTasks();
                        // Tasks are scanned in TaskListDao order, and only index 0 counts as the
                        // current task. Within a task, site logs are scanned in order and the
                        // first one whose serial equals the code is taken.
                        for(int i = 0; i < taskInfos.size(); ++i) {
                            TaskInfo taskInfo = taskInfos.get(i);
                            for(int j = 0; j < taskInfo.site_logs.size(); ++j) {
                                SiteLogInfo site_log = taskInfo.site_logs.get(j);
                                if(qrCode.equals(site_log.site_qrcode_serial_number)) {
                                    // The position is written onto the cached TaskInfo object
                                    // itself, and onNext later uses it to pick the site log.
                                    taskInfo.currentPatrolPosition = j;
                                    result.data = taskInfo;
                                    // A patrolled or skipped match leaves only the inner loop, so
                                    // the search continues in later tasks. Example: a code already
                                    // stamped in task 0 but still open in task 2 returns code 2
                                    // with task 2. If no later task has an open match, code 3 is
                                    // returned with the task of the last match found.
                                    if(site_log.patrol_stamp > 0 || site_log.skip != null) {
                                        result.code = 3;//重复扫描，继续在后面的任务中查找
                                        break;
                                    }else if(i == 0) {
                                        result.code = 1; //匹配当前任务
                                    }else {
                                        result.code = 2;
                                    }
                                    return result;
                                }
                            }
                        }
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>() {
                    // Stores the chosen task's id as current before any check, so the id stays
                    // stored even when the order rule or the frequency check blocks the result.
                    // The activity finishes either way.
                    private boolean switchTask(TaskInfo taskInfo, SiteLogInfo siteLogInfo) {
                        SharedPrefs.putLong("current_task_id", taskInfo.task_id);
                        // In an ordered task, only the next expected position may be patrolled.
                        if (taskInfo.in_order == 1 && taskInfo.currentPatrolPosition != taskInfo.nextPatrolPosition) {
                            ToastUtils.show(context.getString(R.string.toast_patrol_in_order));
                        } else {
                            if(PatrolUtils.isTooFrequent()) {
                                ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                            }else {
                                Intent intent = new Intent();
                                intent.putExtra("info", siteLogInfo);
                                setResult(RESULT_OK, intent);
                            }
                        }
                        finish();
                        return true;
                    }

                    private boolean cancelSwitch() {
                        finish();
                        return true;
                    }

                    @Override
                    public void onNext(HttpResult<TaskInfo> result) {
                        Logger.debug("QrCodePatrolActivity", "result.code=" + result.code);
                        if(result.code == 0) {
                            // No cached task has this code, so the cached site list is tried next.
                            // A miss while offline opens PatrolNoSiteActivity instead of querying
                            // the server.
                            SiteInfo siteInfo = SiteDao.findByQrCode(qrCode);
                            if(siteInfo == null) {
                                if (!NetworkUtils.isConnected(context)) {
                                    Intent intent = new Intent(context, PatrolNoSiteActivity.class);
                                    startActivity(intent);
                                    finish();
                                    return;
                                }
                                // The server's status decides the route. Status 0 and unknown
                                // values toast and finish, 1 fetches the site, and 2 opens
                                // SiteLogShareListActivity with the same code.
                                PatrolApiClient.getInstance().checkQrcodeSerial(qrCode)
                                        .compose(bindUntilDestroy())
                                        .subscribe(new ErrorToastSubscriber<Integer>() {
                                            @Override
                                            public void onNext(Integer result) {
                                                int status = result;
                                                if(status == 0) {
                                                    ToastUtils.show("二维码未使用");
                                                    finish();
                                                }else if(status == 1) {
                                                    PatrolApiClient.getInstance().getSiteByQrCode(qrCode)
                                                            .compose(bindUntilDestroy())
                                                            .subscribe(new ErrorToastSubscriber<HttpResult<SiteInfo>>() {
                                                                @Override
                                                                public void onNext(HttpResult<SiteInfo> result) {
                                                                    // The response body is not read. Once the request
                                                                    // completes, the cached site list is searched again,
                                                                    // and a site that is still missing gives a no-match
                                                                    // toast.
                                                                    SiteInfo siteInfo = SiteDao.findByQrCode(qrCode);
                                                                    if(siteInfo == null) {
                                                                        ToastUtils.show(context.getString(R.string.cannot_match_point));
                                                                    }else {
                                                                        if(PatrolUtils.isTooFrequent()) {
                                                                            ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                                                                        }else {
                                                                            Intent intent = new Intent();
                                                                            intent.putExtra("info", siteInfo);
                                                                            setResult(RESULT_OK, intent);
                                                                        }
                                                                    }
                                                                    finish();
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    super.onError(e);
                                                                    finish();
                                                                }
                                                            });
                                                }else if(status == 2) {
                                                    Intent intent = new Intent(context, SiteLogShareListActivity.class);
                                                    intent.putExtra("key_qr_code", qrCode);
                                                    startActivity(intent);
                                                    finish();
                                                }else {
                                                    finish();
                                                    ToastUtils.show("无效的二维码");
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                finish();
                                            }
                                        });
                            }else {
                                // The site is in the cache but not in any task. It is returned as
                                // a SiteInfo unless check-ins are too frequent, in which case only
                                // a toast appears and no result is set.
                                if(PatrolUtils.isTooFrequent()) {
                                    ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                                }else {
                                    Intent intent = new Intent();
                                    intent.putExtra("info", siteInfo);
                                    setResult(RESULT_OK, intent);
                                }
                                finish();
                            }
                            return;
                        }else if(result.code == 1) {
                            TaskInfo taskInfo = result.data;
                            // Reads the site log at the position stored during the search. The
                            // order rule is checked first, then the frequency check, and either
                            // one stops the result, leaving the caller with the default canceled
                            // result.
                            SiteLogInfo siteLogInfo = taskInfo.site_logs.get(taskInfo.currentPatrolPosition);
                            if (taskInfo.in_order == 1 && taskInfo.currentPatrolPosition != taskInfo.nextPatrolPosition) {
                                ToastUtils.show(context.getString(R.string.toast_patrol_in_order));
                            }else if(PatrolUtils.isTooFrequent()) {
                                ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                            }else {
                                Intent intent = new Intent();
                                intent.putExtra("info", siteLogInfo);
                                setResult(RESULT_OK, intent);
                            }
                        }else if(result.code == 2) {
                            TaskInfo taskInfo = result.data;
                            SiteLogInfo siteLogInfo = taskInfo.site_logs.get(taskInfo.currentPatrolPosition);
                            // A match in a later task asks the user whether to switch. The dialog
                            // cannot be cancelled, so one of its two buttons must finish the
                            // activity; returning here keeps the activity open until then.
                            CustomDialog customDialog = new CustomDialog(context);
                            customDialog.setTitleText( context.getString(R.string.tips));
                            customDialog.setContent( String.format(context.getString(R.string.tips_switch_task_s), taskInfo.name));
                            customDialog.setPositiveButton(context.getString(R.string.switch_), () -> switchTask(taskInfo, siteLogInfo));
                            customDialog.setOnNegativeListener(() -> cancelSwitch());
                            customDialog.setCancelable(false);
                            customDialog.show();
                            return;
                        }else if(result.code == 3) {
                            TaskInfo taskInfo = result.data;
                            // For an already patrolled point, the entry comes from the task's
                            // sites list at that position. The caller therefore receives a
                            // SiteInfo here, as in the cache path, rather than a SiteLogInfo.
                            SiteInfo siteInfo = taskInfo.sites.get(taskInfo.currentPatrolPosition);
                            if(PatrolUtils.isTooFrequent()) {
                                ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                            }else {
                                Intent intent = new Intent();
                                intent.putExtra("info", siteInfo);
                                setResult(RESULT_OK, intent);
                            }
                        }
                        // Codes 1 and 3, and any unknown code, end here. Codes 0 and 2 return
                        // earlier.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        finish();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Touching outside does not close the dialog, while the back key cancels it and finishes
        // the activity.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(dialog -> onCancelDialog(dialog));
        loadingDialog.show(context.getString(R.string.matching_point));

        handleQrCode(getIntent().getStringExtra("key_qr_code"));
    }
}
