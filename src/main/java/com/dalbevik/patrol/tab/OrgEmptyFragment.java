/*
 * Shown when the user has no organization; it offers to join or create one and lets a
 * pull-to-refresh check again. Both actions need a user name. Without one, the chosen action is
 * kept in pendingAction and the name editor opens for a result. onActivityResult then continues to
 * that screen once a name is stored. Refreshing reloads the user info and, if an organization now
 * exists locally, restarts MainActivity in a new task.
 */
package com.dalbevik.patrol.tab;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.MainActivity;
import com.dalbevik.patrol.ui.user.OrgAddActivity;
import com.dalbevik.patrol.ui.user.OrgCreateActivity;
import com.dalbevik.patrol.ui.user.UserNameEditActivity;

import photo.picker.http.ErrorToastSubscriber;

/**
 * 当前机构为空时
 */
public class OrgEmptyFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    /**
     * Screen to open after the name editor returns: 1 means create, any other value means join.
     */
    private int pendingAction;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_tab_org_empty;
    }

    @Override
    protected void initView() {
        findCachedView(R.id.iv_org_add).setOnClickListener(this);
        findCachedView(R.id.iv_org_create).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String name = SharedPrefs.getString("user_name");
        // Continues only for request code 1 and only if a name is now stored; the result code is
        // ignored, so the stored name alone decides.
        if (!TextUtils.isEmpty(name) && requestCode == 1) {
            // 有用户名了
            if (pendingAction == 1) {
                startActivity(new Intent(context, OrgCreateActivity.class));
            } else {
                startActivity(new Intent(context, OrgAddActivity.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int i = v.getId();
        if (i == R.id.iv_org_add) {
            // An empty name sends the user to the name editor first, with a hint toast.
            // pendingAction 0 makes onActivityResult open the join screen afterwards.
            if (TextUtils.isEmpty(SharedPrefs.getString("user_name"))) {
                pendingAction = 0;
                ToastUtils.showToast(context.getString(R.string.hint_name_first));
                startActivityForResult(new Intent(context, UserNameEditActivity.class), 1);
            } else {
                startActivity(new Intent(context, OrgAddActivity.class));
            }
        } else if (i == R.id.iv_org_create) {
            if (TextUtils.isEmpty(SharedPrefs.getString("user_name"))) {
                pendingAction = 1;
                ToastUtils.showToast(context.getString(R.string.hint_name_first));
                startActivityForResult(new Intent(context, UserNameEditActivity.class), 1);
            } else {
                startActivity(new Intent(context, OrgCreateActivity.class));
            }
        }
    }

    /**
     * 尝试重试加载
     */
    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance()
                .getUserInfo()
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<UserInfo>>() {
                    @Override
                    public void onNext(HttpResult<UserInfo> userInfoHttpResult) {
                        refreshLayout.setRefreshing(false);
                        // Checks the local organization store after the user info arrives. If one
                        // exists, MainActivity starts with new-task and clear-task flags, so it
                        // replaces every activity in the task, this screen included.
                        if (OrganizationDao.hasAnyOrganization()) {
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Errors go to the base subscriber first and then stop the spinner, so a
                        // failed retry does not leave it spinning.
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }
}
