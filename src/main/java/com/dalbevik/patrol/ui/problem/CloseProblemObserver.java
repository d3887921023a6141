/*
 * Handles a successful close response for ProblemDetailActivity by logging an analytics event and
 * setting the shared problem's status to 3. It then saves the problem locally, updates the bottom
 * buttons and refreshes the detail.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

class CloseProblemObserver extends ErrorToastSubscriber<HttpResult<String>>
{

    final ProblemDetailActivity activity;

    CloseProblemObserver(ProblemDetailActivity activity, LoadingDialog loadingDialog)
    {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> ret)
    {
        MobclickAgent.onEvent(activity.context, "exp_close");

        // The list adapters show any status other than 0 or 20 as processed, so 3 appears there as
        // processed.
        activity.problem.status = 3;

        // 更新本地缓存
        ProblemDao.saveProblem(activity.problem);

        // 更新底部按钮可见性
        activity.updateButtonVisibility();

        // 刷新请求
        activity.onRefresh();
    }

}
