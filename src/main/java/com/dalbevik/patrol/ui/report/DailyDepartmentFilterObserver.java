/*
 * Shows a single-choice filter dialog built from the department list returned by the server, for
 * the daily report screen. Two pseudo-entries go in front of the server's departments: id -1 for
 * the user's own record and id -2 for all data. The current choice is preselected from the
 * activity's `scope` and `targetId`. On confirm, the observer writes the new `scope` and
 * `targetId` straight into the activity's fields. If stamp data for the shown month has not been
 * fetched, it requests it, then updates the filter label and triggers the activity's refresh.
 */
package com.dalbevik.patrol.ui.report;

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

class DailyDepartmentFilterObserver extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    /**
     * Owning screen; its `scope`, `targetId`, `daySecond`, `monthOffset`, maps and views are read
     * and written directly from here.
     */
    final ReportDailyActivity activity;

    DailyDepartmentFilterObserver(ReportDailyActivity activity, LoadingDialog dialog) {
        // The loading dialog is handed to the superclass rather than kept here.
        super(dialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> data) {
        // Id -1 marks the "my record" entry; the confirm listener maps it to scope 0.
        DepartmentInfo meInfo = new DepartmentInfo();
        meInfo.id = -1L;
        meInfo.name = activity.context.getString(R.string.my_record);
        // Inserting at 0 and 1 changes the response list itself, so these two entries always sit
        // above every server department.
        data.data.add(0, meInfo);
        DepartmentInfo depInfo = new DepartmentInfo();
        depInfo.id = -2L;
        depInfo.name = activity.context.getString(R.string.all_data_filter);
        data.data.add(1, depInfo);
        // Only the id is filled, following the same mapping the listener uses: scope 2 gives -2,
        // scope 1 gives `targetId`, and any other scope gives -1.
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
        // Returns false when the picked entry is already the active filter, so no state changes
        // and no refresh happens. For example, with scope 1 and `targetId` 7, picking id 7 returns
        // false. Any other pick returns true after updating the state.
        MultiChoiceDialog.ItemSelectListener<DepartmentInfo> listener = (dialog, which) -> {
            DepartmentInfo item = dialog.getItem(which);
            if (item.id == -1L) {
                if (activity.scope == 0) {
                    return false;
                }
                activity.scope = 0;
                // For scope 0 the target is the stored member id, and for scope 2 it is the stored
                // org id. Both are read from shared preferences at confirm time.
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
            // The base is today at midnight when `daySecond` is 0. Otherwise it is `daySecond`
            // converted to milliseconds, keeping that value's time of day.
            Calendar calendar = Calendar.getInstance();
            if (activity.daySecond == 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.setTimeInMillis(activity.daySecond * 1000L);
            }
            // Moves to the first of the month, then shifts by `monthOffset` months. For example, a
            // base of the 15th with offset -1 becomes the 1st of the previous month.
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, activity.monthOffset);
            long millis = calendar.getTimeInMillis();
            // Stamps are requested only when this month's millisecond key is absent from
            // `monthFetchedMap`; the API receives the same instant in seconds.
            if (activity.monthFetchedMap.get(millis) == null) {
                /*请求打点情况*/
                PatrolApiClient.getInstance().getLogStamps(activity.scope, activity.targetId, (millis / 1000L))
                        .subscribe(new DailyLogStampObserver(activity, millis));
            }
            // Label and refresh come after the state update, so the refresh reads the new `scope`
            // and `targetId`.
            activity.filterText.setText(item.name);
            activity.refreshView.onRefresh();
            return true;
        };
        activity.departmentDialog.setOnConfirmClickListener(listener);
        activity.departmentDialog.show();
    }
}
