/*
 * Handles a successful decline by setting the shared ApplyInfo's status to 4 and redrawing only
 * that row. If the request fails, nothing local changes and the base subscriber deals with the
 * error.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class ApplyDeclinedSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;
    final int position;

    ApplyDeclinedSubscriber(MemberApplyMgrActivity activity,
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
        applyInfo.status = 4;
        // position was captured when the request started, and it must still index applyInfo's row
        // when the response arrives.
        adapter.notifyItemChanged(position);
    }
}
