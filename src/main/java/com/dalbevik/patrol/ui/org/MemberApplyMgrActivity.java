/*
 * Lists join requests for the project, both self-applications and invitations sent by members, and
 * lets the user approve, refuse or withdraw them. Each row's status code decides which buttons or
 * label it shows. A child click opens a confirm dialog whose confirm action sends the matching API
 * call; on success it updates the item's status locally and redraws just that row. Opening the
 * screen clears the stored pending-apply count and broadcasts the change, and later broadcasts of
 * that action make the list reload. Members are added through MemberAddActivity with request code
 * 1, and any approval makes finish() report RESULT_OK.
 */
package com.dalbevik.patrol.ui.org;

import io.reactivex.Observable;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import common.http.rx.observer.ProgressObserver;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.ColoredText;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.BaseListActivity;
import com.dalbevik.patrol.ui.share.OrgShareActivity;

import java.util.ArrayList;

/**
 * 人员审批
 */
public class MemberApplyMgrActivity extends BaseListActivity<ApplyInfo> {

    /**
     * Set only by a successful agree; refuse and withdraw leave it unchanged.
     */
    private boolean approved = false;

    @Override
    public void finish() {
        if (approved) {
            // The result carries an empty Intent, so a caller can only test for RESULT_OK.
            setResult(Activity.RESULT_OK, new Intent());
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent arrives when MemberAddActivity finishes without sending any invite,
        // because it sets no result in that case.
        if (data == null) {
            return;
        }
        // Request code 1 is the one used by onAddClick when starting MemberAddActivity.
        if (requestCode == 1) {
            boolean shouldRefresh = data.getBooleanExtra("shouldRefresh", false);
            if (shouldRefresh) {
                // With an empty list the status layout reloads the list; otherwise the
                // swipe-refresh spinner is shown and page 1 is requested again.
                if (dataList.isEmpty()) {
                    statusLayout.refresh();
                } else {
                    refreshLayout.setRefreshing(true);
                    loadPage(1);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored pending-apply count is zeroed before the broadcast, so any listener that
        // reads it sees 0.
        PrefUtils.put("user_apply_count", 0);
        context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.msg_count_change"));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalbevik.patrol.test.action.msg_count_change");
        // Registered here and unregistered in onDestroy, so the receiver listens only while this
        // screen exists.
        registerReceiver(msgCountReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgCountReceiver);
        super.onDestroy();
    }

    /**
     * On each count-change broadcast, the stored count is reset to 0 and the list reloads through
     * statusLayout, so new applications appear while the screen is open.
     */
    private BroadcastReceiver msgCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalbevik.patrol.test.action.msg_count_change".equals(action)) {
                PrefUtils.put("user_apply_count", 0);
                statusLayout.refresh();
            }
        }
    };

    @Override
    protected RecyclerView.ItemDecoration buildItemDecoration(int orientation, float size) {
        return super.buildItemDecoration(R.color.gray_light_bg, 4.0F);
    }

    @Override
    protected String getTitleText() {
        return context.getString(R.string.person_approval);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_apply_mgr;
    }

    @Override
    protected void initView() {
        int margin = DensityUtils.dp2px(10);
        recyclerView.setPadding(margin, 0, margin, 0);
        findView(R.id.tv_add).setOnClickListener(this::onAddClick);
        findView(R.id.tv_share).setOnClickListener(this::onShareClick);
    }

    @Override
    protected Observable<HttpResult<ArrayList<ApplyInfo>>> request(int page) {
        // The page number supplied by the base class goes straight to getApplyList.
        return ApiService.getInstance().getApplyList(page);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter adapter = new BaseQuickAdapter<ApplyInfo, BaseViewHolder>(R.layout.rv_item_member_apply, dataList) {
            @Override
            protected void convert(BaseViewHolder helper, ApplyInfo item) {

                ImageView avatarView = helper.getView(R.id.iv_avatar);
                TextView nameView = helper.getView(R.id.tv_name);
                helper.addOnClickListener(R.id.tv_refuse);
                helper.addOnClickListener(R.id.tv_cancel);
                helper.addOnClickListener(R.id.tv_agree);

                // A null user gives an empty avatar URL rather than dereferencing null.
                DensityUtils.loadImage(avatarView, item.user == null ? "" : item.user.avatar);

                int textColor = ContextCompat.getColor(context, R.color.text_99);
                // invite_user_id 0 marks a self-application. For example, user name X gives "X "
                // followed by the grey literal 申请加入. Otherwise the text is the inviter's name,
                // grey 邀请, the invited user's name, then grey 加入; a missing inviter name just
                // drops that first part.
                if (item.invite_user_id == 0) {
                    String userName = item.user == null ? "" : item.user.name + " ";
                    nameView.setText(userName);
                    nameView.append(new ColoredText("申请加入").colorize(textColor));
                } else {
                    if (item.invite_user == null || TextUtils.isEmpty(item.invite_user.name)) {
                        nameView.setText("");
                    } else {
                        nameView.setText(item.invite_user.name + " ");
                    }
                    nameView.append(new ColoredText("邀请").colorize(textColor));
                    nameView.append(item.user == null ? "" : " " + item.user.name + " ");
                    nameView.append(new ColoredText("加入").colorize(textColor));
                }

                TextView cancelView = helper.getView(R.id.tv_cancel);
                TextView refuseView = helper.getView(R.id.tv_refuse);
                TextView agreeView = helper.getView(R.id.tv_agree);
                TextView statusView = helper.getView(R.id.tv_status);
                // All four controls are hidden first because rows are recycled; each status branch
                // below then shows only its own control.
                agreeView.setVisibility(View.GONE);
                refuseView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);

                // Status codes map as follows: 0 shows the withdrawn label, 1 the approved label,
                // 2 the refuse and agree buttons, 3 the withdraw button, and 4 or 5 the rejected
                // label. Any other code leaves the row with no button or label.
                if (item.status == 0) {
                    // 显示已撤回
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.withdrawn));

                } else if (item.status == 1) {
                    // 已同意
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.approved));

                } else if (item.status == 2) {
                    // 待审批 显示拒绝、同意按钮
                    refuseView.setVisibility(View.VISIBLE);
                    agreeView.setVisibility(View.VISIBLE);

                } else if (item.status == 3) {
                    // 显示撤回按钮
                    cancelView.setVisibility(View.VISIBLE);

                } else if (item.status == 4 || item.status == 5) {
                    // 显示已拒绝
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.rejected));
                }
            }
        };
        adapter.setOnItemChildClickListener((adapter1, view, position) -> onApplyChildClick(adapter, adapter1, view, position));
        return adapter;
    }

    private void onApplyChildClick(BaseQuickAdapter adapter, BaseQuickAdapter adapter1, View view, int position) {
        if (ClickUtils.isFastClick(view)) {
            return;
        }
        // The item and position are captured when the dialog opens and reused by the confirm
        // action and the later network callback.
        ApplyInfo applyInfo = dataList.get(position);
        // The clicked view's id picks the action; each action opens the same kind of dialog with
        // its own title, message and confirm label.
        int id = view.getId();
        if (id == R.id.tv_agree) {
            new CustomDialog(context)
                .setTitle(context.getString(R.string.agree_approved))
                .setMessage(context.getString(R.string.confirm_apply_approved))
                .setConfirm(context.getString(R.string.agree), () -> agree(applyInfo, adapter, position))
                .show();
        } else if (id == R.id.tv_refuse) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitle(context.getString(R.string.refuse_approved));
            dialog.setMessage(context.getString(R.string.confirm_refuse_approved));
            dialog.setConfirm(context.getString(R.string.refuse), () -> refuse(applyInfo, adapter, position));
            dialog.show();
        } else if (id == R.id.tv_cancel) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitle(context.getString(R.string.withdrawn_approved));
            dialog.setMessage(context.getString(R.string.confirm_withdrawn_approved));
            dialog.setConfirm(context.getString(R.string.withdraw), () -> withdraw(applyInfo, adapter, position));
            dialog.show();
        }
    }

    /**
     * Sends status 1; on success the item becomes status 1, the row redraws with the approved
     * label, and approved is set so finish() reports a result. Like the other actions, it returns
     * true as soon as the request starts, and a failed request leaves the row unchanged.
     */
    private boolean agree(ApplyInfo applyInfo, BaseQuickAdapter adapter, int position) {
        loading.show(context.getString(R.string.submitting));
        ApiService.getInstance().updateApplyStatus(applyInfo.id, 1)
            .compose(lifecycle())
            .subscribe(new ProgressObserver<HttpResult<String>>(loading) {
                @Override
                public void onNext(HttpResult<String> result) {
                    applyInfo.status = 1;
                    adapter.notifyItemChanged(position);
                    approved = true;
                }
            });
        return true;
    }

    /**
     * Sends status 0 to the server but stores 4 locally on success; 4 is one of the codes
     * convert() renders as rejected.
     */
    private boolean refuse(ApplyInfo applyInfo, BaseQuickAdapter adapter, int position) {
        loading.show(context.getString(R.string.submitting));
        ApiService.getInstance().updateApplyStatus(applyInfo.id, 0)
            .compose(lifecycle())
            .subscribe(new ProgressObserver<HttpResult<String>>(loading) {
                @Override
                public void onNext(HttpResult<String> result) {
                    applyInfo.status = 4;
                    adapter.notifyItemChanged(position);
                }
            });
        return true;
    }

    /**
     * Calls withdrawApply instead of sending a status value; success sets status 0, so the row
     * shows the withdrawn label.
     */
    private boolean withdraw(ApplyInfo applyInfo, BaseQuickAdapter adapter, int position) {
        loading.show(context.getString(R.string.submitting));
        ApiService.getInstance().withdrawApply(applyInfo.id)
            .compose(lifecycle())
            .subscribe(new ProgressObserver<HttpResult<String>>(loading) {
                @Override
                public void onNext(HttpResult<String> result) {
                    applyInfo.status = 0;
                    adapter.notifyItemChanged(position);
                }
            });
        return true;
    }

    private void onAddClick(View view) {
        if (ClickUtils.isFastClick(view)) {
            return;
        }
        Intent intent = new Intent(context, MemberAddActivity.class);
        // Request code 1 ties this launch to onActivityResult, which reloads the list when the add
        // screen reports that invites were sent.
        startActivityForResult(intent, 1);
    }

    private void onShareClick(View view) {
        if (ClickUtils.isFastClick(view)) {
            return;
        }
        Intent intent = new Intent(context, OrgShareActivity.class);
        // The share screen is started without a request code, so nothing comes back to
        // onActivityResult from it.
        startActivity(intent);
    }

}
