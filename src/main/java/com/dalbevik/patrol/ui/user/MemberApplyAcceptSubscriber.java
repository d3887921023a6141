/*
 * On a successful accept, sets the shared ApplyInfo to status 1, redraws its row, and raises
 * hasChanged on MemberApplyMgrActivity.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class MemberApplyAcceptSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;
    final int position;

    MemberApplyAcceptSubscriber(MemberApplyMgrActivity activity,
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
        // The row object is changed in place, so the adapter needs no new data, only a redraw of
        // position.
        applyInfo.status = 1;
        adapter.notifyItemChanged(position);
        // Among the subscribers shown here, only this one and the approve subscriber set
        // hasChanged. Reject and reset leave it untouched.
        activity.hasChanged = true;
    }
}
