/*
 * Handles a successful receive response for ProblemDetailActivity. It logs an analytics event,
 * shows a success toast, and marks the shared problem as traced by the logged-in member with
 * status 20 and operate_type 66. It then saves the problem locally, redraws the detail adapter,
 * updates the bottom buttons and refreshes.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.ProblemDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ErrorToastSubscriber;

class ReceiveProblemObserver extends ErrorToastSubscriber<HttpResult<String>>
{

    final ProblemDetailActivity activity;

    ReceiveProblemObserver(ProblemDetailActivity activity, LoadingDialog loadingDialog)
    {
        super(loadingDialog);
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<String> ret)
    {
        MobclickAgent.onEvent(activity.context, "exp_get");

        ToastUtils.showToast(activity.context.getString(R.string.recrive_success));

        // The member id comes from SharedPrefs under the same key that the mine filter uses for
        // targetId.
        activity.problem.trace_member_id = SharedPrefs.getLong("user_member_id");
        activity.problem.operate_type = 66;
        activity.problem.status = 20;

        // 更新本地缓存
        ProblemDao.saveProblem(activity.problem);

        activity.adapter.notifyDataSetChanged();

        // 更新底部按钮可见性
        activity.updateButtonVisibility();

        // 刷新请求
        activity.onRefresh();
    }

}
