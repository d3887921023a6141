/*
 * Handles the buttons of a task-receiving dialog for one board row: both paths ask the server for
 * a task id for the board, count the draw locally and redraw the row, then may fetch the task
 * detail. Whether the task counts as started is decided from the captured nowStamp against the
 * board's start time minus PatrolUtils.getTimeoutSeconds(). Receiving alone either refreshes
 * reminders or opens TaskAlarmActivity, while receive-and-start saves an alarm, stores the current
 * task id and closes the hosting activity. Requests are bound to the fragment's lifecycle and
 * report progress through its shared loading dialog.
 */
package com.dalbevik.patrol.tab;

import android.content.DialogInterface;
import android.content.Intent;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.TaskAlarmDao;
import com.dalbevik.patrol.model.entity.BoardInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.TaskAlarmActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 领取任务点击事件
 */
class ReceiveTaskClickListener implements DialogInterface.OnClickListener {

    /**
     * Supplies the context, the shared loading dialog, lifecycle binding and the activity that the
     * start path finishes.
     */
    final TaskListFragment host;
    final BoardInfo board;
    /**
     * Captured when the listener is built, so every time comparison here uses this value rather
     * than the time of the click or response.
     */
    final long nowStamp;
    /**
     * Used with position to redraw only the clicked row after drew_count changes.
     */
    final BaseQuickAdapter adapter;
    final int position;

    ReceiveTaskClickListener(TaskListFragment host, BoardInfo board, long nowStamp, BaseQuickAdapter adapter, int position) {
        this.host = host;
        this.board = board;
        this.nowStamp = nowStamp;
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Receives the task without starting a patrol; used by the plain receive button and by the
     * confirmation shown when receive-and-start is pressed too early.
     */
    private void receiveTask(){
        host.loadingDialog.showMessage(host.context.getString(R.string.submitting));
        PatrolApiClient.getInstance().getTaskIdByBoard(board.id)
                .compose(host.bindLifecycleAll())
                .subscribe(new ErrorToastSubscriber<Long>(host.loadingDialog, false) {
                    @Override
                    public void onNext(final Long taskId) {
                        MobclickAgent.onEvent(host.context, "get_group_task");
                        ToastUtils.showToast(host.context.getString(R.string.receive_success));
                        // The count is changed in memory and the row redrawn, with no list reload.
                        board.drew_count++;
                        adapter.notifyItemChanged(position);
                        // Example: prescribed_start_stamp 10000 and a timeout of 600 give 9400, so
                        // a nowStamp of 9000 counts as not yet started.
                        long startStamp = board.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds();
                        if (nowStamp < startStamp) {//任务未开始，仅刷新提醒
                            // No second request follows on this branch, so the loading dialog must
                            // be closed here.
                            host.loadingDialog.dismiss();
                            host.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
                        } else {//准备获取任务详情
                            // Shown again because the first subscriber may already have ended its
                            // use of the dialog before the detail request starts.
                            host.loadingDialog.show();
                            PatrolApiClient.getInstance().getPathTask(taskId)
                                    .compose(host.bindLifecycleAll())
                                    .subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>(host.loadingDialog) {
                                        @Override
                                        public void onNext(HttpResult<TaskInfo> result) {
                                            TaskInfo info = result.data;
                                            // The remark is copied into name before the detail is
                                            // handed to TaskAlarmActivity through the "info"
                                            // extra.
                                            info.name = info.remark;
                                            Intent intent = new Intent(host.context, TaskAlarmActivity.class);
                                            intent.putExtra("info", result.data);
                                            host.startActivity(intent);

                                            host.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is compared with view ids, so the dialog reports the clicked view's id rather than
        // a standard button constant.
        if (which == R.id.tv_draw_start){//领取并开始巡逻
            long startStamp = board.prescribed_start_stamp - PatrolUtils.getTimeoutSeconds();
            // Too early to start: the user is shown the allowed start time and, on confirming, the
            // task is only received, not started.
            if (nowStamp < startStamp){
                CustomDialog dialog1 = new CustomDialog(host.context);
                dialog1.setContent(String.format(host.context.getString(R.string.receive_task_previous_s), DateUtils2.formatTime2(startStamp, "HH:mm ")));
                dialog1.setConfirmListener(()->{
                    receiveTask();
                    return true;
                });
                dialog1.show();
                return;
            }

            // Within the start window: receive the task and then start patrolling it.
            host.loadingDialog.showMessage(host.context.getString(R.string.submitting));
            PatrolApiClient.getInstance().getTaskIdByBoard(board.id)
                    .compose(host.bindLifecycleAll())
                    .subscribe(new ErrorToastSubscriber<Long>(host.loadingDialog, false) {
                        @Override
                        public void onNext(Long taskId) {
                            MobclickAgent.onEvent(host.context, "get_group_task");
                            ToastUtils.showToast(host.context.getString(R.string.receive_success));

                            board.drew_count++;
                            adapter.notifyItemChanged(position);
                            host.loadingDialog.showMessage(host.context.getString(R.string.getting_task_detail));
                            PatrolApiClient.getInstance().getPathTask(taskId)
                                    .compose(host.bindLifecycleAll())
                                    .subscribe(new ErrorToastSubscriber<HttpResult<TaskInfo>>(host.loadingDialog) {
                                        @Override
                                        public void onNext(HttpResult<TaskInfo> result) {
                                            TaskInfo info = result.data;
                                            // Registers the alarm, records the task as current and
                                            // broadcasts the patrol start before closing the
                                            // hosting activity.
                                            TaskAlarmDao.saveAlarm(info.task_id);
                                            SharedPrefs.putLong("current_task_id", info.task_id);
                                            host.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_patrol"));
                                            host.getActivity().finish();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            super.onError(e);
                                            // The task has already been received at this point, so
                                            // the activity is closed even when the detail request
                                            // fails.
                                            host.getActivity().finish();
                                        }
                                    });
                        }
                    });
        } else if (which == R.id.tv_draw){//直接领取
            // Plain receive; receiveTask itself decides between refreshing reminders and opening
            // the task alarm screen.
            receiveTask();
        }
    }
}
