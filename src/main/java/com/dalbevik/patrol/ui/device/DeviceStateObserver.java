package com.dalbevik.patrol.ui.device;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

/**
 * Handles the server reply to closing a device alarm: the row is given state 1 (no alarm), so its
 * time, status and close button are hidden on the next bind.
 */
class DeviceStateObserver extends ErrorToastSubscriber<HttpResult<String>> {
    final DeviceListActivity activity;
    final DeviceInfo info;
    final BaseQuickAdapter adapter;

    DeviceStateObserver(DeviceListActivity activity, LoadingDialog loadingDialog, DeviceInfo info, BaseQuickAdapter adapter) {
        super(loadingDialog);
        this.activity = activity;
        this.info = info;
        this.adapter = adapter;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(activity.context.getString(R.string.close_success));
        info.state = 1;
        adapter.notifyDataSetChanged();
    }
}
