/*
 * Handles a successful restart response for ProblemDetailActivity. It logs an analytics event,
 * shows a success toast and sets the shared problem's status back to 0. It then saves the problem
 * locally, updates the bottom buttons and refreshes the detail.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

class RestartProblemObserver extends ErrorToastSubscriber<HttpResult<String>>
{

    final ProblemDetailActivity activity;

    RestartProblemObserver(ProblemDetailActivity activity, LoadingDialog loadingDialog)
    {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> ret)
    {
        MobclickAgent.onEvent(activity.context, "exp_restart");

        ToastUtils.showToast(activity.context.getString(R.string.restart_success));

        // Only status changes here; the tracking member and operate_type keep their current
        // values.
        activity.problem.status = 0;

        // 更新本地缓存
        ProblemDao.saveProblem(activity.problem);

        // 更新底部按钮可见性
        activity.updateButtonVisibility();

        // 刷新请求
        activity.onRefresh();
    }

}
