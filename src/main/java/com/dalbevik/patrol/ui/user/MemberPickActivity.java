/*
 * Lets the user pick one or several members of an organization, grouped by department, and returns
 * them under the infos extra with RESULT_OK. The caller can pass a preselection, single-choice
 * mode, a must-pick rule, an org id and a title. One selectedMembers list is shared by the header
 * list of chosen members and the expandable department list. Each department's selectCount is
 * recomputed when the list loads and is then adjusted in step with every toggle or header removal,
 * so the group counts and the confirm button stay consistent.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class MemberPickActivity extends SwipeBackActivity
    implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout refreshLayout;
    protected RefreshView refreshView;
    protected ExpandableListView expandableListView;
    private DepartmentMemberAdapter departmentAdapter;

    private ArrayList<DepartmentInfo> departments = new ArrayList<>();
    private ArrayList<MemberInfo> selectedMembers;
    /**
     * In single mode each tap replaces the whole selection and the check icons switch to radio
     * style.
     */
    private boolean isSingle = false;
    /**
     * When set, confirming with an empty selection is refused with a toast.
     */
    private boolean mustPick = false;
    private long orgId;

    private TextView commitView;
    private TextView titleView;
    private RecyclerView selectedRecyclerView;
    private BaseQuickAdapter<MemberInfo, BaseViewHolder> selectedAdapter;

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_top_commit:
                // Without mustPick an empty list is still returned as a valid result.
                if (mustPick && selectedMembers.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.select_person_at_least));
                    return;
                }

                Intent intent = new Intent();
                // Uses the same infos key onCreate reads, so a caller can pass the returned list
                // back in to reopen with the same selection.
                intent.putExtra("infos", selectedMembers);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_commit);

        Intent intent = getIntent();
        // Null when the caller sent no preselection; replaced by an empty list below.
        selectedMembers = (ArrayList<MemberInfo>) intent.getSerializableExtra("infos");
        isSingle = intent.getBooleanExtra("isSingle", isSingle);
        mustPick = intent.getBooleanExtra("mustPick", mustPick);
        // Falls back to the org id stored in shared preferences.
        orgId = intent.getLongExtra("org_id", SharedPrefs.getLong("user_org_id"));
        String title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title)) title = context.getString(R.string.person_select);
        // Must run before initViews, which builds the header adapter on this list, and before the
        // size is read for the confirm text.
        if (selectedMembers == null) selectedMembers = new ArrayList<>();
        initViews();

        titleView.setText(title);
        commitView.setText(String.format(context.getString(R.string.confirm_d), selectedMembers.size()));

        departmentAdapter = new DepartmentMemberAdapter(context, departments);
        expandableListView.setAdapter(departmentAdapter);
        // refreshView has this activity as its refresh listener, set in initViews.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // doOnNext runs before the subscriber's onNext, so every department's selectCount is ready
        // before the adapter receives the data.
        PatrolApiClient.getInstance().getDepartmentMembers(orgId, "")
            .compose(bindLifecycle())
            .doOnNext((Consumer<HttpResult<ArrayList<DepartmentInfo>>>) p -> {
                LongSparseArray<DepartmentInfo> map = new LongSparseArray<>();
                for (DepartmentInfo info : p.data) {
                    // Counts are reset on each load so a pull-to-refresh does not add onto the
                    // previous totals.
                    info.selectCount = 0;
                    map.put(info.id, info);
                }
                // count the already selected members per department
                for (MemberInfo info : selectedMembers) {
                    // A preselected member with department 0 gets its department from the local
                    // store; this writes into the caller's MemberInfo object. A member not found
                    // there keeps 0 and is counted only if some department has id 0.
                    if (info.department_id == 0) {
                        MemberInfo memberInfo = MemberDao.getMemberById(info.id);
                        if (memberInfo != null) {
                            info.department_id = memberInfo.department_id;
                        }
                    }
                    DepartmentInfo departmentInfo = map.get(info.department_id);
                    // Selected members whose department is not in the response are not counted
                    // anywhere. Example: two selected members in department 7 give department 7 a
                    // selectCount of 2.
                    if (departmentInfo != null) {
                        departmentInfo.selectCount++;
                    }
                }

            }).subscribe(new BaseSubscriber<HttpResult<ArrayList<DepartmentInfo>>>() {
            @Override
            public void onNext(HttpResult<ArrayList<DepartmentInfo>> p) {
                // Stops the swipe spinner, passes the new groups to the adapter, then shows or
                // hides the empty view according to departments.
                refreshLayout.setRefreshing(false);
                departmentAdapter.setItems(p.data);
                if (departments.isEmpty()) {
                    refreshView.showEmpty();
                } else {
                    refreshView.hide();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                refreshLayout.setRefreshing(false);
                // The message shown on failure comes from ApiException.getErrorMessage for the
                // received throwable.
                refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
            }
        });
    }

    /**
     * Groups are departments and children are each department's members list, which must be
     * non-null because the group row reads its size.
     */
    private class DepartmentMemberAdapter extends ELVAdapter<DepartmentInfo, MemberInfo> {

        public DepartmentMemberAdapter(Context context, ArrayList<DepartmentInfo> items) {
            super(context, items);
        }

        @Override
        protected ArrayList<MemberInfo> getChildItems(DepartmentInfo item) {
            return item.members;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new DepartmentGroupHolder(View.inflate(context, R.layout.elv_group_member_pick, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            return new MemberChildHolder(View.inflate(context, R.layout.elv_child_member_pick, null));
        }


        private class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> {


            View layoutCard;
            ImageView expandIcon;
            TextView nameView;
            TextView countView;

            public DepartmentGroupHolder(View itemView) {
                super(itemView);
                layoutCard = getView(R.id.layout_card_item);
                expandIcon = getView(R.id.iv_expand);
                nameView = getView(R.id.tv_name);
                countView = getView(R.id.tv_count);
            }

            @Override
            public void bind() {
                int padding5 = ImageUtils.dpToPx(5);
                // When a group is open and has children, its card uses the top-rounded background
                // with no bottom padding so it joins the child cards below. A closed or empty
                // group draws a full card with 7dp bottom padding.
                if (expanded) {
                    expandIcon.setRotation(90);
                    if (DepartmentMemberAdapter.this.getChildrenCount(groupPosition) == 0) {
                        layoutCard.setBackgroundResource(R.drawable.card_item_bg);
                        layoutCard.setPadding(padding5, ImageUtils.dpToPx(3),
                            padding5, ImageUtils.dpToPx(7));
                    } else {
                        layoutCard.setBackgroundResource(R.drawable.card_item_bg_top);
                        layoutCard.setPadding(padding5, ImageUtils.dpToPx(3),
                            padding5, 0);
                    }
                } else {
                    expandIcon.setRotation(0);
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg);
                    layoutCard.setPadding(padding5, ImageUtils.dpToPx(3),
                        padding5, ImageUtils.dpToPx(7));
                }
                nameView.setText(data.name);
                // Shows selected over total for the department, for example (2/5).
                countView.setText(String.format("(%d/%d)", data.selectCount, data.members.size()));
            }
        }

        private class MemberChildHolder extends ELVChildHolder<MemberInfo>
            implements View.OnClickListener {


            View layoutCard;
            ImageView avatarView;
            TextView nameView;
            TextView statusView;
            ImageView statusIcon;


            public MemberChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                layoutCard = getView(R.id.layout_card_item);
                avatarView = getView(R.id.iv_avatar);
                nameView = getView(R.id.tv_name);
                statusView = getView(R.id.tv_status);
                statusIcon = getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                int padding5 = ImageUtils.dpToPx(5);
                // The last child takes the bottom-rounded background and 7dp bottom padding to
                // close the card the group row opened.
                if (isLastChild) {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    layoutCard.setPadding(padding5, 0, padding5, ImageUtils.dpToPx(7));
                } else {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_center);
                    layoutCard.setPadding(padding5, 0, padding5, 0);
                }
                ImageUtils.loadRelativeImage(avatarView, data.avatar);
                nameView.setText(data.name);

                // Role ids 5, 8 and 6 each get a role label; every other role hides the label.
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
                // Membership is tested with contains, so whether a row shows as checked follows
                // MemberInfo's equals.
                if (selectedMembers.contains(data)) {
                    statusIcon.setImageResource(isSingle ? R.drawable.rb_single_choice_on : R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(isSingle ? R.drawable.rb_single_choice_off : R.drawable.cb_multi_choice_off);
                }

            }

            @Override
            public void onClick(View v) {
                // Single mode gives the tapped member's department a count of 1 and every other
                // department 0, then replaces the selection with this member. Tapping the already
                // chosen member keeps it selected.
                if (isSingle) {
                    for (DepartmentInfo item : DepartmentMemberAdapter.this.items) {
                        if (data.department_id == item.id) {
                            item.selectCount = 1;
                        } else {
                            item.selectCount = 0;
                        }
                    }

                    selectedMembers.clear();
                    selectedMembers.add(data);
                    selectedAdapter.notifyDataSetChanged();
                    selectedRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    // The count changed is that of the group this row belongs to by position, not
                    // one looked up by department_id.
                    DepartmentInfo info = (DepartmentInfo) DepartmentMemberAdapter.this.getGroup(groupPosition);
                    // Multi mode toggles the member, showing the header list only while something
                    // is selected and moving the group's count by one.
                    if (selectedMembers.contains(data)) {
                        selectedMembers.remove(data);
                        selectedAdapter.notifyDataSetChanged();
                        if (selectedAdapter.getItemCount() == 0) {
                            selectedRecyclerView.setVisibility(View.GONE);
                        } else {
                            selectedRecyclerView.setVisibility(View.VISIBLE);
                        }
                        info.selectCount--;

                    } else {
                        selectedMembers.add(data);
                        selectedAdapter.notifyDataSetChanged();
                        selectedRecyclerView.setVisibility(View.VISIBLE);
                        info.selectCount++;
                    }
                }
                // Redraws every group and child so check icons and counts reflect the change.
                departmentAdapter.notifyDataSetChanged();
                commitView.setText(String.format(DepartmentMemberAdapter.this.context.getString(R.string.confirm_d), selectedMembers.size()));
            }
        }
    }


    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        titleView = findCachedView(R.id.tv_top_title);
        commitView = findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);

        // The chosen-members list is added as a header of the expandable list, so it scrolls with
        // the groups; its own nested scrolling is turned off.
        BaseViewHolder headHolder = new BaseViewHolder(View.inflate(context, R.layout.elv_header_member_pick, null));
        selectedRecyclerView = headHolder.getView(R.id.rv_member);
        selectedRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        selectedRecyclerView.setNestedScrollingEnabled(false);
        // The tap handlers change selectedMembers and then notify this adapter, so they rely on it
        // reading that same list.
        selectedAdapter = new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_member_pick, selectedMembers) {
            @Override
            protected void convert(BaseViewHolder helper, MemberInfo item) {
                ImageView iconView = helper.getView(R.id.iv_avatar);
                TextView nameView = helper.getView(R.id.tv_name);
                ImageView dividerView = helper.getView(R.id.iv_divider);
                // convert runs on every rebind, so the delete click is registered only once per
                // holder.
                if (!helper.getChildClickViewIds().contains(R.id.iv_delete)) {
                    helper.addOnClickListener(R.id.iv_delete);
                }

                ImageUtils.loadRelativeImage(iconView, item.avatar);
                nameView.setText(item.name);
                // The first row has no divider, so dividers only separate rows.
                if (helper.getAdapterPosition() == 0) {
                    dividerView.setVisibility(View.GONE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Removing a chosen member lowers the matching department's count only if the member is in
        // that department's loaded list. Example: department 7 at 2 drops to 1. Before the
        // departments load, no count changes.
        selectedAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            MemberInfo item = selectedMembers.get(position);
            for (DepartmentInfo info : departments) {
                if (info.id == item.department_id) {
                    for (MemberInfo memberInfo : info.members) {
                        if (memberInfo.id == item.id) {
                            info.selectCount--;
                            departmentAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
            // Position comes from the header adapter, and selectedMembers.get above reads the same
            // index.
            selectedAdapter.remove(position);
            if (selectedAdapter.getItemCount() == 0) {
                selectedRecyclerView.setVisibility(View.GONE);
            } else {
                selectedRecyclerView.setVisibility(View.VISIBLE);
            }
            commitView.setText(String.format(context.getString(R.string.confirm_d), selectedMembers.size()));
        });

        selectedRecyclerView.setAdapter(selectedAdapter);
        // Initial visibility follows the caller's preselection.
        if (selectedAdapter.getItemCount() == 0) {
            selectedRecyclerView.setVisibility(View.GONE);
        } else {
            selectedRecyclerView.setVisibility(View.VISIBLE);
        }

        expandableListView = findCachedView(R.id.elv);
        // Added before onCreate calls setAdapter, an order some older ListView versions require
        // for header views.
        expandableListView.addHeaderView(headHolder.itemView);
        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        refreshLayout = findCachedView(R.id.refreshLayout);
        // Both the swipe gesture and refreshView's retry run the same onRefresh load.
        refreshLayout.setOnRefreshListener(this);


    }




}
