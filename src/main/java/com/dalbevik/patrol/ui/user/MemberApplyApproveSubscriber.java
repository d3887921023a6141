/*
 * Like the accept handler, sets the shared ApplyInfo to status 1 and sets hasChanged on the
 * activity after a successful request, but it is given no row position.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class MemberApplyApproveSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;

    MemberApplyApproveSubscriber(MemberApplyMgrActivity activity,
                                 LoadingDialog loadingDialog,
                                 ApplyInfo applyInfo,
                                 BaseQuickAdapter adapter) {
        super(loadingDialog);
        this.activity = activity;
        this.applyInfo = applyInfo;
        this.adapter = adapter;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        applyInfo.status = 1;
        // With no position stored, the whole list is redrawn with notifyDataSetChanged instead of
        // a single row.
        adapter.notifyDataSetChanged();
        activity.hasChanged = true;
    }
}
