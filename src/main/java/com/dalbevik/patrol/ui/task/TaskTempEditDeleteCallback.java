/*
 * Handles a successful delete response for TaskTempEditActivity with the same steps as the regular
 * task screen. It shows a toast, triggers an alarm refresh, removes every local record tied to
 * activity.taskId, broadcasts a task change and finishes. Errors and the loading dialog are
 * handled by ErrorToastSubscriber.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.store.TaskDao;
import com.dalbevik.patrol.store.TaskListDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class TaskTempEditDeleteCallback extends ErrorToastSubscriber<HttpResult<String>> {

    final TaskTempEditActivity activity;

    TaskTempEditDeleteCallback(TaskTempEditActivity activity,
                               LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.toast_delete_success));
        // 发送广播给闹钟
        activity.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
        // Runs only after the server has confirmed the delete. The four stores are cleared in
        // turn, using the same taskId.
        TaskListDao.deleteTaskListItem(activity.taskId);
        TaskDao.deleteTask(activity.taskId);
        SiteLogDao.flushTaskSiteLogs(activity.taskId);
        SitePatrolDao.detachTaskPatrols(activity.taskId);
        // Sent after the local cleanup, so screens that reload on this broadcast no longer find
        // the task.
        activity.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
        activity.finish();
    }
}
