/*
 * Lets the user pick one or several organization members from a department tree and sends the
 * choice back to the caller. onCreate reads the preselected members and options from the intent,
 * builds the views and starts a load. onRefresh fetches departments with their members, counts how
 * many selected members fall in each department, and hands the result to the expandable list. The
 * selected list is shared by the header RecyclerView, the member rows and the commit label, so
 * each change to it is followed by notifying the adapters and rewriting the count on the commit
 * button. Commit returns the list under the same "infos" key it was read from.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;

import common.net.http.rx.ErrorMessages;
import common.net.http.rx.HttpObserver;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.DensityUtils;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.data.cache.MemberCache;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

/**
 * 单选/多选成员
 */
public class MemberPickActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Backing list handed to departmentAdapter in onCreate; after a load, whether this list is
     * empty decides between the empty and content states.
     */
    private ArrayList<DepartmentInfo> departments = new ArrayList<>();
    /**
     * 已选中成员
     */
    private ArrayList<MemberInfo> selectedMembers;
    /**
     * When true, tapping a row replaces the whole selection and rows show radio icons instead of
     * checkboxes; read from the "isSingle" extra.
     */
    private boolean singleChoice = false;
    /**
     * When true, commit is refused with a toast while nothing is selected; read from the
     * "mustPick" extra.
     */
    private boolean mustPick = false;
    /**
     * Organization whose departments are loaded; falls back to the stored "user_org_id" preference
     * when the intent has no "org_id".
     */
    private long orgId;

    protected ExpandableListView expandableListView;
    protected RefreshView refreshView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private DepartmentExpandAdapter departmentAdapter;
    private RecyclerView memberRecyclerView;
    private BaseQuickAdapter<MemberInfo, BaseViewHolder> memberAdapter;

    private TextView titleText, commitButton;

    /**
     * Builds the top bar and a list header holding a RecyclerView of the current selection. It
     * must run after selectedMembers is non-null, because that list becomes the header adapter's
     * data.
     */
    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        titleText = findView(R.id.tv_top_title);
        commitButton = findView(R.id.tv_top_commit);
        commitButton.setOnClickListener(this);

        View headerView = View.inflate(context, R.layout.elv_header_member_pick, null);
        BaseViewHolder headerViewHolder = new BaseViewHolder(headerView);
        memberRecyclerView = headerViewHolder.getView(R.id.rv_member);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        memberRecyclerView.setNestedScrollingEnabled(false);//禁止RV自身滑动
        memberAdapter = new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_member_pick, selectedMembers) {
            @Override
            protected void convert(BaseViewHolder baseViewHolder, MemberInfo memberInfo) {
                ImageView avatarView = baseViewHolder.getView(R.id.iv_avatar);
                TextView nameView = baseViewHolder.getView(R.id.tv_name);
                ImageView lineView = baseViewHolder.getView(R.id.iv_divider);
                // Holders are bound again and again, so the delete click is registered only the
                // first time a holder is bound.
                if (!baseViewHolder.getChildClickViewIds().contains(R.id.iv_delete)) {
                    baseViewHolder.addOnClickListener(R.id.iv_delete); //删除按钮单独加
                }
                DensityUtils.loadAvatar(avatarView, memberInfo.avatar);
                nameView.setText(memberInfo.name);
                // The first selected row hides its divider, so separators appear only between
                // rows.
                if (baseViewHolder.getAdapterPosition() == 0)
                    lineView.setVisibility(View.GONE);
                else lineView.setVisibility(View.VISIBLE);
            }
        };
        memberAdapter.setOnItemChildClickListener((adapter, view, position) -> onMemberDeleteClick(adapter, view, position));
        memberRecyclerView.setAdapter(memberAdapter);
        // With no preselection the header list is hidden, so no empty space sits above the
        // departments.
        if (memberAdapter.getItemCount() == 0) memberRecyclerView.setVisibility(View.GONE);
        else memberRecyclerView.setVisibility(View.VISIBLE);


        expandableListView = findView(R.id.elv);
        expandableListView.addHeaderView(headerView);

        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        swipeRefreshLayout = findView(R.id.refreshLayout);
        // Both the RefreshView and pull-to-refresh call onRefresh, so either one reloads the
        // departments.
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Removes a selected member from the header and lowers its department's selected count. The
     * department is matched by department_id, and the member is confirmed by user_id among that
     * department's members before the count drops. For example, removing a member of a department
     * shown as "(2/5)" turns it into "(1/5)".
     */
    private void onMemberDeleteClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int position) {
        MemberInfo removeMember = selectedMembers.get(position);
        //部门的数目-1
        for (DepartmentInfo departmentInfo : departments) {
            if (departmentInfo.id == removeMember.department_id) {
                for (MemberInfo info : departmentInfo.members) {
                    if (info.user_id == removeMember.user_id) {
                        departmentInfo.count--;
                        departmentAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        // Removed only after the lookup above, because position indexes selectedMembers and the
        // member was read from that position.
        memberAdapter.remove(position);
        if (memberAdapter.getItemCount() == 0) memberRecyclerView.setVisibility(View.GONE);
        else memberRecyclerView.setVisibility(View.VISIBLE);
        // Rewrites the commit label through the confirm_d format with the new selection size.
        commitButton.setText(String.format(context.getString(R.string.confirm_d), selectedMembers.size()));
    }

    /**
     * 填充部门统计信息
     */
    private void fillDepartmentCounts(HttpResult<ArrayList<DepartmentInfo>> result) throws Exception {
        // Departments are keyed by id, so each selected member finds its department without a
        // scan. Counts are reset first so that a reload does not add onto old totals.
        LongSparseArray<DepartmentInfo> departmentSparseArray = new LongSparseArray<>();
        for (DepartmentInfo info : result.data) {
            info.count = 0;
            departmentSparseArray.put(info.id, info);
        }
        for (MemberInfo info : selectedMembers) {
            //提取部门id
            if (info.department_id == 0) {
                MemberInfo memberInfo = MemberCache.getMember(info.user_id);
                if (memberInfo != null) info.department_id = memberInfo.department_id;
            }
            DepartmentInfo departmentInfo = departmentSparseArray.get(info.department_id);
            // Example: two selected members with department_id 7 leave department 7 at count 2,
            // shown as "(2/n)" in its group row.
            if (departmentInfo != null) departmentInfo.count++;
        }
    }

    @Override
    public void onRefresh() {
        // Counting runs in doOnNext, so the counts are filled before onNext hands the departments
        // to the adapter.
        ApiService.getInstance().getDepartmentMembers(orgId, "")
                  .compose(bindLifecycle())
                  .doOnNext(result -> fillDepartmentCounts(result))
                  .subscribe(new HttpObserver<HttpResult<ArrayList<DepartmentInfo>>>() {
                      @Override
                      public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
                          // The spinner is stopped on both success and error.
                          swipeRefreshLayout.setRefreshing(false);
                          departmentAdapter.setData(result.data);
                          if (departments.isEmpty()) {
                              refreshView.showEmpty();
                          } else {
                              refreshView.showContent();
                          }
                      }

                      @Override
                      public void onError(Throwable e) {
                          // The base observer handles the error first, then the message is shown
                          // in refreshView.
                          super.onError(e);
                          swipeRefreshLayout.setRefreshing(false);
                          refreshView.showError(ErrorMessages.of(e));
                      }
                  });
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps, so commit cannot set the result or finish twice.
        if (ClickUtils.isFastClick(v)) return;
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_top_commit) {
            if (mustPick && selectedMembers.isEmpty()) {
                ToastUtils.show(context.getString(R.string.select_person_at_least));
                return;
            }
            Intent data = new Intent();
            // Uses the key onCreate reads, so a caller can pass this result back to reopen the
            // screen with the same selection.
            data.putExtra("infos", selectedMembers);
            setResult(RESULT_OK, data);
            finish();
        }
    }


    /**
     * Expandable list with departments as groups and their members as children. Its holders read
     * and change the activity's selection state directly.
     */
    private class DepartmentExpandAdapter extends ELVAdapter<DepartmentInfo, MemberInfo> {
        public DepartmentExpandAdapter(Context context, ArrayList<DepartmentInfo> items) {
            super(context, items);
        }

        @Override
        protected ArrayList<MemberInfo> getChildList(DepartmentInfo groupItem) {
            return groupItem.members;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int type) {
            return new DepartmentGroupHolder(View.inflate(context, R.layout.elv_group_member_pick, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int type) {
            return new MemberChildHolder(View.inflate(context, R.layout.elv_child_member_pick, null));
        }

        private class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> {
            ImageView expandIconView;
            TextView nameView;
            TextView countView;

            public DepartmentGroupHolder(View view) {
                super(view);
                expandIconView = getView(R.id.iv_expand);
                nameView = getView(R.id.tv_name);
                countView = getView(R.id.tv_count);
            }

            @Override
            public void bind() {
                if (isExpanded) { //旋转图标
                    expandIconView.setRotation(90F);
                } else {
                    expandIconView.setRotation(0F);
                }
                nameView.setText(groupItem.name);
                // Shows selected over total members; for example, 2 selected out of 5 gives
                // "(2/5)".
                countView.setText(String.format("(%d/%d)", groupItem.count, groupItem.members.size()));
            }
        }

        /**
         * Member row; a tap anywhere on it sets or toggles the selection.
         */
        private class MemberChildHolder extends ELVChildHolder<MemberInfo> implements View.OnClickListener {
            ImageView avatarView;
            TextView nameView;
            TextView statusTextView;
            ImageView statusIconView;

            public MemberChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                avatarView = getView(R.id.iv_avatar);
                nameView = getView(R.id.tv_name);
                statusTextView = getView(R.id.tv_status);
                statusIconView = getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                DensityUtils.loadAvatar(avatarView, childItem.avatar);
                nameView.setText(childItem.name);
                // Roles 5, 8 and 6 get labelled badges; any other role_id hides the badge.
                if (5L == childItem.role_id) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setBackgroundResource(R.drawable.button_bg_red_selector);
                    statusTextView.setText(R.string.role_org_admin);
                } else if (8L == childItem.role_id) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                    statusTextView.setText(R.string.role_org_admin_assistant);
                } else if (6L == childItem.role_id) {
                    statusTextView.setVisibility(View.VISIBLE);
                    statusTextView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                    statusTextView.setText(R.string.role_department_admin);
                } else {
                    statusTextView.setVisibility(View.GONE);
                }

                // contains relies on MemberInfo's equals, so a loaded member shows as checked only
                // if it is equal to one in the selection.
                if (selectedMembers.contains(childItem)) { //已选中处理
                    statusIconView.setImageResource(singleChoice ? R.drawable.rb_single_choice_on : R.drawable.cb_multi_choice_on);
                } else
                    statusIconView.setImageResource(singleChoice ? R.drawable.rb_single_choice_off : R.drawable.cb_multi_choice_off);
            }

            /** 点击或勾选成员 */
            @Override
            public void onClick(View v) {
                // In single choice the picked member's department gets count 1 and every other
                // department 0, which matches the one-member selection made below. For example,
                // picking a member of department 4 shows "(1/n)" there and "(0/n)" everywhere
                // else.
                if (singleChoice) {
                    for (DepartmentInfo departmentInfo : groups) { //单选 全部置0
                        if (childItem.department_id == departmentInfo.id) {
                            departmentInfo.count = 1;
                        } else departmentInfo.count = 0;
                    }
                    selectedMembers.clear();
                    selectedMembers.add(childItem);
                    memberAdapter.notifyDataSetChanged();
                    memberRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    // In multi choice the row's own group count moves up or down along with the
                    // toggle.
                    DepartmentInfo parentDepartmentInfo = (DepartmentInfo) getGroup(groupPosition);
                    if (selectedMembers.contains(childItem)) {
                        selectedMembers.remove(childItem);
                        memberAdapter.notifyDataSetChanged();
                        if (memberAdapter.getItemCount() == 0)
                            memberRecyclerView.setVisibility(View.GONE);
                        else memberRecyclerView.setVisibility(View.VISIBLE);
                        parentDepartmentInfo.count--;
                    } else {
                        selectedMembers.add(childItem);
                        memberAdapter.notifyDataSetChanged();
                        memberRecyclerView.setVisibility(View.VISIBLE);
                        parentDepartmentInfo.count++;
                    }
                }
                // Redraws the group counts and the row icons after either branch.
                departmentAdapter.notifyDataSetChanged();
                commitButton.setText(String.format(DepartmentExpandAdapter.this.context.getString(R.string.confirm_d), selectedMembers.size()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_commit);

        Intent intent = getIntent();
        selectedMembers = (ArrayList<MemberInfo>) intent.getSerializableExtra("infos");
        singleChoice = intent.getBooleanExtra("isSingle", singleChoice);
        mustPick = intent.getBooleanExtra("mustPick", mustPick);
        orgId = intent.getLongExtra("org_id", PrefUtils.getLong("user_org_id"));

        String title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title)) title = context.getString(R.string.person_select);
        if (selectedMembers == null) selectedMembers = new ArrayList<>();

        initViews();

        titleText.setText(title);
        commitButton.setText(String.format(context.getString(R.string.confirm_d), selectedMembers.size()));

        departmentAdapter = new DepartmentExpandAdapter(context, departments);
        expandableListView.setAdapter(departmentAdapter);
        // Called after both adapters are attached, so a load started through refreshView's
        // listener, which is this activity, finds departmentAdapter ready.
        refreshView.startRefresh();
    }

}
