/*
 * On a successful removal request, shows a success toast, deletes the member from the local store
 * and closes the member detail screen.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class RemoveMemberCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final MemberDetailActivity activity;

    RemoveMemberCallback(MemberDetailActivity detailActivity, LoadingDialog loadingDialog) {
        // The loading dialog goes to the superclass constructor; nothing in this class dismisses
        // it.
        super(loadingDialog);
        activity = detailActivity;
    }

    @Override
    public void onNext(HttpResult<String> objectHttpResult) {
        ToastUtils.showToast(activity.context.getString(R.string.remove_success));
        MemberDao.deleteMember(activity.memberId);
        activity.finish();
    }
}
