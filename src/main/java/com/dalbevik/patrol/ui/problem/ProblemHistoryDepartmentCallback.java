/*
 * Turns the department list for the problem history screen into a single-choice filter dialog and
 * applies the user's pick to the activity. Two entries are put ahead of the server's departments:
 * my problems with id -1 and project problems with id -2. A pick switches the scope (0 mine, 1
 * department, 2 project) and points dayStamps and loadedMonths at the cache for that scope. If
 * that cache has not loaded the displayed month, its stamps are fetched; the filter label is then
 * updated and the list refreshed.
 */
package com.dalbevik.patrol.ui.problem;

import android.support.v4.util.LongSparseArray;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

class ProblemHistoryDepartmentCallback extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    final ProblemHistoryListActivity activity;
    ProblemHistoryDepartmentCallback(ProblemHistoryListActivity activity, LoadingDialog dialog){
        super(dialog);
        this.activity =activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
        // The server list is changed in place. The click handler tells these two entries apart
        // from real departments only by their ids.
        DepartmentInfo itemMine = new DepartmentInfo();
        itemMine.id = -1;
        itemMine.name = activity.context.getString(R.string.my_problem);
        result.data.add(0,itemMine);

        DepartmentInfo itemProject = new DepartmentInfo();
        itemProject.id = -2;
        itemProject.name = activity.context.getString(R.string.project_problem);
        result.data.add(1,itemProject);

        // A placeholder that carries only the id of the active choice and marks the preselected
        // entry; for scope 1 it is the current departmentId.
        DepartmentInfo selItem = new DepartmentInfo();
        if( activity.scope == 2){
            selItem.id = -2;
        }else if(activity.scope == 1){
            selItem.id = activity.departmentId;
        }else{
            selItem.id = -1;
        }

        activity.departmentDialog = new MultiChoiceDialog<DepartmentInfo>(activity.context)
                .setSingleChoice()
                .setOnConfirmListener(c -> true)
                .setTitleText(activity.context.getString(R.string.data_filter))
                .setItemFormatter(item -> item.name+ activity.context.getString(R.string.english_splite_blank_space)+activity.context.getString(R.string.project_problem))
                .setItems(result.data)
                .setSelectedItems(selItem)
                .setOnItemClickListener((choiceDialog, which) -> {
                    DepartmentInfo item = choiceDialog.getItem(which);
                    // Choosing the entry that is already active returns false and leaves scope,
                    // caches and list untouched.
                    if (item.id == -1) { //我的问题
                        if( activity.scope == 0){
                            return false;
                        }
                        activity.scope = 0;
                        activity.departmentId = SharedPrefs.getLong("user_member_id");
                        // Mine and project each keep one fixed pair of caches, so switching back
                        // reuses the stamps and loaded months fetched earlier.
                        activity.dayStamps = activity.mineStamps;
                        activity.loadedMonths = activity.mineLoadedMonths;
                    }else if(item.id == -2) { //项目下问题
                        if (activity.scope == 2) {
                            return false;
                        }
                        activity.scope = 2;
                        activity.departmentId = SharedPrefs.getLong("user_org_id");
                        activity.dayStamps = activity.projectStamps;
                        activity.loadedMonths = activity.projectLoadedMonths;
                    } else {
                        if (activity.scope == 1 && activity.departmentId == item.id) {
                            return false;
                        }
                        activity.scope = 1;
                        activity.departmentId = item.id;
                        // Department caches are kept per departmentId and created on first use, so
                        // each department's stamps stay apart from the others.
                        activity.dayStamps = activity.stampsByScope.get(activity.departmentId);
                        activity.loadedMonths = activity.loadedByScope.get(activity.departmentId);
                        if (activity.dayStamps == null) {
                            activity.dayStamps = new LongSparseArray<>();
                            activity.stampsByScope.put(activity.departmentId, activity.dayStamps);
                        }
                        if (activity.loadedMonths == null) {
                            activity.loadedMonths = new LongSparseArray<>();
                            activity.loadedByScope.put(activity.departmentId, activity.loadedMonths);
                        }
                    }

                    // Works out the month on screen. It starts from the selected day (daySecond,
                    // in seconds), or from today at midnight when that is 0. It then moves to the
                    // first of that month and shifts by monthOffset; for example, a selected day
                    // in mid March with monthOffset -1 gives the first of February. The value in
                    // milliseconds is the cache key, and the request sends it in seconds.
                    Calendar c = Calendar.getInstance();
                    if( activity.daySecond == 0){
                        c.set(Calendar.HOUR_OF_DAY,0);
                        c.set(Calendar.MINUTE,0);
                        c.set(Calendar.SECOND,0);
                        c.set(Calendar.MILLISECOND,0);
                    }else {
                        c.setTimeInMillis( activity.daySecond*1000 );
                    }
                    c.set(Calendar.DAY_OF_MONTH,1);
                    c.add(Calendar.MONTH,activity.monthOffset);
                    long month = c.getTimeInMillis();
                    // A month counts as loaded only once HistoryFilterStampCallback.onNext records
                    // it, so a failed request leaves it to be fetched on a later switch. Inside
                    // the lambda, this is the enclosing callback, which the stamp callback uses to
                    // reach the activity.
                    if(activity.loadedMonths.get(month) == null){
                        PatrolApiClient.getInstance().getProblemLogStamps( activity.scope, activity.departmentId, month/1000)
                                .subscribe(new HistoryFilterStampCallback(this,month));
                    }
                    activity.tvFilter.setText(item.name+ activity.getString(R.string.english_splite_blank_space)+activity.context.getString(R.string.project_problem));
                    activity.refreshView.onRefresh();
                    MobclickAgent.onEvent( activity.context,"except_filter");

                    return true;
                });
        activity.departmentDialog.show();
    }
}
