/*
 * Applies a successful role transfer. member is stored with role 5, and the activity's
 * selectedMember gets the role the server returned, or 7 when the response has no data. That role
 * is written to MemberDao, OrganizationDao and the matching entry in members. If selectedMember is
 * the signed-in user, the saved role id is updated and an org_role_change broadcast is sent.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class RoleTransferSubscriber extends ErrorToastSubscriber<HttpResult<MemberInfo>> {

    final OrgMgrActivity activity;
    final MemberInfo member;

    RoleTransferSubscriber(OrgMgrActivity activity, LoadingDialog loadingDialog, MemberInfo member) {
        super(loadingDialog);
        this.activity = activity;
        this.member = member;
    }

    @Override
    public void onNext(HttpResult<MemberInfo> o) {
        ToastUtils.showToast(activity.getString(R.string.transfer_success));
        MemberDao.setMemberRole(member.id,
                5L);
        // 7 is the fallback value. A response with data.role_id 6 replaces it with 6, while null
        // data keeps 7.
        activity.selectedMember.role_id = 7L;
        if (o.data != null) {
            activity.selectedMember.role_id = o.data.role_id;
        }
        activity.adapter.notifyDataSetChanged();
        MemberDao.setMemberRole(activity.selectedMember.id,
                activity.selectedMember.role_id);
        OrganizationDao.setMemberRole(activity.selectedMember.id,
                activity.selectedMember.role_id);
        // The entry in members is found by id and given the role as well, because it may be a
        // different object from selectedMember.
        for (int i = 0; i < activity.members.size(); i++) {
            MemberInfo in = activity.members.get(i);
            if (in.id == activity.selectedMember.id) {
                in.role_id = activity.selectedMember.role_id;
                break;
            }
        }
        if (activity.selectedMember.id == SharedPrefs.getLong("user_member_id")) {
            SharedPrefs.putLong("user_member_role_id",
                    activity.selectedMember.role_id);
            activity.context.sendBroadcast(new Intent(
                    "com.dalbevik.patrol.test.action.org_role_change"));
        }
    }
}
