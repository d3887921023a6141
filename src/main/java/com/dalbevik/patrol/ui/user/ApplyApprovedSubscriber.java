/*
 * Once an application is accepted on the server, marks the matching list row with status 1 and
 * then fetches the user's info again to decide where to go next. The second request is tied to the
 * activity's lifecycle through bindLifecycle and uses the activity's loading dialog. If the
 * refreshed user has exactly one membership, the app restarts at MainActivity in a fresh task. If
 * the refresh fails and no organization is stored locally, it restarts at LoginActivity instead.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;

import photo.picker.http.ErrorToastSubscriber;

class ApplyApprovedSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final MemberApplyMgrActivity activity;
    /**
     * This is the same ApplyInfo object that the adapter shows at position, and it is changed in
     * place, so the row can be redrawn without reloading the list.
     */
    final ApplyInfo applyInfo;
    final BaseQuickAdapter adapter;
    final int position;

    ApplyApprovedSubscriber(MemberApplyMgrActivity activity,
                            LoadingDialog loadingDialog,
                            boolean autoEnabling,
                            ApplyInfo applyInfo,
                            BaseQuickAdapter adapter,
                            int position) {
        super(loadingDialog, autoEnabling);
        this.activity = activity;
        this.applyInfo = applyInfo;
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        applyInfo.status = 1;
        adapter.notifyItemChanged(position);
        // The refresh runs only after the accept call succeeds, so a failed accept never leaves
        // this screen.
        PatrolApiClient.getInstance()
                .refreshUserInfo()
                .compose(activity.bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(activity.loadingDialog) {
                    @Override
                    public void onNext(HttpResult<UserInfo> o) {
                        // Only a count of exactly one navigates, and zero or several keep the user
                        // here. NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                        // return to this screen.
                        if (o.data.members.size() == 1) {
                            Intent intent = new Intent(activity.context,
                                    MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.context.startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // The base class handles the error first, and the login restart happens
                        // only when no organization remains stored.
                        if (!OrganizationDao.hasAnyOrganization()) {
                            Intent intent = new Intent(activity.context,
                                    LoginActivity.class);
                            intent.putExtra("auto_login",
                                    SharedPrefs.getBoolean("auto_login"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                    }
                });
    }
}
