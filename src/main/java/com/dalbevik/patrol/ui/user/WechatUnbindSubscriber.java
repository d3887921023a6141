/*
 * After an unbind request succeeds, shows a toast and deletes the stored user_wechat value. It
 * then updates UserInfoActivity's views: the name view is hidden and the bind view shows the
 * unbind string.
 */
package com.dalbevik.patrol.ui.user;

import android.view.View;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class WechatUnbindSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final UserInfoActivity activity;

    WechatUnbindSubscriber(UserInfoActivity activity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        ToastUtils.showToast(activity.context.getString(R.string.unbind_success));
        SharedPrefs.remove("user_wechat");
        // GONE takes the name view out of the layout, not just out of sight.
        activity.wechatNameView.setVisibility(View.GONE);
        activity.wechatBindView.setText(
                activity.context.getString(R.string.unbind));
    }
}
