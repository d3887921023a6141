/*
 * Turns the server's department list into a single-choice filter dialog for
 * SiteLogHistoryListActivity. Two extra entries go at the head of the list, and the activity's
 * current scope decides which entry starts selected. A pick switches the activity between its own
 * records, all data or one department by changing scope and targetId and pointing stamps and marks
 * at the matching maps. It then requests the displayed month's stamps through
 * DepartmentLogStampCallback if that month has no mark yet, and refreshes the list.
 */
package com.dalbevik.patrol.ui.patrol;

import android.support.v4.util.LongSparseArray;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

class DepartmentFilterSubscriber extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {

    final SiteLogHistoryListActivity activity;

    DepartmentFilterSubscriber(SiteLogHistoryListActivity owner, LoadingDialog progressDialog) {
        super(progressDialog);
        this.activity = owner;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> t) {
        // Id -1 stands for the user's own records, -2 for all data
        DepartmentInfo myInfo = new DepartmentInfo();
        myInfo.id = -1;
        myInfo.name = activity.context.getString(R.string.my_record);
        // Inserting at 0 and then at 1 puts both entries ahead of all the server's departments.
        t.data.add(0, myInfo);

        DepartmentInfo all = new DepartmentInfo();
        all.id = -2;
        all.name = activity.context.getString(R.string.all_data_filter);
        t.data.add(1, all);

        DepartmentInfo selectedDepartment = new DepartmentInfo();
        // Scope 2 preselects the all-data entry, scope 1 the department whose id is targetId, and
        // any other scope the own-records entry.
        if (activity.scope == 2) {
            selectedDepartment.id = -2;
        } else if (activity.scope == 1) {
            selectedDepartment.id = activity.targetId;
        } else {
            selectedDepartment.id = -1;
        }

        activity.departmentDialog = new MultiChoiceDialog<>(activity.context);
        activity.departmentDialog.setSingleChoice();
        activity.departmentDialog.setTitleText(activity.context.getString(R.string.data_filter));
        activity.departmentDialog.setSelectableFilter(item -> true);
        activity.departmentDialog.setTextConverter(item -> item.name);
        activity.departmentDialog.setItems(t.data);
        activity.departmentDialog.setSelectedItems(selectedDepartment);
        // When the pick matches the current selection, this returns false without touching any
        // state; otherwise it switches scope and returns true.
        activity.departmentDialog.setItemSelectListener((chooseDialog, i) -> {
            final DepartmentInfo item = (DepartmentInfo) chooseDialog.getItem(i);
            if (item.id == -1) {
                if (activity.scope == 0) {
                    return false;
                }
                activity.scope = 0;
                activity.targetId = SharedPrefs.getLong("user_member_id");
                activity.stamps = activity.memberStamps;
                activity.marks = activity.memberMarks;
            } else if (item.id == -2) {
                if (activity.scope == 2) {
                    return false;
                }
                activity.scope = 2;
                activity.targetId = SharedPrefs.getLong("user_org_id");
                activity.stamps = activity.allStamps;
                activity.marks = activity.allMarks;
            } else {
                if (activity.scope == 1 && activity.targetId == item.id) {
                    return false;
                }
                activity.scope = 1;
                activity.targetId = item.id;
                // Department maps are cached per targetId and created empty on first use, so
                // switching back to a department reuses what was already loaded for it.
                activity.stamps = activity.departmentStamps.get(activity.targetId);
                activity.marks = activity.departmentMarks.get(activity.targetId);
                if (activity.stamps == null) {
                    activity.stamps = new LongSparseArray<>();
                    activity.departmentStamps.put(activity.targetId, activity.stamps);
                }
                if (activity.marks == null) {
                    activity.marks = new LongSparseArray<>();
                    activity.departmentMarks.put(activity.targetId, activity.marks);
                }
            }
            // First day of the displayed month
            final Calendar calendar = Calendar.getInstance();
            // With no selected day, the current day at midnight is used; otherwise the stored
            // seconds become milliseconds and keep their time of day. For example, a selected day
            // on the 20th with monthOffset -1 becomes the 1st of the previous month.
            if (activity.selectedDaySecond == 0L) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.setTimeInMillis(activity.selectedDaySecond * 1000L);
            }
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, activity.monthOffset);
            final long timeMillis = calendar.getTimeInMillis();

            // A month is marked only when its response arrives, so picking again before then sends
            // another request; the month start goes to the server in seconds.
            if (activity.marks.get(timeMillis) == null) {
                PatrolApiClient.getInstance().getLogStamps(activity.scope, activity.targetId, timeMillis / 1000L)
                        .subscribe(new DepartmentLogStampCallback(this, timeMillis));
            }
            activity.filterView.setText(item.name);
            activity.refreshView.onRefresh();
            return true;
        });
        activity.departmentDialog.show();
    }
}
