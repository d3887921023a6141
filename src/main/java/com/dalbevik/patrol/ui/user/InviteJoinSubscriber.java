/*
 * After an invitation is accepted, fetches the user's info again, tied to the activity's
 * lifecycle, and picks the next screen from the result. Exactly one membership restarts the app at
 * MainActivity in a new, cleared task, and any other count simply finishes this screen. If the
 * refresh fails, the base error handling runs first. The app then restarts at LoginActivity when
 * no organization is stored locally, and otherwise just finishes.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.ui.activity.LoginActivity;
import com.dalbevik.patrol.ui.activity.MainActivity;

import photo.picker.http.ErrorToastSubscriber;

class InviteJoinSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final InviteShowActivity activity;

    InviteJoinSubscriber(InviteShowActivity activity,
                         LoadingDialog loadingDialog,
                         boolean autoEnabling) {
        super(loadingDialog, autoEnabling);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        // The refresh starts only after the join call succeeds, so a failed join leaves the user
        // on this screen.
        PatrolApiClient.getInstance()
                .refreshUserInfo()
                .compose(activity.bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>(activity.loadingDialog) {
                    @Override
                    public void onNext(HttpResult<UserInfo> o) {
                        if (o.data.members.size() == 1) {
                            Intent intent = new Intent(activity.context,
                                    MainActivity.class);
                            // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh
                            // task, so Back cannot return to the invite screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.context.startActivity(intent);
                        } else {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        if (!OrganizationDao.hasAnyOrganization()) {
                            Intent intent = new Intent(activity.context,
                                    LoginActivity.class);
                            // The saved auto_login preference is passed to the login screen as an
                            // extra with the same name.
                            intent.putExtra("auto_login",
                                    SharedPrefs.getBoolean("auto_login"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        } else {
                            activity.finish();
                        }
                    }
                });

    }
}
