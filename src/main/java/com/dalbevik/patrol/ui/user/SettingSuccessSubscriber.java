/*
 * On a successful settings request, shows a success toast and reloads MemberMsgListActivity
 * starting from page 1. When the request fails, nothing here runs and the base subscriber handles
 * the error.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class SettingSuccessSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberMsgListActivity activity;

    SettingSuccessSubscriber(MemberMsgListActivity activity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        ToastUtils.showToast(activity.context.getString(R.string.setting_success));
        activity.loadPage(1);
    }
}
