/*
 * Turns the department list for the problem list screen into a single-choice filter dialog, with
 * my problems (id -1) and project problems (id -2) placed ahead of the server entries. A pick sets
 * scope and targetId on ProblemListActivity, shows the entry's name on the filter view and
 * triggers a refresh. Unlike the history variant, it keeps no stamp caches.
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

class ProblemDepartmentCallback extends ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>> {
    final ProblemListActivity activity;
    ProblemDepartmentCallback(ProblemListActivity activity, LoadingDialog dialog){
        super(dialog);
        this.activity =activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<DepartmentInfo>> departmentHttpResult) {
        DepartmentInfo itemMine = new DepartmentInfo();
        itemMine.id = -1;
        itemMine.name = this.activity.context.getString(R.string.my_problem);
        departmentHttpResult.data.add(0,itemMine);

        DepartmentInfo itemProject = new DepartmentInfo();
        itemProject.id = -2;
        itemProject.name = this.activity.context.getString(R.string.project_problem);
        departmentHttpResult.data.add(1,itemProject);

        // Built only to mark the active choice: id -2 for scope 2, targetId for scope 1, and -1
        // otherwise.
        DepartmentInfo selItem = new DepartmentInfo();
        if( this.activity.scope == 2){
            selItem.id = -2;
        }else if(this.activity.scope == 1){
            selItem.id = this.activity.targetId;
        }else{
            selItem.id = -1;
        }

        this.activity.departmentDialog = new MultiChoiceDialog<DepartmentInfo>(this.activity.context)
                .setSingleChoice()
                .setOnConfirmListener(item -> true)
                .setTitleText(this.activity.context.getString(R.string.data_filter))
                .setItemFormatter(item -> item.name)
                .setItems(departmentHttpResult.data)
                .setSelectedItems(selItem)
                .setOnItemClickListener((choiceDialog,which)->{
                    DepartmentInfo item= choiceDialog.getItem(which);
                    // Scope 0 targets the stored user_member_id, scope 2 the stored user_org_id,
                    // and scope 1 the chosen department's id. Reselecting the active choice
                    // returns false and changes nothing.
                    if (item.id == -1 ) { //我的问题
                        if( this.activity.scope == 0){
                            return false;
                        }
                        this.activity.scope = 0;
                        this.activity.targetId = SharedPrefs.getLong("user_member_id");
                    }else if(item.id == -2){ //项目下问题
                        if( this.activity.scope == 2){
                            return false;
                        }
                        this.activity.scope = 2;
                        this.activity.targetId = SharedPrefs.getLong("user_org_id");
                    }else {
                        if (this.activity.scope == 1 && this.activity.targetId == item.id) {
                            return false;
                        }
                        this.activity.scope = 1;
                        this.activity.targetId = item.id;
                    }
                    // The label change, refresh and analytics event happen only after a real
                    // change, because every unchanged choice has already returned false.
                    this.activity.filterView.setText(item.name);
                    this.activity.refreshView.onRefresh();
                    MobclickAgent.onEvent(this.activity.context,"except_filter");
                    return true;
                });
        this.activity.departmentDialog.show();
    }

}
