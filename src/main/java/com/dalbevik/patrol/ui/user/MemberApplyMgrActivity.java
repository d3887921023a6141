/*
 * Lists join applications and invitations for approval, paged from getApplyList. The user can
 * accept or refuse an application, withdraw one, or approve it into another department. Each row's
 * buttons depend on its status, and every tap goes through a confirmation dialog before an
 * approveMember or getMjidDetail call, whose result goes to a dedicated subscriber along with the
 * adapter and row. Opening the page zeroes the stored apply count and broadcasts the count-change
 * action; a receiver for that same action zeroes it and refreshes while the page lives. The add
 * button opens MemberAddActivity with request code 1, and onActivityResult reloads the list when
 * that page reports shouldRefresh.
 */
package com.dalbevik.patrol.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.ApplyInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;
import com.dalbevik.patrol.ui.share.OrgShareActivity;

import io.reactivex.Observable;

import java.util.ArrayList;

public class MemberApplyMgrActivity extends RecyclerListActivity<ApplyInfo> {

    /**
     * When true, finish returns RESULT_OK with an empty Intent, so only the outcome reaches the
     * caller.
     */
    boolean hasChanged = false;

    @Override
    public void finish() {
        if (hasChanged) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A page closed without setResult delivers null data, so that case is skipped here.
        if (data == null) {
            return;
        }
        // Request code 1 is the one used to start MemberAddActivity in onViewReady, and the extra
        // is the one that page's finish sets.
        if (requestCode == 1 && data.getBooleanExtra("shouldRefresh", false)) {
            // With no rows, the full refresh view is used. Otherwise the swipe spinner is shown
            // while page 1 reloads.
            if (items.isEmpty()) {
                refreshView.onRefresh();
            } else {
                swipeRefreshLayout.setRefreshing(true);
                loadPage(1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entering the page counts as having seen the pending applications, so the stored count is
        // zeroed and other listeners are told through the broadcast.
        SharedPrefs.putInt("user_apply_count", 0);
        context.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.msg_count_change"));
        //注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalbevik.patrol.test.action.msg_count_change");
        // Pairs with unregisterReceiver in onDestroy, so the receiver only reacts while this page
        // exists.
        registerReceiver(msgCountReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgCountReceiver);
        super.onDestroy();
    }

    /**
     * On each count-change broadcast, the receiver zeroes the stored count again and refreshes the
     * list, so new entries appear without leaving the page.
     */
    private BroadcastReceiver msgCountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalbevik.patrol.test.action.msg_count_change".equals(intent.getAction())) {
                SharedPrefs.putInt("user_apply_count", 0);
                refreshView.onRefresh();
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_member_apply_mgr;
    }

    @Override
    protected String getPageTitle() {
        return context.getString(R.string.person_approval);
    }

    @Override
    protected void onViewReady() {
        // Only horizontal padding of 10dp is added to the list; top and bottom stay at zero.
        int padding = ImageUtils.dpToPx(10);
        recyclerView.setPadding(padding, 0, padding, 0);

        // Both buttons drop repeated taps. The add page is started for a result with code 1, which
        // onActivityResult matches, while the share page is started without a result.
        findCachedView(R.id.tv_add).setOnClickListener(view -> {
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            startActivityForResult(new Intent(context, MemberAddActivity.class), 1);
        });
        findCachedView(R.id.tv_share).setOnClickListener(view -> {
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            startActivity(new Intent(context, OrgShareActivity.class));
        });
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int dividerColorRes, float height) {
        // Passes the light gray color and 4.0f height to the base divider, ignoring the values the
        // caller passed.
        return super.createDivider(R.color.gray_light_bg, 4.0f);
    }

    @Override
    protected Observable<HttpResult<ArrayList<ApplyInfo>>> createRequest(int page) {
        // Unlike the member search, this request passes the page number through.
        return PatrolApiClient.getInstance().getApplyList(page);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter<ApplyInfo, BaseViewHolder> adapter;
        adapter = new BaseQuickAdapter<ApplyInfo, BaseViewHolder>(R.layout.rv_item_member_apply, items) {

            @Override
            protected void convert(BaseViewHolder helper, final ApplyInfo item) {
                ImageView avatarView = helper.getView(R.id.iv_avatar);
                TextView memberNameText = helper.getView(R.id.tv_name);
                TextView departmentView = helper.getView(R.id.tv_department_name);
                // Click listeners are registered for all four child views on every bind. Whether a
                // view can be tapped is decided by the visibility and enabled state set below.
                helper.addOnClickListener(R.id.tv_department_name);
                helper.addOnClickListener(R.id.tv_refuse);
                helper.addOnClickListener(R.id.tv_cancel);
                helper.addOnClickListener(R.id.tv_accept);

                // Without an inviter, the row shows the applicant's avatar and name followed by
                // the gray apply-join text. With an inviter, it shows the inviter's avatar and
                // name and the gray invite-join text formatted with the applicant's name. A null
                // user gives an empty avatar path and an empty name.
                if (item.invite_member == null) {
                    ImageUtils.loadRelativeImage(avatarView, item.user == null ? "" : item.user.avatar);
                    memberNameText.setText((item.user != null) ? item.user.name : "");
                    // The two leading spaces separate the appended gray text from the name.
                    String desc = "  " + context.getString(R.string.apply_join);
                    SpannableStringBuilder spanStr1 = new SpannableStringBuilder(desc);
                    int color1 = ContextCompat.getColor(context, R.color.text_99);
                    ForegroundColorSpan span3 = new ForegroundColorSpan(color1);
                    // The span covers only the appended string, so the suffix is gray and the name
                    // keeps the view's own color.
                    spanStr1.setSpan(span3, 0, spanStr1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    memberNameText.append(spanStr1);
                } else {
                    ImageUtils.loadRelativeImage(avatarView, item.invite_member.avatar);
                    memberNameText.setText(item.invite_member.name);
                    String msg = context.getString(R.string.invite_join);
                    String desc = String.format(msg, (item.user != null) ? item.user.name : "");
                    SpannableStringBuilder spanStr1 = new SpannableStringBuilder(desc);
                    int color1 = ContextCompat.getColor(context, R.color.text_99);
                    ForegroundColorSpan span3 = new ForegroundColorSpan(color1);
                    spanStr1.setSpan(span3, 0, spanStr1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    memberNameText.append(spanStr1);
                }
                // A row with no department falls back to the default-department label.
                if (item.department == null) {
                    departmentView.setText(context.getString(R.string.default_department));
                } else {
                    departmentView.setText(item.department.name);
                }
                // Disabled by default; only status 2 re-enables it below, and the arrow icon
                // follows that state.
                departmentView.setEnabled(false);

                TextView cancelView = helper.getView(R.id.tv_cancel);
                TextView refuseView = helper.getView(R.id.tv_refuse);
                TextView acceptView = helper.getView(R.id.tv_accept);
                TextView statusView = helper.getView(R.id.tv_status);
                // All action and status views are hidden first because rows are recycled; each
                // status then shows only its own views.
                acceptView.setVisibility(View.GONE);
                refuseView.setVisibility(View.GONE);
                cancelView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                // Status 0 shows withdrawn and 1 shows approved. Status 2 shows refuse and accept
                // and makes the department selectable. Status 3 shows only the cancel button, and
                // 4 or 5 show rejected. Any other value leaves all four views hidden.
                if (item.status == 0) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.withdrawn));
                } else if (item.status == 1) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.approved));
                } else if (item.status == 2) {
                    departmentView.setEnabled(true);
                    refuseView.setVisibility(View.VISIBLE);
                    acceptView.setVisibility(View.VISIBLE);
                } else if (item.status == 3) {
                    cancelView.setVisibility(View.VISIBLE);
                } else if (item.status == 4
                        || item.status == 5) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(context.getString(R.string.rejected));
                }
                // Blue arrow for a selectable department, gray when it is fixed.
                if (departmentView.isEnabled()) {
                    departmentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_blue_fill, 0);
                } else {
                    departmentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_gray_fill, 0);
                }
            }
        };
        adapter.setOnItemChildClickListener((adapter1, view, position) -> {
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            // The row is read once here and captured by every dialog callback below.
            final ApplyInfo apply = items.get(position);
            switch (view.getId()) {
                case R.id.tv_department_name:
                    //选择部门
                    final DepartmentInfo selectedDepart = new DepartmentInfo();
                    selectedDepart.id = apply.department_id;
                    MultiChoiceDialog<DepartmentInfo> dialog1 = new MultiChoiceDialog<>(context);
                    // Picking an item fires the item-select listener, which opens the approval
                    // confirmation with the chosen department.
                    dialog1.setSingleChoice();
                    dialog1.setTitleText(context.getString(R.string.department_choose));
                    dialog1.setSingleChoiceListener(dialog -> true);
                    dialog1.setTextConverter(info -> info.name);
                    dialog1.setItems(DepartmentDao.findAll());
                    dialog1.setSelectedItems(new DepartmentInfo[]{selectedDepart});
                    dialog1.setItemSelectListener((dialog2, index) -> {
                        final DepartmentInfo departmentInfo = dialog2.getItem(index);
                        //确认批准
                        final CustomDialog customDialog = new CustomDialog(context);
                        customDialog.setTitleText(context.getString(R.string.application_approved));
                        customDialog.setContent(context.getString(R.string.confirm_apply_approved));
                        customDialog.setRightButton(context.getString(R.string.agree), () -> {
                            loadingDialog.showLoading(context.getString(R.string.submitting));
                            // Approves into the picked department rather than the application's
                            // own, passing 1 as the plain accept does. This subscriber is not
                            // given a position.
                            PatrolApiClient.getInstance().approveMember(apply.mjid, 1, departmentInfo.id)
                                    .compose(bindLifecycle())
                                    .subscribe(new MemberApplyApproveSubscriber(this, loadingDialog, apply, adapter));
                            return true;
                        });
                        customDialog.show();
                        return true;
                    });
                    dialog1.show();
                    break;
                case R.id.tv_accept:
                    //确认批准
                    final CustomDialog acceptDialog = new CustomDialog(context);
                    acceptDialog.setTitleText(context.getString(R.string.agree_approved));
                    acceptDialog.setContent(context.getString(R.string.confirm_apply_approved));
                    acceptDialog.setRightButton(context.getString(R.string.agree), () -> {
                        loadingDialog.showLoading(context.getString(R.string.submitting));
                        // Accepts into the department already on the application.
                        PatrolApiClient.getInstance().approveMember(apply.mjid, 1, apply.department_id)
                                .compose(bindLifecycle())
                                .subscribe(new MemberApplyAcceptSubscriber(this, loadingDialog, apply, adapter, position));
                        return true;
                    });
                    acceptDialog.show();
                    break;
                case R.id.tv_refuse:
                    //确认拒绝
                    final CustomDialog refuseDialog = new CustomDialog(context);
                    refuseDialog.setTitleText(context.getString(R.string.refuse_approved));
                    refuseDialog.setContent(context.getString(R.string.confirm_refuse_approved));
                    refuseDialog.setRightButton(context.getString(R.string.refuse), () -> {
                        loadingDialog.showLoading(context.getString(R.string.submitting));
                        // Refusal passes 0 and a department id of 0L, since no department is
                        // assigned.
                        PatrolApiClient.getInstance().approveMember(apply.mjid, 0, 0L)
                                .compose(bindLifecycle())
                                .subscribe(new MemberApplyRejectSubscriber(this, loadingDialog, apply, adapter, position));
                        return true;
                    });
                    refuseDialog.show();
                    break;
                case R.id.tv_cancel:
                    //确认撤回
                    final CustomDialog resetDialog = new CustomDialog(context);
                    resetDialog.setTitleText(context.getString(R.string.withdrawn_approved));
                    resetDialog.setContent(context.getString(R.string.confirm_withdrawn_approved));
                    resetDialog.setRightButton(context.getString(R.string.withdraw), () -> {
                        loadingDialog.showLoading(context.getString(R.string.submitting));
                        // Withdrawing first fetches the application detail by mjid; the reset
                        // subscriber receives the row and position along with that result.
                        PatrolApiClient.getInstance().getMjidDetail(apply.mjid)
                                .compose(bindLifecycle())
                                .subscribe(new MemberApplyResetSubscriber(this, loadingDialog, apply, adapter, position));
                        return true;
                    });
                    resetDialog.show();
                    break;
            }
        });
        return adapter;
    }
}
