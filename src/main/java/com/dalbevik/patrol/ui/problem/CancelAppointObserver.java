/*
 * Handles a successful cancel-appointment response for ProblemDetailActivity. It logs an analytics
 * event and resets the shared problem's operate_type, status and tracking member. It then saves
 * the problem locally, updates the bottom buttons and refreshes the detail.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

class CancelAppointObserver extends ErrorToastSubscriber<HttpResult<String>>
{

    final ProblemDetailActivity activity;

    CancelAppointObserver(ProblemDetailActivity activity, LoadingDialog loadingDialog)
    {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> ret)
    {
        MobclickAgent.onEvent(activity.context, "exp_appoint_cancel");

        // The list adapters in this package show status 0 as processing, and trace_member_id 0
        // leaves no tracking member.
        activity.problem.operate_type = 77;
        activity.problem.status = 0;
        activity.problem.trace_member_id = 0;

        // 更新本地缓存
        ProblemDao.saveProblem(activity.problem);

        // 更新底部按钮可见性
        activity.updateButtonVisibility();

        // 刷新请求
        activity.onRefresh();
    }

}
