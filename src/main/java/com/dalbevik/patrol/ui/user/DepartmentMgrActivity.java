/*
 * Shows the organization's departments as an expandable list with each department's members as
 * child rows, lets the user tick members and move them all to one chosen department, and adds,
 * renames or deletes departments through dialogs. A refresh fetches the departments for the org id
 * stored in SharedPrefs and recounts each department's selectCount from the shared selectedMembers
 * list. It then clears and rewrites the local DepartmentDao and MemberDao copies and hands the
 * list to the adapter. Member rows add or remove themselves from selectedMembers and adjust their
 * group's selectCount, so group headers read "selected/total" and the commit button shows the
 * selection size. Every server call is bound to the activity lifecycle, and its result goes to a
 * separate subscriber class.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.store.MemberDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.auth.PatrolUtils;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

import org.json.JSONArray;

public class DepartmentMgrActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected RefreshView refreshView;           //刷新视图
    protected SwipeRefreshLayout refreshLayout;  //刷新控件
    protected ExpandableListView expandableList;         //列表

    /**
     * Top-bar move button; its label is rebuilt from move_d with the selection size each time the
     * selection changes.
     */
    TextView commitButton;
    DepartmentMemberAdapter departmentAdapter;
    /**
     * List given to the adapter at creation; the move dialog builds its choices from it and
     * resolves the chosen position against it.
     */
    ArrayList<DepartmentInfo> departments = new ArrayList<>();
    /**
     * Members ticked for moving, shared by all groups; the child holders read it to draw tick
     * icons and update it on tap.
     */
    ArrayList<MemberInfo> selectedMembers = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Only asks for confirmation when leaving would drop a non-empty selection.
        if (selectedMembers.isEmpty()) {
            super.onBackPressed();
        } else {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessage(context.getString(R.string.confirm_exit));
            dialog.setPositiveButton(context.getString(R.string.exit), () -> {
                finish();
                return true;
            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops the click when RepeatCallFilter reports it as a repeated call on this view, so
        // fast double taps do not open two dialogs or send two requests.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            case R.id.tv_add:
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.add_department));
                dialog.setHint(context.getString(R.string.hint_department_name));
                // Department names are capped at 15 characters by the input filter.
                dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                dialog.setOnConfirmListener(() -> {
                    String departmentName = dialog.getInputText();
                    // Empty names and names already present in the local DepartmentDao copy, saved
                    // by the last refresh, get a toast and return false instead of sending a
                    // request.
                    if (TextUtils.isEmpty(departmentName)) {
                        ToastUtils.showToast(context.getString(R.string.hint_input_depart_name));
                        return false;
                    }

                    if (DepartmentDao.existsByName(departmentName)) {
                        ToastUtils.showToast(context.getString(R.string.toast_same_depart_name));
                        return false;
                    }
                    // The loading dialog is shown before the request and handed to the subscriber
                    // along with the new name.
                    loadingDialog.showWithMessage(context.getString(R.string.submitting));
                    PatrolApiClient.getInstance().addDepartment(departmentName).compose(bindLifecycle()).subscribe(new DepartmentCreateSubscriber(this, loadingDialog, departmentName));
                    return true;
                });
                dialog.show();
                break;
            case R.id.tv_top_commit:
                // Moving needs at least one selected member, so the department picker is not
                // opened for an empty selection.
                if (selectedMembers.isEmpty()) {
                    ToastUtils.showToast(context.getString(R.string.not_select_member));
                    return;
                }
                MultiChoiceDialog dialog2 = new MultiChoiceDialog(context);
                // Single choice, so selectPosition is one index into departments.
                dialog2.setSingleChoice();
                dialog2.setTitleText(context.getString(R.string.department_choose));
                dialog2.setOnCancelClickListener((dialog3) -> true);
                dialog2.setItemTextProvider((MultiChoiceDialog.ChoiceTextConverter<DepartmentInfo>) item -> item.name);
                dialog2.setItems(departments);
                dialog2.setOnChoiceListener((dialog3, selectPosition) -> {
                    DepartmentInfo targetDepartment = departments.get(selectPosition);
                    // Selected member ids go into a JSON array, e.g. members with ids 3 and 9 give
                    // [3,9], sent with the target department's id.
                    JSONArray jsonArray = new JSONArray();
                    for (MemberInfo memberInfo : selectedMembers) {
                        jsonArray.put(memberInfo.id);
                    }
                    loadingDialog.showWithMessage(context.getString(R.string.submitting));
                    PatrolApiClient.getInstance().moveMembers(jsonArray, targetDepartment.id)
                            .compose(bindLifecycle())
                            .subscribe(new MemberMoveSubscriber(this, loadingDialog, targetDepartment));
                    return true;
                });
                dialog2.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before the adapter is set, because expandableList is only assigned
        // there.
        setContentView(R.layout.activity_department_mgr);
        initViews();

        departmentAdapter = new DepartmentMemberAdapter(context, departments);
        expandableList.setAdapter(departmentAdapter);
        // The first load is started through the refresh view rather than by waiting for a pull
        // gesture.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // The org id comes from SharedPrefs; the second argument to getDepartments is passed as an
        // empty string.
        long orgId = SharedPrefs.getLong("user_org_id");
        PatrolApiClient.getInstance().getDepartments(orgId, "")
                .compose(bindLifecycle())
                .doOnNext((HttpResult<ArrayList<DepartmentInfo>> httpResult) -> {
                    // Maps department id to department so each selected member's group is found
                    // without scanning the list.
                    LongSparseArray<DepartmentInfo> longSparseArray = new LongSparseArray<>();
                    for (DepartmentInfo item : httpResult.data) {
                        // Counts are reset before counting so each department reflects only the
                        // current selection.
                        item.selectCount = 0;
                        longSparseArray.put(item.id, item);
                    }
                    for (MemberInfo member : selectedMembers) {
                        DepartmentInfo department = longSparseArray.get(member.department_id);
                        if (department != null) {
                            department.selectCount++;
                        }
                    }
                })
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<DepartmentInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<DepartmentInfo>> result) {
                        DepartmentDao.deleteAll(); //先清空，再重新存起
                        // Members of the current org are cleared as well, then saved from the
                        // fetched departments, so the name checks in the dialogs follow the
                        // server's latest data.
                        MemberDao.clearCurrentOrg();
                        DepartmentDao.saveAll(result.data);
                        MemberDao.saveMembers(result.data);

                        // The adapter takes the freshly fetched list, whose selectCount values
                        // were already set in doOnNext.
                        departmentAdapter.setItems(result.data);

                        // Both the pull-to-refresh spinner and the full-screen refresh view are
                        // cleared once data is shown.
                        refreshLayout.setRefreshing(false);
                        refreshView.hide();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the adapter and local stores keep their previous data, and
                        // the refresh view shows the message taken from the error.
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.department_mag));
        commitButton = findCachedView(R.id.tv_top_commit);
        commitButton.setOnClickListener(this);
        // The commit label starts from the current selection size, which is zero on a fresh
        // create.
        commitButton.setText(getString(R.string.move_d, selectedMembers.size()));
        findCachedView(R.id.tv_add).setOnClickListener(this);

        expandableList = findCachedView(R.id.elv); //列表
        refreshView = findCachedView(R.id.refreshView);
        // The refresh view and the swipe layout both route to onRefresh, so retrying after a
        // failure and pulling down start the same load.
        refreshView.setOnRefreshListener(this);
        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Groups are departments and children are each department's members list.
     */
    class DepartmentMemberAdapter extends ELVAdapter<DepartmentInfo, MemberInfo> {
        final DepartmentMgrActivity activity = DepartmentMgrActivity.this;

        public DepartmentMemberAdapter(Context context, ArrayList<DepartmentInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new DepartmentGroupHolder(View.inflate(context, R.layout.elv_group_site_group_mgr, null));
        }

        @Override
        protected ArrayList<MemberInfo> getChildItems(DepartmentInfo item) {
            return item.members;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            return new MemberChildHolder(View.inflate(context, R.layout.elv_child_member_pick, null));
        }

        /**
         * 部门列表项
         */
        class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> implements View.OnClickListener {
            final DepartmentMemberAdapter adapter = DepartmentMemberAdapter.this;
            View cardLayout; //列表项根布局
            ImageView expandIcon; //展开按钮
            TextView nameView; //部门名字
            ImageView deleteButton; //删除按钮
            ImageView editButton; //编辑按钮

            DepartmentGroupHolder(View convertView) {
                super(convertView);
                cardLayout = getView(R.id.layout_card_item);
                expandIcon = getView(R.id.iv_expand);
                nameView = getView(R.id.tv_name);
                deleteButton = getView(R.id.iv_delete);
                deleteButton.setOnClickListener(this);
                editButton = getView(R.id.iv_edit);
                editButton.setOnClickListener(this);
            }

            @Override
            public void bind() {
                int dp5 = ImageUtils.dpToPx(5);
                if (expanded) { //展开
                    expandIcon.setRotation(90);
                    if (getChildrenCount(groupPosition) == 0) { //如果组下无子项，则设置连底
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(dp5, ImageUtils.dpToPx(3), dp5, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(dp5, ImageUtils.dpToPx(3), dp5, 0);
                    }
                } else { //折叠
                    expandIcon.setRotation(0);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(dp5, ImageUtils.dpToPx(3), dp5, ImageUtils.dpToPx(7));
                }

                if (data.id == 0) { //分组 id 为 0 时隐藏删除、编辑按钮
                    // INVISIBLE rather than GONE keeps this row's layout the same as other groups.
                    deleteButton.setVisibility(View.INVISIBLE);
                    editButton.setVisibility(View.INVISIBLE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                }
                // E.g. a department named Sales with 2 of its 5 members selected shows "Sales
                // (2/5)".
                nameView.setText(String.format("%s  (%d/%d)", data.name, data.selectCount, data.members.size()));
            }

            @Override
            public void onClick(View v) {
                // Same repeated-tap guard as the activity's onClick, applied to the delete and
                // edit icons.
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }
                if (v == deleteButton) { //删除按钮
                    CustomDialog deleteDialog = new CustomDialog(context);
                    deleteDialog.setTitleText(DepartmentMemberAdapter.this.context.getString(R.string.delete_department));
                    deleteDialog.setMessage(context.getString(R.string.confirm_delete_department));
                    deleteDialog.setOnConfirmListener(() -> {
                        loadingDialog.showWithMessage(DepartmentMemberAdapter.this.context.getString(R.string.deleting));
                        // Deletes by this group's id; the holder and loading dialog are passed to
                        // the subscriber.
                        PatrolApiClient.getInstance().deleteDepartment(data.id).compose(bindLifecycle()).subscribe(new DepartmentDeleteSubscriber(this, loadingDialog));
                        return true;
                    });
                    deleteDialog.show();
                } else if (v == editButton) {
                    CustomDialog editDialog = new CustomDialog(context);
                    editDialog.setTitleText(DepartmentMemberAdapter.this.context.getString(R.string.modify_name));
                    editDialog.setInputText(data.name);
                    editDialog.setHint(DepartmentMemberAdapter.this.context.getString(R.string.hint_department_name));
                    editDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    editDialog.setOnConfirmListener(() -> {
                        String departmentName = editDialog.getInputText();
                        if (TextUtils.isEmpty(departmentName)) {
                            ToastUtils.showToast(DepartmentMemberAdapter.this.context.getString(R.string.hint_input_depart_name));
                            return false;
                        }

                        // Checks run in order: empty, unchanged, then duplicate. The unchanged
                        // check comes first so the current name gets its own message instead of
                        // the duplicate one.
                        if (departmentName.equals(data.name)) {
                            ToastUtils.showToast(DepartmentMemberAdapter.this.context.getString(R.string.not_modify_depart_name));
                            return false;
                        }

                        if (DepartmentDao.existsByName(departmentName)) {
                            ToastUtils.showToast(DepartmentMemberAdapter.this.context.getString(R.string.toast_same_depart_name));
                            return false;
                        }
                        loadingDialog.showWithMessage(DepartmentMemberAdapter.this.context.getString(R.string.submitting));
                        PatrolApiClient.getInstance().renameDepartment(data.id, departmentName).compose(bindLifecycle()).subscribe(new DepartmentRenameSubscriber(this, loadingDialog, departmentName));
                        return true;
                    });
                    editDialog.show();
                }
            }
        }

        /**
         * 成员列表项
         */
        private class MemberChildHolder extends ELVChildHolder<MemberInfo> implements View.OnClickListener {

            View cardLayout;
            ImageView avatarView;
            TextView nameView;
            TextView statusText;
            ImageView statusIcon;

            public MemberChildHolder(View convertView) {
                super(convertView);
                cardLayout = getView(R.id.layout_card_item);
                avatarView = getView(R.id.iv_avatar);
                nameView = getView(R.id.tv_name);
                statusText = getView(R.id.tv_status);
                statusIcon = getView(R.id.iv_status);
                convertView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                int dp = ImageUtils.dpToPx(5);
                if (isLastChild) { //最后一项，设置连底
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(dp, 0, dp, ImageUtils.dpToPx(7));
                } else {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(dp, 0, dp, 0);
                }
                ImageUtils.loadRelativeImage(avatarView, data.avatar);
                nameView.setText(data.name);

                // Role ids 5, 8 and 6 show the org admin, org admin assistant and department admin
                // labels; any other role hides the label with GONE.
                if (5L == data.role_id) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.role_org_admin);
                } else if (8L == data.role_id) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.role_org_admin_assistant);
                } else if (6L == data.role_id) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.role_department_admin);
                } else {
                    statusText.setVisibility(View.GONE);
                }

                // The tick icon follows membership in selectedMembers, so it survives row
                // recycling and refreshes.
                if (selectedMembers.contains(data)) {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // getGroup returns an untyped group, so it is cast to the department for this row.
                DepartmentInfo department = (DepartmentInfo) getGroup(groupPosition);
                if (selectedMembers.contains(data)) {
                    selectedMembers.remove(data);
                    department.selectCount--;
                } else {
                    // The role check sits only in the adding branch, so a staff user can still
                    // untick any member.
                    if (PatrolUtils.isStaffRole()) { //如果是员工，则不可多选 机构管理员、机构助理
                        if (data.role_id == 5L) {
                            ToastUtils.showToast(String.format(context.getString(R.string.no_permission_modify_depart), getString(R.string.role_org_admin)));
                            return;
                        } else if (data.role_id == 8L) {
                            ToastUtils.showToast(String.format(context.getString(R.string.no_permission_modify_depart), getString(R.string.role_org_admin_assistant)));
                            return;
                        }
                    }
                    selectedMembers.add(data);
                    department.selectCount++;
                }
                departmentAdapter.notifyDataSetChanged();
                commitButton.setText(getString(R.string.move_d, selectedMembers.size()));
            }
        }
    }

}
