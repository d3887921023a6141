/*
 * Handles a successful delete response for TaskEditActivity. It shows a toast, asks the alarm
 * receiver to refresh, removes the task with activity.taskId from the local stores, broadcasts a
 * task change and closes the screen. Errors and the loading dialog are left to
 * ErrorToastSubscriber.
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

class TaskEditDeleteCallback extends ErrorToastSubscriber<HttpResult<String>> {

    final TaskEditActivity activity;

    TaskEditDeleteCallback(TaskEditActivity activity,
                           LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.toast_delete_success));
        // 发送广播给闹钟
        activity.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
        // Local data is cleared only after the server has confirmed the delete. The list item,
        // task, site logs and patrol links are all keyed by the same taskId.
        TaskListDao.deleteTaskListItem(activity.taskId);
        TaskDao.deleteTask(activity.taskId);
        SiteLogDao.flushTaskSiteLogs(activity.taskId);
        SitePatrolDao.detachTaskPatrols(activity.taskId);
        // Sent after the local stores are updated, so listeners that reload see the task already
        // gone.
        activity.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
        activity.finish();
    }
}
