/*
 * Builds the scope filter dialog for ProblemRectifyListActivity once the department list arrives.
 * Two synthetic entries, mine and this project, are put before the server departments, and the
 * current scope is preselected. The finished dialog is stored on the activity, so later taps
 * reopen it instead of fetching again. Picking an entry rewrites the activity's scope and
 * targetId, relabels the filter view and refreshes the list.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class DepartmentFilterObserver extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>>
{

    final ProblemRectifyListActivity activity;

    DepartmentFilterObserver(ProblemRectifyListActivity activity, LoadingDialog loadingDialog)
    {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> ret)
    {
        // 加入我的
        DepartmentInfo projectDepartment = new DepartmentInfo();
        projectDepartment.id = -1;
        projectDepartment.name = activity.context.getString(R.string.my_problem);
        // The response list is changed in place. Ids -1 and -2 are the markers that the select
        // listener checks for.
        ret.data.add(0, projectDepartment);

        // 加入本项目
        projectDepartment = new DepartmentInfo();
        projectDepartment.id = -2;
        projectDepartment.name = activity.context.getString(R.string.project_problem);
        ret.data.add(1, projectDepartment);

        // 已选
        DepartmentInfo choice = new DepartmentInfo();
        // Only the id is set. Scope 2 maps to -2, scope 1 maps to the department in targetId, and
        // any other scope maps to -1.
        if (activity.scope == 2) choice.id = -2;
        else if (activity.scope == 1) choice.id = activity.targetId;
        else choice.id = -1;

        activity.departmentDialog = new MultiChoiceDialog<>(activity.context);
        activity.departmentDialog.setSingleChoice();
        activity.departmentDialog.setOnConfirmListener(d -> true);
        activity.departmentDialog.setTitleText(activity.context.getString(R.string.data_filter));
        activity.departmentDialog.setItemTextProvider(item -> item.name);
        activity.departmentDialog.setItems(ret.data);
        activity.departmentDialog.setSelectedItems(choice);
        activity.departmentDialog.setOnItemSelectListener((d, which) -> {
            DepartmentInfo item = d.getItem(which);
            // Each branch returns false without touching the activity when the pick matches the
            // current filter. For example, with scope 1 and targetId 5, tapping department 5
            // changes nothing.
            if (item.id == -1) // 我的
            {
                if (activity.scope == 0) return false;

                // 我的
                activity.scope = 0;
                // For the mine and project scopes, targetId comes from the logged-in member or
                // organisation id in SharedPrefs, not from the item's id.
                activity.targetId = SharedPrefs.getLong("user_member_id");
            }
            else if (item.id == -2) // 本项目
            {
                if (activity.scope == 2) return false;

                activity.scope = 2;
                activity.targetId = SharedPrefs.getLong("user_org_id");
            }
            else // 其他部门
            {
                if (activity.scope == 1 && activity.targetId == item.id) return false;

                activity.scope = 1;
                activity.targetId = item.id;
            }

            // 视图修改
            activity.filterView.setText(item.name);

            // 刷新请求
            activity.refreshView.onRefresh();

            // 友盟埋点
            MobclickAgent.onEvent(activity.context, "except_filter");

            return true;
        });

        activity.departmentDialog.show();
    }

}
