/*
 * Runs after the current user leaves an organization. It purges that organization's local data,
 * drops it from the stored organization list and saves the next stored membership as current
 * (clearing the member info when none is left). If no organization is left, it sends the user to
 * the no-organization screen in a new task. Otherwise it broadcasts an organization change and
 * closes this screen.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.store.DatabaseHelper;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.OrgEmptyActivity;

import photo.picker.http.ErrorToastSubscriber;

class DropOutMemberCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final MemberDetailActivity activity;

    DropOutMemberCallback(MemberDetailActivity detailActivity, LoadingDialog loadingDialog) {
        super(loadingDialog);
        activity = detailActivity;
    }

    @Override
    public void onNext(HttpResult<String> objectHttpResult) {
        ToastUtils.showToast(activity.context.getString(R.string.drop_out_success));
        DatabaseHelper.deleteByOrgId(SharedPrefs.getLong("user_org_id"));
        OrganizationDao.removeOrganization(activity.memberInfo.organization_id);
        // Read after the removal, so a null result means no organization remains for the user.
        MemberInfo member = OrganizationDao.getCurrentOrganization();
        PatrolUtils.saveMemberInfo(member);
        // NEW_TASK with CLEAR_TASK replaces the whole back stack, so this screen is not finished
        // explicitly in this branch.
        if (member == null) {
            Intent intent = new Intent(activity.context, OrgEmptyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else {
            activity.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
            activity.finish();
        }
    }
}
