/*
 * Receives the reply to a plan delete: on success it shows a toast, broadcasts a task alarm
 * refresh, returns RESULT_OK with "isDelete" and the plan id, and closes PlanEditActivity. The
 * loading dialog is passed to ErrorToastSubscriber.
 */
package com.dalbevik.patrol.ui.task;

import android.app.Activity;
import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class PlanDeleteObserver extends ErrorToastSubscriber<HttpResult<String>> {
    final PlanEditActivity planActivity;

    PlanDeleteObserver(PlanEditActivity ctx, LoadingDialog dialog) {
        super(dialog);
        planActivity = ctx;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(planActivity.context.getString(R.string.toast_delete_success));
        // The broadcast is sent before finishing so alarms tied to the deleted plan are refreshed.
        planActivity.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_alarm_refresh"));
        Intent intent = new Intent();
        intent.putExtra("isDelete", true);
        intent.putExtra("plan_id", planActivity.planId);
        planActivity.setResult(Activity.RESULT_OK, intent);
        planActivity.finish();
    }
}
