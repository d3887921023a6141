/*
 * Supplies the weekly report's data-filter dialog from the department list response. The list
 * gains two leading pseudo-entries, -1 for the user's own record and -2 for all data. The entry
 * matching the activity's `scope` and `targetId` is preselected. Confirming a different entry
 * updates those two activity fields, relabels the filter text and starts a refresh.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class WeeklyDepartmentFilterObserver extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    final ReportWeeklyActivity activity;
    WeeklyDepartmentFilterObserver(ReportWeeklyActivity activity, LoadingDialog dialog) {
        super(dialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> data) {
        // Id -1 becomes scope 0 on confirm; id -2 becomes scope 2.
        DepartmentInfo meInfo = new DepartmentInfo();
        meInfo.id = -1L;
        meInfo.name = activity.context.getString(R.string.my_record);
        // The response list itself is modified, so the pseudo-entries always come first.
        data.data.add(0, meInfo);
        DepartmentInfo depInfo = new DepartmentInfo();
        depInfo.id = -2L;
        depInfo.name = activity.context.getString(R.string.all_data_filter);
        data.data.add(1, depInfo);
        // Selection is expressed by id only: -2 for scope 2, `targetId` for scope 1, otherwise -1.
        DepartmentInfo curInfo = new DepartmentInfo();
        if (activity.scope == 2) {
            curInfo.id = -2L;
        } else if (activity.scope == 1) {
            curInfo.id = activity.targetId;
        } else {
            curInfo.id = -1L;
        }
        activity.departmentDialog = new MultiChoiceDialog<>(activity.context);
        activity.departmentDialog.setSingleChoice();
        activity.departmentDialog.setTitleText(activity.context.getString(R.string.data_filter));
        activity.departmentDialog.setOnCancelClickListener(click -> true);
        activity.departmentDialog.setTextConverter((MultiChoiceDialog.ChoiceTextConverter<DepartmentInfo>) info -> info.name);
        activity.departmentDialog.setItems(data.data);
        activity.departmentDialog.setSelectedItems(new DepartmentInfo[]{curInfo});
        // A pick that matches the current filter returns false and skips the refresh. Scope 1
        // compares the department id too, so switching between departments still proceeds.
        MultiChoiceDialog.ItemSelectListener<DepartmentInfo> listener = (dialog, which) -> {
            DepartmentInfo item = dialog.getItem(which);
            if (item.id == -1L) {
                if (activity.scope == 0) {
                    return false;
                }
                activity.scope = 0;
                activity.targetId = SharedPrefs.getLong("user_member_id");
            } else if (item.id == -2L) {
                if (activity.scope == 2) {
                    return false;
                }
                activity.scope = 2;
                // Org id from shared preferences for scope 2; scope 0 uses the member id instead.
                activity.targetId = SharedPrefs.getLong("user_org_id");
            } else {
                if (activity.scope == 1 && activity.targetId == item.id) {
                    return false;
                }
                activity.scope = 1;
                activity.targetId = item.id;
            }
            // Label and refresh follow the state change so the reload reads the new values.
            activity.filterText.setText(item.name);
            activity.refreshView.onRefresh();
            return true;
        };
        activity.departmentDialog.setOnConfirmClickListener(listener);
        activity.departmentDialog.show();
    }
}
