/*
 * Lets the user search for people by keyword and invite a found person into a chosen department.
 * Typing in the keyword box only toggles the search button. Pressing the button calls loadPage(1),
 * which asks createRequest for a searchUsers call built from the trimmed keyword. The adapter
 * draws each UserInfo with the keyword highlighted and a status button. Tapping that button opens
 * a department picker, then a confirmation dialog, and only then sends bindUserDepartment. The
 * shouldRefresh flag is read in finish to tell the opening page whether it should reload.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.UserInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.RecyclerListActivity;

import io.reactivex.Observable;

import java.util.ArrayList;

public class MemberAddActivity extends RecyclerListActivity<UserInfo> {

    //为true时在关闭页面时通知上级页面刷新
    boolean shouldRefresh = false;

    @Override
    public void finish() {
        // Only when shouldRefresh is true does the page return RESULT_OK with a "shouldRefresh"
        // extra. Otherwise no result is set, so the caller gets null data and does not reload.
        if (shouldRefresh) {
            Intent intent = new Intent();
            intent.putExtra("shouldRefresh", shouldRefresh);
            setResult(RESULT_OK, intent);
        }
        super.finish();
        // Called after super.finish() so the fade replaces the default exit animation, matching
        // the fade set on entry in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the same fade on entry that finish uses on exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected String getPageTitle() {
        return context.getString(R.string.add_person);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_rv_page_search;
    }

    @Override
    protected void onViewReady() {
        // Only horizontal padding of 10dp is added to the list; top and bottom stay at zero.
        int padding = ImageUtils.dpToPx(10);
        recyclerView.setPadding(padding, 0, padding, 0);

        keywordInput = (EditText) findCachedView(R.id.et_keyword);
        keywordInput.setHint(context.getString(R.string.hint_search_by_phone));
        // While the input holds at least one character, the listener enables the search button at
        // full alpha. When the input is empty it disables the button and dims it to half alpha, so
        // an empty search cannot be started from the button.
        TextInputHelper helper = new TextInputHelper(keywordInput, (text, sequence, start, before, count) -> {
            searchButton.setEnabled(text.length() > 0);
            if (text.length() > 0) {
                searchButton.setEnabled(true);
                searchButton.setAlpha(1.0f);
            } else {
                searchButton.setEnabled(false);
                searchButton.setAlpha(0.5f);
            }
        });
        // Hooks the clear icon to the helper, which is then registered on the input so it receives
        // every text change.
        helper.setClearView(findCachedView(R.id.iv_keyword_clear));

        keywordInput.addTextChangedListener(helper);

        searchButton = (TextView) findCachedView(R.id.tv_search);
        // Always reloads from page 1; with load-more disabled, a single result set is all the page
        // shows.
        searchButton.setOnClickListener(v -> loadPage(1));
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        // searchUsers takes no page number, so paging beyond the first result set is turned off.
        return false;
    }

    @Override
    protected RecyclerView.ItemDecoration createDivider(int dividerColorRes, float height) {
        // Ignores the passed color and height and always uses the light gray background color at
        // 4.0f, with edges included so the outer cards get spacing too.
        RVDivider divider = new RVDivider(context, R.color.gray_light_bg, 4.0f);
        divider.setIncludeEdge(true);
        return divider;
    }

    // 输入关键词查询
    protected EditText keywordInput;
    /**
     * Both views are looked up in onViewReady. keywordInput is read again in createRequest and in
     * every row bind.
     */
    private TextView searchButton;

    @Override
    protected Observable<HttpResult<ArrayList<UserInfo>>> createRequest(int page) {
        String keyword = keywordInput.getText().toString().trim();
        // An empty or whitespace-only keyword builds no request and sets the empty-list hint to
        // the search prompt. A real keyword switches the hint to the not-found text, which is what
        // shows if the search returns no users.
        if (TextUtils.isEmpty(keyword)) {
            refreshView.setEmptyTips(context.getString(R.string.hint_search_by_phone));
            return null;
        } else {
            refreshView.setEmptyTips(context.getString(R.string.not_find_user));
        }
        // The page argument is not used; the search is by keyword alone.
        return PatrolApiClient.getInstance().searchUsers(keyword);
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        BaseQuickAdapter<UserInfo, BaseViewHolder> adapter;
        adapter = new BaseQuickAdapter<UserInfo, BaseViewHolder>(R.layout.rv_item_member_add, items) {

            @Override
            protected void convert(BaseViewHolder helper, final UserInfo item) {
                // Read at bind time, so highlighting follows the text currently in the box, not
                // necessarily the text that was searched.
                String keyword = keywordInput.getText().toString().trim();
                ImageView avatarView = helper.getView(R.id.iv_avatar);
                TextView nameText = helper.getView(R.id.tv_name);
                TextView mobileText = helper.getView(R.id.tv_mobile);
                TextView actionButton = helper.getView(R.id.tv_status);
                helper.addOnClickListener(R.id.tv_status);

                // A missing name shows the unfilled placeholder without highlighting; the mobile
                // number is always passed through highlightText.
                if (TextUtils.isEmpty(item.name)) {
                    nameText.setText(context.getString(R.string.unfilled));
                } else {
                    nameText.setText(PatrolUtils.highlightText(
                            item.name, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));
                }
                mobileText.setText(PatrolUtils.highlightText(
                        item.mobile, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));
                ImageUtils.loadRelativeImage(avatarView, item.avatar);
                // Checks run in the order joined, applied, invited, so a user with several flags
                // set shows the first match. Only a joined user gets a disabled button; the other
                // three states stay clickable.
                if (item.joined == 1) {
                    actionButton.setEnabled(false);
                    actionButton.setText(context.getString(R.string.have_added));
                } else if (item.applied == 1) {
                    actionButton.setEnabled(true);
                    actionButton.setText(context.getString(R.string.have_applied));
                } else if (item.invited == 1) {
                    actionButton.setEnabled(true);
                    actionButton.setText(context.getString(R.string.have_invited));
                } else {
                    actionButton.setEnabled(true);
                    actionButton.setText(context.getString(R.string.invite));
                }
            }
        };
        adapter.setOnItemChildClickListener((adapter1, view, position) -> {
            // Drops quick repeated taps on the same view so only one picker opens.
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            //邀请成员加入项目
            switch (view.getId()) {
                case R.id.tv_status:
                    // The user's own stored department id and name become the default choice. When
                    // the DAO returns an empty list, a list holding just that department is
                    // offered instead.
                    final DepartmentInfo selectedDepart = new DepartmentInfo();
                    selectedDepart.id = SharedPrefs.getLong("user_department_id");
                    selectedDepart.name = SharedPrefs.getString("user_department_name");
                    //构建可供选择的departmentInfoList
                    ArrayList<DepartmentInfo> departmentInfoList = DepartmentDao.findAll();
                    //数据库中没有部门数据时，使用当前保存的部门供选择
                    if (departmentInfoList.isEmpty()) {
                        departmentInfoList.add(selectedDepart);
                    }
                    MultiChoiceDialog<DepartmentInfo> dialog = new MultiChoiceDialog<>(context);
                    // Turns off dismiss-on-single-choice, so the picker waits for the confirm
                    // button.
                    dialog.setSingleChoiceDismiss(false);
                    dialog.setTextConverter(info -> info.name);
                    dialog.setTitleText(context.getString(R.string.department_choose));
                    dialog.setItems(departmentInfoList);
                    // Pre-selects the stored department built above.
                    dialog.setSelectedItems(new DepartmentInfo[]{selectedDepart});
                    dialog.setConfirmListener(dialog1 -> {
                        ArrayList<DepartmentInfo> selectedDeparts = dialog1.getSelectedItems();
                        // With nothing picked, the toast is shown and false is returned instead of
                        // moving on to the invite confirmation.
                        if (selectedDeparts.isEmpty()) {
                            ToastUtils.showToast(context.getString(R.string.toast_select_depart));
                            return false;
                        }
                        //确认“邀请加入项目”
                        final DepartmentInfo departmentInfo = selectedDeparts.get(0);
                        // Only the first selected department is used. The confirmation text is
                        // formatted with the organisation description from
                        // PatrolUtils.getOrgDescription.
                        final CustomDialog customDialog = new CustomDialog(context);
                        customDialog.setTitleText(context.getString(R.string.tips));
                        customDialog.setContent(String.format(context.getString
                                        (R.string.confirm_invite_person_join_project), PatrolUtils.getOrgDescription(context)));
                        customDialog.setRightButton(() -> {
                            // The row is looked up when the user confirms, by the position
                            // captured at tap time; the subscriber also receives the adapter and
                            // that position.
                            UserInfo userInfo = items.get(position);
                            loadingDialog.showLoading(context.getString(R.string.submitting));
                            // bindLifecycle ties the request to this page's lifecycle. The loading
                            // dialog opened just before is handed to MemberInviteSubscriber along
                            // with the row data.
                            PatrolApiClient.getInstance().bindUserDepartment(userInfo.id, departmentInfo.id)
                                    .compose(bindLifecycle())
                                    .subscribe(new MemberInviteSubscriber(this, loadingDialog, userInfo, adapter, position));
                            return true;
                        });
                        customDialog.show();
                        return true;
                    });
                    dialog.show();
                    break;
            }
        });
        return adapter;
    }
}
