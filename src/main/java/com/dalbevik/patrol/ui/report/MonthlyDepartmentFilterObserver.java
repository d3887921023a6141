/*
 * Builds the data-filter dialog for the monthly report from a fetched department list. It prepends
 * "my record" (id -1) and "all data" (id -2) and preselects the entry that matches the activity's
 * current `scope`. On confirm it writes the new `scope` and `targetId` into the activity, sets the
 * filter label and refreshes. Unlike the daily variant, it makes no extra request on confirm.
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

class MonthlyDepartmentFilterObserver extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    final ReportMonthlyActivity activity;

    MonthlyDepartmentFilterObserver(ReportMonthlyActivity activity, LoadingDialog dialog) {
        super(dialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> data) {
        // The -1 and -2 ids never reach the activity as a `targetId`; the listener swaps them for
        // stored member or org ids.
        DepartmentInfo meInfo = new DepartmentInfo();
        meInfo.id = -1L;
        meInfo.name = activity.context.getString(R.string.my_record);
        // Adding at indexes 0 and 1 edits the response list in place, ahead of all server entries.
        data.data.add(0, meInfo);
        DepartmentInfo depInfo = new DepartmentInfo();
        depInfo.id = -2L;
        depInfo.name = activity.context.getString(R.string.all_data_filter);
        data.data.add(1, depInfo);
        // Only the id is set; scope 2 maps to -2, scope 1 to `targetId`, anything else to -1.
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
        // Returns false without touching state when the pick equals the active filter, for example
        // when choosing "all data" while scope is already 2.
        MultiChoiceDialog.ItemSelectListener<DepartmentInfo> listener = (dialog, which) -> {
            DepartmentInfo item = dialog.getItem(which);
            if (item.id == -1L) {
                if (activity.scope == 0) {
                    return false;
                }
                activity.scope = 0;
                // Scope 0 targets the member id and scope 2 the org id, both read from shared
                // preferences when confirming.
                activity.targetId = SharedPrefs.getLong("user_member_id");
            } else if (item.id == -2L) {
                if (activity.scope == 2) {
                    return false;
                }
                activity.scope = 2;
                activity.targetId = SharedPrefs.getLong("user_org_id");
            } else {
                if (activity.scope == 1 && activity.targetId == item.id) {
                    return false;
                }
                activity.scope = 1;
                activity.targetId = item.id;
            }
            // Runs only after `scope` and `targetId` change, so the refresh uses the new filter.
            activity.filterView.setText(item.name);
            activity.refreshView.onRefresh();
            return true;
        };
        activity.departmentDialog.setOnConfirmClickListener(listener);
        activity.departmentDialog.show();
    }
}
