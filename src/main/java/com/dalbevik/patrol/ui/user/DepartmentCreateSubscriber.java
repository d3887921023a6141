/*
 * Takes the department returned by a create request and gives it the name the user typed. It then
 * saves the department through DepartmentDao and inserts it at the top of the activity's list
 * before redrawing.
 */
package com.dalbevik.patrol.ui.user;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;

import photo.picker.http.ErrorToastSubscriber;

class DepartmentCreateSubscriber extends ErrorToastSubscriber<HttpResult<DepartmentInfo>> {

    final DepartmentMgrActivity activity;
    final String name;

    DepartmentCreateSubscriber(DepartmentMgrActivity activity,
                               LoadingDialog loadingDialog,
                               String name) {
        super(loadingDialog);
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onNext(HttpResult<DepartmentInfo> o) {
        final DepartmentInfo department = o.data;
        // The typed name always overwrites whatever name the response carried, so the local copy
        // shows the name that was entered.
        department.name = this.name;
        DepartmentDao.save(department);
        activity.departments.add(0, department);
        activity.departmentAdapter.notifyDataSetChanged();
    }
}
