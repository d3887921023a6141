/*
 * Handles a successful transfer response, reached through
 * ProblemDetailActivity.DepartmentChoiceListener. After an analytics event and a toast, it points
 * the shared problem at the chosen department, clears its tracking member, and sets status 0 and
 * operate_type 78. It then saves the problem locally, redraws the detail adapter, updates the
 * bottom buttons and refreshes.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

class TransferProblemObserver extends ErrorToastSubscriber<HttpResult<String>>
{

    /**
     * The target department given to the constructor. Its id and name are copied into the problem
     * on success.
     */
    final DepartmentInfo department;
    /**
     * The activity is reached only through parent.activity.
     */
    final ProblemDetailActivity.DepartmentChoiceListener parent;

    TransferProblemObserver(ProblemDetailActivity.DepartmentChoiceListener parent, LoadingDialog loadingDialog, DepartmentInfo department)
    {
        super(loadingDialog);
        this.parent = parent;
        this.department = department;
    }

    @Override
    public void onNext(HttpResult<String> ret)
    {
        MobclickAgent.onEvent(parent.activity.context, "exp_move");

        ToastUtils.showToast(parent.activity.context.getString(R.string.toast_transfer_success));

        parent.activity.problem.operate_type = 78;
        parent.activity.problem.status = 0;
        parent.activity.problem.trace_department_id = department.id;
        parent.activity.problem.trace_department_name = department.name;
        parent.activity.problem.trace_member_id = 0;

        // 更新本地缓存
        ProblemDao.saveProblem(parent.activity.problem);

        parent.activity.adapter.notifyDataSetChanged();

        // 更新底部按钮可见性
        parent.activity.updateButtonVisibility();

        // 刷新请求
        parent.activity.onRefresh();
    }

}
