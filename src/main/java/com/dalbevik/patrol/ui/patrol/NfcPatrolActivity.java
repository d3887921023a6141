/*
 * Matches a scanned NFC label code, passed in the "key_nfc" extra, to something the user can
 * patrol. It returns that as "info" with RESULT_OK, or sends the user to another screen. First it
 * scans the cached tasks on a worker thread and reduces the match to a code from 0 to 3 in an
 * HttpResult. It then acts on that code on the main thread. Code 0 falls back to the local site
 * cache and then to the server's label status. The switch-task dialog and the share-list path are
 * the only branches that do not finish straight away with a result or a toast.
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
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LabelStatus;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

/**
 * Sets no content view. The loading dialog from BaseActivity, shown in onCreate, is the only UI
 * while matching runs.
 */
public class NfcPatrolActivity extends BaseActivity {

    /**
     * 根据NFC标签匹配任务点位或点位，匹配成功则回传结果
     */
    private void handleNfcTag(final String nfcCode) {
        // An empty or missing code closes the screen without setting a result.
        if (TextUtils.isEmpty(nfcCode)) {//空判断
            finish();
            return;
        }
        // 在缓存的任务中查找该标签对应的任务点位
        io.reactivex.Observable.just(nfcCode).compose(PatrolRepository.ioSchedulers())
                .map(s -> {
                    // HttpResult is used here only as a holder for a match code and a task;
                    // nothing is requested from the server.
                    HttpResult<TaskInfo> httpResult = new HttpResult<>();
                    // 0：未匹配到任务点位；1：第一个任务的待巡点位；2：其他任务的待巡点位；3：已巡或已跳过的任务点位
                    httpResult.code = 0;
                    ArrayList<TaskInfo> taskInfos = TaskListDao.getTasks();
                    // Tasks are scanned in stored order, and only index 0 counts as the first
                    // task. For example, a pending match at j=2 in task i=1 sets
                    // currentPatrolPosition to 2 and returns code 2 at once.
                    for (int i = 0; i < taskInfos.size(); i++) {//遍历单个任务
                        final TaskInfo taskInfo = taskInfos.get(i);
                        for (int j = 0; j < taskInfo.site_logs.size(); j++) {
                            final SiteLogInfo siteLogInfo = taskInfo.site_logs.get(j);
                            if (!nfcCode.equals(siteLogInfo.site_label_serial_number))//比较NFC与该站点编号
                                continue;
                            // The index is stored on the cached TaskInfo so the main thread can
                            // pick the matched entry from site_logs or sites.
                            taskInfo.currentPatrolPosition = j;
                            httpResult.data = taskInfo;
                            // 判断是否能打卡
                            if (siteLogInfo.patrol_stamp <= 0 && siteLogInfo.skip == null) {
                                httpResult.code = i == 0 ? 1 : 2;
                                return httpResult;
                            }
                            // A patrolled or skipped match breaks only the inner loop, so later
                            // tasks are still searched. A later pending match returns 1 or 2
                            // instead, and a later done match replaces data with that task and
                            // keeps code 3.
                            httpResult.code = 3;
                            break;
                        }
                    }
                    return httpResult;
                }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>() {

            // 切换到该任务并回传任务点位
            private boolean confirmSwitch(TaskInfo taskInfo, SiteLogInfo siteLogInfo) {
                // The task ID is saved before the checks, so it stays switched even when the
                // in-order or frequency check then blocks the result.
                SharedPrefs.put("current_task_id", taskInfo.task_id);// 保存当前巡查的任务ID
                // For example, with nextPatrolPosition 1 and the label at position 3 in an
                // in-order task, this shows a toast, returns no result and still finishes.
                if (taskInfo.in_order == 1 && taskInfo.currentPatrolPosition != taskInfo.nextPatrolPosition)//必须顺序巡查且不是下一个点位
                    ToastUtils.show(context.getString(R.string.toast_patrol_in_order));
                else if (PatrolUtils.isPatrolTooFrequent())
                    ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                else {
                    Intent data = new Intent();
                    data.putExtra("info", siteLogInfo);
                    setResult(RESULT_OK, data);
                }
                finish();
                return true;
            }

            // Returns true to fit the dialog listener, like confirmSwitch.
            private boolean cancelSwitch() {
                finish();
                return true;
            }

            @Override
            public void onNext(final HttpResult<TaskInfo> httpResult) {
                Logger.log("NfcPatrolActivity", "result.code=" + httpResult.code);
                if (httpResult.code == 0) {// 未匹配到任务点位
                    // No task matched, so the label is looked up in the locally cached sites next.
                    SiteInfo siteInfo = SiteDao.findByLabel(nfcCode);// 本地查找点位
                    if (siteInfo == null) {
                        // If there is no local site and no connection, the server cannot be asked,
                        // so the user is sent to PatrolNoSiteActivity.
                        if (!NetworkUtils.isConnected(context)) {
                            startActivity(new Intent(context, PatrolNoSiteActivity.class));
                            finish();
                            return;
                        }
                        // 向服务器查询标签状态
                        PatrolApiClient.getInstance().getLabelStatus(nfcCode)
                                .compose(requestTransformer()
                                ).subscribe(new ErrorToastSubscriber<Integer>() {
                            @Override
                            public void onNext(Integer status) {
                                switch (status) {
                                    case 0:// 未使用
                                        ToastUtils.show("标签未使用");
                                        finish();
                                        break;
                                    case 1:
                                        // onNext decides from SiteDao.findByLabel again rather
                                        // than from the returned httpResult. If that lookup is
                                        // null, it shows cannot_match_point.
                                        PatrolApiClient.getInstance().getSiteByLabel(nfcCode)//返回点位基本信息
                                                .compose(requestTransformer()
                                                ).subscribe(new ErrorToastSubscriber<HttpResult<SiteInfo>>() {
                                            @Override
                                            public void onNext(HttpResult<SiteInfo> httpResult) {
                                                SiteInfo siteInfo = SiteDao.findByLabel(nfcCode);
                                                if (siteInfo == null) {//无法匹配点位
                                                    ToastUtils.show(context.getString(R.string.cannot_match_point));
                                                } else if (PatrolUtils.isPatrolTooFrequent())
                                                    ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                                                else {
                                                    Intent data = new Intent();
                                                    data.putExtra("info", siteInfo);
                                                    setResult(RESULT_OK, data);
                                                }
                                                finish();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                super.onError(e);
                                                finish();
                                            }
                                        });
                                        break;
                                    case 2:
                                        // Status 2 hands the same label code to
                                        // SiteLogShareListActivity and closes this screen.
                                        Intent data = new Intent(context, SiteLogShareListActivity.class);
                                        data.putExtra("key_nfc", nfcCode);
                                        startActivity(data);
                                        finish();
                                        break;
                                    default:// 标签无效
                                        finish();
                                        ToastUtils.show("标签无效");
                                        break;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                finish();
                            }
                        });
                    } else {
                        // A locally cached site skips the server and only needs to pass the
                        // frequency check.
                        if (PatrolUtils.isPatrolTooFrequent())
                            ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                        else {
                            Intent data = new Intent();
                            data.putExtra("info", siteInfo);
                            setResult(RESULT_OK, data);
                        }
                        finish();
                    }
                } else if (httpResult.code == 1) {// 匹配到第一个任务的待巡点位
                    final TaskInfo taskInfo = httpResult.data;
                    // currentPatrolPosition was set by the search, so this is the pending log that
                    // matched.
                    final SiteLogInfo siteLogInfo = taskInfo.site_logs.get(taskInfo.currentPatrolPosition);
                    // Uses the same in-order and frequency rules as confirmSwitch but does not
                    // save current_task_id.
                    if (taskInfo.in_order == 1 && taskInfo.currentPatrolPosition != taskInfo.nextPatrolPosition)
                        ToastUtils.show(context.getString(R.string.toast_patrol_in_order));
                    else if (PatrolUtils.isPatrolTooFrequent())
                        ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                    else {
                        Intent data = new Intent();
                        data.putExtra("info", siteLogInfo);
                        setResult(RESULT_OK, data);
                    }
                    finish();
                } else if (httpResult.code == 2) {// 匹配到其他任务的待巡点位，询问是否切换任务
                    final TaskInfo taskInfo = httpResult.data;
                    final SiteLogInfo siteLogInfo = taskInfo.site_logs.get(taskInfo.currentPatrolPosition);
                    // The dialog cannot be cancelled, so the activity stays open until
                    // confirmSwitch or cancelSwitch finishes it.
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.tips));
                    dialog.setMessageText(String.format(context.getString(R.string.tips_switch_task_s), taskInfo.name));
                    dialog.setPositiveButton(context.getString(R.string.switch_), () -> confirmSwitch(taskInfo, siteLogInfo));
                    dialog.setNegativeListener(() -> cancelSwitch());// 取消切换任务并退出当前界面
                    dialog.setCancelable(false);
                    dialog.show();
                } else if (httpResult.code == 3) {// 匹配到已巡或已跳过的任务点位
                    final TaskInfo taskInfo = httpResult.data;
                    // Code 3 returns the SiteInfo from taskInfo.sites at the matched index, not
                    // the site log.
                    final SiteInfo siteInfo = taskInfo.sites.get(taskInfo.currentPatrolPosition);
                    if (PatrolUtils.isPatrolTooFrequent())
                        ToastUtils.show(getString(R.string.tips_patrol_too_frequently));
                    else {
                        Intent data = new Intent();
                        data.putExtra("info", siteInfo);
                        setResult(RESULT_OK, data);
                    }
                    finish();
                } else
                    finish();
            }

            @Override
            public void onError(Throwable e) {
                // Any failure in the cache search ends the screen without a result.
                super.onError(e);
                finish();
            }
        });
    }

    /**
     * Cancelling the loading dialog, for example with Back, leaves the screen, even if a request
     * is still pending.
     */
    private void onDialogCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Touches outside cannot dismiss the dialog; only a cancel, handled by onDialogCancel,
        // ends it early.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(this::onDialogCancel);
        loadingDialog.show(context.getString(R.string.matching_point));

        // Matching starts straight away from the intent's "key_nfc" extra; a null value takes the
        // empty-code exit.
        handleNfcTag(getIntent().getStringExtra("key_nfc"));
    }
}
