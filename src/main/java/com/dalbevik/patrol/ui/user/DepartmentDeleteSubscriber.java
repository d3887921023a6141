/*
 * After the server deletes a department, removes it from local storage and moves its members in
 * memory into the group with id 0 in the same adapter. All of this runs in onNext, so local data
 * is touched only once the delete succeeded.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;

import photo.picker.http.ErrorToastSubscriber;

class DepartmentDeleteSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final DepartmentMgrActivity.DepartmentMemberAdapter.DepartmentGroupHolder node;

    DepartmentDeleteSubscriber(DepartmentMgrActivity.DepartmentMemberAdapter.DepartmentGroupHolder node,
                               LoadingDialog loadingDialog) {
        super(loadingDialog);
        this.node = node;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        // The database is updated first: members lose their department link, then the department
        // row is deleted. The loop below repeats this on the in-memory members by setting
        // department_id to 0.
        MemberDao.clearDepartment(node.data.id);
        DepartmentDao.deleteById(node.data.id);
        for (MemberInfo memberInfo : node.data.members) {
            memberInfo.department_id = 0;
        }
        // Members of the deleted department move to the group with id 0
        DepartmentInfo undistributedGroup = null;
        for (Object item : node.adapter.items) {
            DepartmentInfo ungrouped = (DepartmentInfo) item;
            if (ungrouped.id == 0) {
                undistributedGroup = ungrouped;
                break;
            }
        }
        // If no id-0 group is in the list, a new DepartmentInfo is inserted at index 0 to receive
        // the members.
        if (undistributedGroup == null) {
            undistributedGroup = new DepartmentInfo();
            node.adapter.items.add(0, undistributedGroup);
        }
        undistributedGroup.members.addAll(node.data.members);
        // selectCount moves along with the members, so the total selection across groups stays the
        // same.
        undistributedGroup.selectCount += node.data.selectCount;
        node.adapter.items.remove(node.data);
        node.adapter.activity.departmentAdapter.notifyDataSetChanged();
    }
}
