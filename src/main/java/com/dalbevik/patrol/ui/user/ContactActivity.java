/*
 * Shows the organisation's departments as expandable groups with their members, plus management
 * entries and a badge for pending member applications. The list is filled from two sources.
 * onRefresh queries the server by org id and keyword, while onResume and every keyword edit read
 * matching departments from DepartmentDao. Role id and apply count come from SharedPrefs. The
 * badge is redrawn on resume and whenever a broadcast reports a changed count. A search mode swaps
 * the top bar for a keyword field, and back press leaves search mode before it closes the screen.
 */
package com.dalbevik.patrol.ui.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

/**
 * 通讯录页
 */
public class ContactActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ExpandableListView expandableList;
    private TextView applyCountView;
    private EditText keywordEdit;
    private View layoutTopBar;
    private View searchLayout;
    private DepartmentMemberAdapter adapter;
    /**
     * The adapter is given this exact list in onCreate, and the keyword listener clears and
     * refills it in place. Replacing the reference would leave the adapter showing the old list.
     */
    private ArrayList<DepartmentInfo> departments = new ArrayList<>();
    private View orgMgrLayout;
    private TextView departmentMgrView;
    private View searchCancelView;
    private SwipeRefreshLayout refreshLayout;
    private RefreshView refreshView;
    private View memberApplyMgrLayout;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen that finishes without a result intent does not trigger a refresh.
        if (data == null) {
            return;
        }
        // Request code 1 is the one used to start MemberApplyMgrActivity in onClick.
        if (requestCode == 1) {// 成员审核完成，刷新通讯录状态
            refreshView.onRefresh();
            keywordEdit.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, back behaves like tapping cancel: it clears the keyword, restores the
        // top bar and hides the keyboard.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchCancelView.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps on the same view are dropped before dispatch. Ids not listed in the
        // switch are ignored.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_department_mgr:
                startActivity(new Intent(context, DepartmentMgrActivity.class));
                break;
            case R.id.layout_member_apply_mgr:
                startActivityForResult(new Intent(context, MemberApplyMgrActivity.class), 1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // initViews must run first, because it assigns expandableList and the other views that the
        // next lines and the receiver use.
        initViews();
        adapter = new DepartmentMemberAdapter(context, departments);
        expandableList.setAdapter(adapter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalbevik.patrol.test.action.msg_count_change");
        // Paired with unregisterReceiver in onDestroy; the receiver only updates the badge while
        // the activity exists.
        registerReceiver(msgReceiver, intentFilter);

        refreshView.onRefresh();
    }

    /**
     * Reads the count from SharedPrefs rather than from the intent, using the same badge rules as
     * onResume. For example, a count of 7 shows "7" with width equal to height. A count of 150
     * shows "99+" with width twice the height. A count of 0 or below hides the badge.
     */
    private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalbevik.patrol.test.action.msg_count_change".equals(intent.getAction())) {
                int applyCount = SharedPrefs.getInt("user_apply_count");
                if (applyCount > 0) {
                    applyCountView.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams layoutParams = applyCountView.getLayoutParams();
                    if (applyCount <= 99) {
                        applyCountView.setText(applyCount + "");// 更新申请数记录
                        layoutParams.width = layoutParams.height;
                    } else {
                        applyCountView.setText("99+");
                        layoutParams.width = layoutParams.height * 2;
                    }
                    applyCountView.setLayoutParams(layoutParams);
                } else {
                    applyCountView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Server search scoped to the stored org id and the trimmed keyword. An empty keyword is
        // sent as is.
        long orgId = SharedPrefs.getLong("user_org_id");
        String keyword = keywordEdit.getText().toString().trim();
        PatrolApiClient.getInstance().searchDepartments(orgId, keyword)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<DepartmentInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<DepartmentInfo>> BaseInfoHttpResult) {
                        // Stops the swipe spinner whether the refresh came from the swipe gesture
                        // or from RefreshView.
                        refreshLayout.setRefreshing(false);
                        adapter.setItems(BaseInfoHttpResult.data);
                        // The empty check reads the departments list handed to the adapter in
                        // onCreate, not the returned data directly.
                        if (departments.isEmpty()) {
                            refreshView.showEmptyWithTips(context.getString(R.string.no_relate_member));
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // A failed pull-to-refresh only shows a toast, so the list already on
                        // screen stays. Any other failure is shown in RefreshView's failure state
                        // with the server message.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            ToastUtils.showToast(ApiException.getErrorMessage(e));
                        } else {
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Role ids 5 and 8 show both management entries. Role id 6 hides department management but
        // keeps member applications. Any other id hides the whole management block, and the inner
        // views keep whatever visibility they had.
        long memberRoleId = SharedPrefs.getLong("user_member_role_id");
        if (5L == memberRoleId || 8L == memberRoleId) {
            orgMgrLayout.setVisibility(View.VISIBLE);
            departmentMgrView.setVisibility(View.VISIBLE);
            memberApplyMgrLayout.setVisibility(View.VISIBLE);
        } else if (6L == memberRoleId) {
            orgMgrLayout.setVisibility(View.VISIBLE);
            departmentMgrView.setVisibility(View.GONE);
            memberApplyMgrLayout.setVisibility(View.VISIBLE);
        } else {
            orgMgrLayout.setVisibility(View.GONE);
        }
        int applyCount = SharedPrefs.getInt("user_apply_count");
        if (applyCount > 0) {
            applyCountView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = applyCountView.getLayoutParams();
            if (applyCount <= 99) {
                applyCountView.setText(applyCount + "");// 更新申请数记录
                layoutParams.width = layoutParams.height;
            } else {
                applyCountView.setText("99+");
                layoutParams.width = layoutParams.height * 2;
            }
            applyCountView.setLayoutParams(layoutParams);
        } else {
            applyCountView.setVisibility(View.GONE);
        }

        // Runs on every resume, including the first one right after onCreate. It replaces the
        // adapter's items with local matches for the current keyword, so data from an earlier
        // server refresh is overwritten here.
        ArrayList<DepartmentInfo> departmentInfos = DepartmentDao.findAllMatching(keywordEdit.getText().toString().trim());
        adapter.setItems(departmentInfos);
    }

    private void initViews() {
        layoutTopBar = findCachedView(R.id.layout_top_bar);
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView topTitleView = findCachedView(R.id.tv_top_title);
        topTitleView.setText(context.getString(R.string.person));
        ImageView ivTopOption = findCachedView(R.id.iv_top_option);
        ivTopOption.setImageResource(R.drawable.top_bar_search);
        // The handler reads searchLayout and keywordEdit, which are assigned further down in this
        // method. This works because the click can only happen after initViews has finished.
        ivTopOption.setOnClickListener((v) -> {
            layoutTopBar.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            keywordEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard is requested only when the input service is available.
                // SHOW_IMPLICIT lets the system decline to show it.
                imm.showSoftInput(keywordEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        searchLayout = findCachedView(R.id.layout_search);
        searchLayout.setVisibility(View.GONE);
        keywordEdit = findCachedView(R.id.et_keyword);
        // Every keyword change reruns the local DepartmentDao search and refreshes the adapter by
        // mutating the shared departments list in place.
        TextInputHelper inputHelper = new TextInputHelper(keywordEdit, (editText, text, textStart, beforeTextLength, afterTextLength) -> {
            departments.clear();
            departments.addAll(DepartmentDao.findAllMatching(keywordEdit.getText().toString().trim()));
            adapter.notifyDataSetChanged();
        });
        inputHelper.setClearView(findCachedView(R.id.iv_keyword_clear));
        keywordEdit.addTextChangedListener(inputHelper);
        searchCancelView = findCachedView(R.id.tv_search_cancel);
        searchCancelView.setOnClickListener((v) -> {
            // Text is cleared only when there is some, so an empty field does not fire a needless
            // change and a second local search.
            if (keywordEdit.length() > 0) {// search cancel
                keywordEdit.setText("");
            }
            searchLayout.setVisibility(View.GONE);
            layoutTopBar.setVisibility(View.VISIBLE);
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                // Uses the cancel view's window token to close the keyboard opened when search was
                // entered.
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        orgMgrLayout = findCachedView(R.id.layout_org_mgr);
        departmentMgrView = findCachedView(R.id.tv_department_mgr);
        departmentMgrView.setOnClickListener(this);
        memberApplyMgrLayout = findCachedView(R.id.layout_member_apply_mgr);
        memberApplyMgrLayout.setOnClickListener(this);
        applyCountView = findCachedView(R.id.tv_apply_count);

        // RefreshView and the SwipeRefreshLayout both call this activity's onRefresh. onError
        // tells them apart by whether the swipe spinner is active.
        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        expandableList = findCachedView(R.id.elv);
    }


    /**
     * Groups are DepartmentInfo items and children are each department's members list, returned
     * directly by getChildItems.
     */
    private class DepartmentMemberAdapter extends ELVAdapter<DepartmentInfo, MemberInfo> {

        public DepartmentMemberAdapter(Context context, ArrayList<DepartmentInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            View view = View.inflate(context, R.layout.elv_group_member_pick, null);
            return new DepartmentViewHolder(view);
        }

        @Override
        protected ArrayList<MemberInfo> getChildItems(DepartmentInfo groupInfo) {
            return groupInfo.members;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            View view = View.inflate(context, R.layout.elv_child_member_pick, null);
            return new MemberViewHolder(view);
        }

        private class MemberViewHolder extends ELVChildHolder<MemberInfo> implements View.OnClickListener {

            View layoutCard;
            ImageView avatarView;
            TextView nameView;
            TextView statusView;
            ImageView callView;

            public MemberViewHolder(View itemView) {
                super(itemView);
                // The whole row and the call icon share this one listener, and onClick tells them
                // apart by which view was clicked.
                itemView.setOnClickListener(this);
                layoutCard = getView(R.id.layout_card_item);
                avatarView = getView(R.id.iv_avatar);
                nameView = getView(R.id.tv_name);
                statusView = getView(R.id.tv_status);
                callView = getView(R.id.iv_status);
                // The iv_status image from the shared row layout is reused here as a dial button.
                callView.setImageResource(R.drawable.user_mobile);
                callView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // Only the last member of a group gets the bottom card piece and 7dp of extra
                // bottom padding, which closes the card that the group header opened. Other rows
                // use the middle piece with no vertical padding.
                if (isLastChild) {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    layoutCard.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_center);

                    layoutCard.setPadding(padding, 0, padding, 0);
                }
                ImageUtils.loadRelativeImage(avatarView, data.avatar);
                nameView.setText(data.name);
                // Maps the same role ids that onResume checks to their labels. Other roles show no
                // label.
                if (5L == data.role_id) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(R.string.role_org_admin);
                } else if (8L == data.role_id) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(R.string.role_org_admin_assistant);
                } else if (6L == data.role_id) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(R.string.role_department_admin);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                // Rows without a mobile number get no dial button, so a tap can never build an
                // empty tel: URI.
                if (TextUtils.isEmpty(data.mobile)) {
                    callView.setVisibility(View.GONE);
                } else {
                    callView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }
                // Opening a member's detail passes only the member id as the "member_id" extra.
                if (v == itemView) {
                    Intent intent = new Intent(context, MemberDetailActivity.class);
                    intent.putExtra("member_id", data.id);
                    startActivity(intent);
                } else if (v == callView) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed. If no app can handle it, or building or starting
                        // the intent throws, the same "no app" toast is shown.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data.mobile));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        } else {
                            ToastUtils.showToast(context.getString(R.string.no_app_call));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastUtils.showToast(context.getString(R.string.no_app_call));
                    }
                }
            }
        }

        private class DepartmentViewHolder extends ELVGroupHolder<DepartmentInfo> {

            View cardLayout;
            TextView nameView;
            ImageView expandIcon;

            public DepartmentViewHolder(View itemView) {
                super(itemView);
                cardLayout = getView(R.id.layout_card_item);
                expandIcon = getView(R.id.iv_expand);
                nameView = getView(R.id.tv_name);
                // The separate count view is hidden because bind appends the member count to the
                // name instead.
                getView(R.id.tv_count).setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot request. The first bind of a collapsed group marked
                // with it expands that group and clears the flag, so a group the user later
                // collapses is not forced open again. expanded is set before expandGroup so the
                // rest of this bind already draws the expanded style.
                if (!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    expandableList.expandGroup(groupPosition);
                }
                int padding = ImageUtils.dpToPx(5);
                if (expanded) {
                    expandIcon.setRotation(90);
                    // An expanded department with no members has no child row to close the card,
                    // so it uses the full card background and bottom padding, the same as a
                    // collapsed group.
                    if (getChildrenCount(groupPosition) == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    expandIcon.setRotation(0);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                // A department with three members shows its name followed by two spaces and "(3)".
                nameView.setText(data.name + "  (" + data.members.size() + ")");
            }
        }
    }

}
