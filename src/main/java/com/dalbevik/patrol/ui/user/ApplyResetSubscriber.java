/*
 * Handles a successful reset by putting the shared ApplyInfo back to status 0 and redrawing only
 * its row. The list data is never reloaded, so the in-place field change is what the row shows.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class ApplyResetSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;
    final int position;

    ApplyResetSubscriber(MemberApplyMgrActivity activity,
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
        applyInfo.status = 0;
        // notifyItemChanged rebinds just this position, so the position must still match where
        // applyInfo sits in the adapter.
        adapter.notifyItemChanged(position);
    }
}
