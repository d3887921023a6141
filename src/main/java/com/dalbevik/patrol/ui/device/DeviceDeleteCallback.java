/*
 * Handles a successful delete response for a device row. It toasts success, stamps the holder's
 * DeviceInfo with the current Unix time in seconds as delete_time, and rebinds the holder so its
 * view can reflect the deletion.
 */
package com.dalbevik.patrol.ui.device;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.DeviceInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class DeviceDeleteCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final DeviceDetailActivity.DeviceGroupHolder holder;

    DeviceDeleteCallback(DeviceDetailActivity.DeviceGroupHolder holder, LoadingDialog dg) {
        super(dg);
        this.holder = holder;
    }

    @Override
    public void onNext(HttpResult<String> result) {
        ToastUtils.showToast(holder.activity.context.getString(R.string.toast_delete_success));

        DeviceInfo info = (DeviceInfo) holder.data;
        // Any delete_time above zero is how DeviceListActivity recognises a deleted device when
        // the info comes back to it; seconds, not milliseconds, are stored.
        info.delete_time = System.currentTimeMillis() / 1000;
        holder.bind();
    }
}
