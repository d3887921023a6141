/*
 * Handles a successful leave request for OrgMgrActivity's selectedMember. It deletes that
 * organization's local data, drops the member from the list and from the stored organizations, and
 * changes the current membership if the member is the signed-in user. If no memberships remain,
 * the app restarts at OrgEmptyActivity in a cleared task. Otherwise the first remaining membership
 * becomes current and an org_change broadcast is sent.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;

import com.chad.library.adapter.base.BaseQuickAdapter;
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

class MemberDropOutSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final OrgMgrActivity activity;
    final BaseQuickAdapter adapter;

    MemberDropOutSubscriber(OrgMgrActivity activity,
                            LoadingDialog loadingDialog,
                            BaseQuickAdapter adapter) {
        super(loadingDialog);
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        ToastUtils.showToast(activity.context.getString(R.string.drop_out_success));
        // selectedMember is still read after it is removed from members, so it must stay set until
        // this method ends.
        DatabaseHelper.deleteByOrgId(activity.selectedMember.organization_id);
        activity.members.remove(activity.selectedMember);
        adapter.notifyDataSetChanged();
        OrganizationDao.removeOrganization(activity.selectedMember.organization_id);
        // The current membership changes only when the removed entry is the one saved as
        // user_member_id. Leaving with any other member stops here.
        if (SharedPrefs.getLong("user_member_id") ==
                activity.selectedMember.id) {
            if (activity.members.isEmpty()) {
                PatrolUtils.saveMemberInfo(null);
                Intent intent = new Intent(activity.context,
                        OrgEmptyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                PatrolUtils.saveMemberInfo(activity.members.get(0));
                activity.context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.org_change"));
            }
        }
    }
}
