/*
 * Applies a department change once the server call succeeds. The label, the in-memory member
 * record and the local member store are all set to the department captured when this callback was
 * built.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.store.MemberDao;

import photo.picker.http.ErrorToastSubscriber;

class DepartmentChangeCallback extends ErrorToastSubscriber<HttpResult<String>> {
    final MemberDetailActivity activity;
    final DepartmentInfo department;

    DepartmentChangeCallback(MemberDetailActivity detailActivity, DepartmentInfo departmentInfo) {
        activity = detailActivity;
        department = departmentInfo;
    }

    @Override
    public void onNext(HttpResult<String> objectHttpResult) {
        activity.departmentText.setText(department.name);
        activity.memberInfo.department_id = department.id;
        // Keeps the stored member in step with what the screen now shows.
        MemberDao.setMemberDepartment(activity.memberId, department.id);
    }
}
