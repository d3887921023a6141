/*
 * Applies a role change after the server accepts it: the in-memory record first, then the local
 * store, then the role label.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RoleInfo;
import com.dalbevik.patrol.store.MemberDao;

import photo.picker.http.ErrorToastSubscriber;

class RoleChangeCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final MemberDetailActivity activity;
    final RoleInfo role;

    RoleChangeCallback(MemberDetailActivity detailActivity, RoleInfo r) {
        activity = detailActivity;
        role = r;
    }

    @Override
    public void onNext(HttpResult<String> objectHttpResult) {
        activity.memberInfo.role_id = role.id;
        // Reads the role id assigned just above, so this line must stay after that assignment.
        MemberDao.setMemberRole(activity.memberId, activity.memberInfo.role_id);
        activity.roleText.setText(role.name);
    }
}
