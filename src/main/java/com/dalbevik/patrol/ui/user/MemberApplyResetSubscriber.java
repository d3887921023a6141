/*
 * When a reset request succeeds, returns the shared ApplyInfo to status 0 and redraws its row. No
 * activity flag such as hasChanged is touched, and a failed request leaves the status as it was.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class MemberApplyResetSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;
    final int position;

    MemberApplyResetSubscriber(MemberApplyMgrActivity activity,
                               LoadingDialog loadingDialog,
                               ApplyInfo applyInfo,
                               BaseQuickAdapter adapter,
                               int position) {
        super(loadingDialog);
        this.activity = activity;
        this.applyInfo = applyInfo;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        // The field is set before notifyItemChanged so that the rebind of this position sees the
        // new status.
        applyInfo.status = 0;
        adapter.notifyItemChanged(position);
    }
}
