/*
 * After an invite request succeeds, sets invited to 1 on the shared UserInfo, redraws its row,
 * shows a toast saying the invite was sent, and raises shouldRefresh on MemberAddActivity.
 */
package com.dalbevik.patrol.ui.user;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class MemberInviteSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberAddActivity activity;
    final UserInfo userInfo;
    final BaseQuickAdapter adapter;
    /**
     * This is the adapter index of userInfo's row, fixed when the request is made.
     */
    final int position;

    MemberInviteSubscriber(MemberAddActivity activity,
                           LoadingDialog loadingDialog,
                           UserInfo userInfo,
                           BaseQuickAdapter adapter,
                           int position) {
        super(loadingDialog);
        this.activity = activity;
        this.userInfo = userInfo;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        activity.shouldRefresh = true;
        // invited is set before notifyItemChanged so that the rebind of this position sees the new
        // value.
        userInfo.invited = 1;
        adapter.notifyItemChanged(position);
        ToastUtils.showToast(activity.context.getString(R.string.toast_invite_have_sent));
    }
}
