/*
 * Shows the user's memberships, read from OrganizationDao, in a RecyclerView that is refilled on
 * create and on each refresh from either refresh widget. Tapping a row's button first stores that
 * row in selectedMember. The transfer button opens MemberPickActivity for one required pick under
 * request code 1, and onActivityResult then confirms and sends transferOrganization for the picked
 * member. The leave button confirms and sends exitOrg. Both requests go through bindLifecycle and
 * are handled by subscribers that are given the loading dialog.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

/**
 * 我的团队：lists the user's memberships. The org admin (role 5) of an organization can hand the
 * admin role to another member of it; a member who is not its admin can leave it.
 */
public class OrgMgrActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter is built on this exact list object, so onRefresh must clear and refill it in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<MemberInfo> members = new ArrayList<>();
    /**
     * The membership whose row was tapped last; the transfer and drop-out subscribers act on it.
     */
    MemberInfo selectedMember;
    BaseQuickAdapter<MemberInfo, BaseViewHolder> adapter;

    private SwipeRefreshLayout refreshLayout;
    private RefreshView refreshView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_mgr);
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        RecyclerView recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Role 5 shows the org admin label, 8 the assistant label and 6 the department admin
        // label. Any other role_id shows as a plain member.
        adapter = new BaseQuickAdapter<MemberInfo, BaseViewHolder>(R.layout.rv_item_org_mgr, members) {
            @Override
            protected void convert(BaseViewHolder helper, MemberInfo item) {
                helper.setText(R.id.tv_name, item.organization == null ? "" : item.organization.name);
                if (5L == item.role_id) {
                    helper.setText(R.id.tv_role_name, getString(R.string.role_org_admin));
                } else if (8L == item.role_id) {
                    helper.setText(R.id.tv_role_name, getString(R.string.role_org_admin_assistant));
                } else if (6L == item.role_id) {
                    helper.setText(R.id.tv_role_name, getString(R.string.role_department_admin));
                } else {
                    helper.setText(R.id.tv_role_name, getString(R.string.role_member));
                }
                // The org admin hands the role over instead of leaving; everyone else may leave.
                helper.setGone(R.id.tv_transfer, 5L == item.role_id);
                helper.setGone(R.id.tv_exit_org, 5L != item.role_id);
                helper.addOnClickListener(R.id.tv_transfer);
                helper.addOnClickListener(R.id.tv_exit_org);
            }
        };
        // position indexes members directly, which is valid because the adapter is backed by that
        // same list.
        adapter.setOnItemChildClickListener((adapter1, view, position) -> {
            // Skips the tap when RepeatCallFilter reports it as a repeat for this view, so a
            // double tap does not open two pickers or two dialogs.
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            // Stored before branching because both the picker result and the confirm callback read
            // selectedMember later, not the row at tap time.
            selectedMember = members.get(position);
            if (view.getId() == R.id.tv_transfer) {
                Intent intent = new Intent(context, MemberPickActivity.class);
                intent.putExtra("isSingle", true);
                intent.putExtra("mustPick", true);
                // Limits the picker to members of the tapped row's organization; the request code
                // 1 below must match the check in onActivityResult.
                intent.putExtra("org_id", selectedMember.organization_id);
                intent.putExtra("title", getString(R.string.role_org_admin));
                startActivityForResult(intent, 1);
            } else if (view.getId() == R.id.tv_exit_org) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(getString(R.string.tips));
                dialog.setContent(String.format(getString(R.string.confirm_drop_out), PatrolUtils.getOrgDescription(context)));
                dialog.setOnConfirmListener(() -> {
                    // The confirm callback reads selectedMember when it runs, so it leaves the
                    // organization of the row stored at that moment.
                    loadingDialog.show(String.format(getString(R.string.exiting), PatrolUtils.getOrgDescription(context)));
                    PatrolApiClient.getInstance().exitOrg(selectedMember.organization_id)
                            .compose(bindLifecycle())
                            .subscribe(new MemberDropOutSubscriber(this, loadingDialog, adapter));
                    return true;
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // Runs last because onRefresh uses adapter, refreshLayout and refreshView; calling it
        // before they are assigned would throw a NullPointerException.
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // selectedMember is a plain field that is not saved, so it is null if the activity was
        // recreated while the picker was open; the result is then dropped.
        if (requestCode != 1 || resultCode != RESULT_OK || data == null || selectedMember == null) return;
        // The extra must be an ArrayList; any other Serializable type makes this cast throw a
        // ClassCastException.
        ArrayList<MemberInfo> picked = (ArrayList<MemberInfo>) data.getSerializableExtra("infos");
        if (picked == null || picked.isEmpty()) return;
        // The picker was opened with isSingle, so only the first picked member is used.
        MemberInfo member = picked.get(0);
        // Handing the role to oneself changes nothing.
        if (member.id == selectedMember.id) return;
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(getString(R.string.tips));
        dialog.setContent(member.name + " → " + getString(R.string.role_org_admin));
        dialog.setOnConfirmListener(() -> {
            loadingDialog.show(getString(R.string.submitting));
            // Sends the tapped row's organization_id with the picked member's id;
            // RoleTransferSubscriber is given that member as well.
            PatrolApiClient.getInstance().transferOrganization(selectedMember.organization_id, member.id)
                    .compose(bindLifecycle())
                    .subscribe(new RoleTransferSubscriber(this, loadingDialog, member));
            return true;
        });
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // The data comes from the local DAO synchronously, so the spinner is stopped right after
        // the list is refilled rather than in a callback.
        members.clear();
        members.addAll(OrganizationDao.getUserOrganizations());
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        // An empty membership list swaps the list for refreshView's empty state.
        if (members.isEmpty()) {
            refreshView.showEmpty();
        } else {
            refreshView.hide();
        }
    }
}
