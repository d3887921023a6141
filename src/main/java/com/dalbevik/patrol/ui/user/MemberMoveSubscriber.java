/*
 * Moves every selected member into the target department once the server confirms. It updates
 * memory and the member table, and for the signed-in user it also updates the saved department. A
 * LongSparseArray indexes the activity's departments by id, so each member's old group is found
 * with one lookup. Afterwards the selection is emptied, the button text is rebuilt from the
 * now-zero count, and the adapter is reloaded from DepartmentDao.findAllWithMembers.
 */
package com.dalbevik.patrol.ui.user;

import android.support.v4.util.LongSparseArray;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

class MemberMoveSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final DepartmentMgrActivity activity;
    final DepartmentInfo department;

    MemberMoveSubscriber(DepartmentMgrActivity activity,
                         LoadingDialog loadingDialog,
                         DepartmentInfo department) {
        super(loadingDialog);
        this.activity = activity;
        this.department = department;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        ToastUtils.showToast(activity.context.getString(R.string.modify_success));
        LongSparseArray<DepartmentInfo> map = new LongSparseArray<>();
        for (DepartmentInfo department : activity.departments) {
            // Every department's selectCount is reset to 0 because the selection is cleared
            // further down.
            department.selectCount = 0;
            map.put(department.id, department);
        }
        long memberId = SharedPrefs.getLong("user_member_id");
        for (MemberInfo selectedMember : activity.selectedMembers) {
            long departmentId = selectedMember.department_id;
            // Members already in the target department are not moved. For example, a member with
            // department_id 3 moving to department 3 stays put but still reaches the signed-in
            // check.
            if (departmentId != this.department.id) {
                DepartmentInfo department = map.get(departmentId);
                if (department != null) {
                    department.members.remove(selectedMember);
                }
                selectedMember.department_id = this.department.id;
                this.department.members.add(selectedMember);
                MemberDao.setMemberDepartment(selectedMember.id, this.department.id);
            }
            // If the signed-in member is among those selected, their saved department id and name
            // and their organization record are updated.
            if (selectedMember.id == memberId) {
                SharedPrefs.putLong("user_department_id",
                        this.department.id);
                SharedPrefs.putString("user_department_name",
                        this.department.name);
                OrganizationDao.setMemberDepartment(selectedMember.id, this.department);
            }
        }
        activity.selectedMembers.clear();
        activity.commitButton.setText(activity.getString(R.string.move_d,
                activity.selectedMembers.size()));
        activity.departmentAdapter.setItems(DepartmentDao.findAllWithMembers());
    }
}
