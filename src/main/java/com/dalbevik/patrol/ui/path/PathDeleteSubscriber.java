/*
 * Reacts to a successful path deletion started from PathEditActivity. It shows a success toast,
 * returns RESULT_OK with an "isDelete" extra set to true, and finishes that activity. The loading
 * dialog is handed to the parent constructor.
 */
package com.dalbevik.patrol.ui.path;

import android.app.Activity;
import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 删除线路
 */

class PathDeleteSubscriber extends ErrorToastSubscriber<HttpResult<String>> {
    final PathEditActivity activity;

    PathDeleteSubscriber(PathEditActivity activity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.toast_delete_success));
        Intent intent = new Intent();
        // The flag lets the caller tell a deletion apart from a save, which returns an "info"
        // extra instead.
        intent.putExtra("isDelete", true);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
