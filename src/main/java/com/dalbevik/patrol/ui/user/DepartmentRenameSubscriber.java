/*
 * Applies a confirmed rename. It updates the in-memory name, saves it with
 * DepartmentDao.updateName, and calls bind so the group row shows the new name without refreshing
 * the whole list.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class DepartmentRenameSubscriber extends ErrorToastSubscriber<HttpResult<String>> {

    final DepartmentMgrActivity.DepartmentMemberAdapter.DepartmentGroupHolder node;
    final String name;

    DepartmentRenameSubscriber(DepartmentMgrActivity.DepartmentMemberAdapter.DepartmentGroupHolder node,
                               LoadingDialog loadingDialog,
                               String name) {
        super(loadingDialog);
        this.node = node;
        this.name = name;
    }

    @Override
    public void onNext(HttpResult<String> o) {
        // The name is set in memory first because the saved value is read back from node.data.
        node.data.name = name;
        DepartmentDao.updateName(node.data.id, node.data.name);
        node.bind();
    }
}
