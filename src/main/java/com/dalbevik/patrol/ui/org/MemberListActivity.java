/*
 * Lists the organization's members grouped by department in an expandable list, with a keyword
 * search, admin entry points and a badge for pending applications. The departments list is shared
 * with MemberListAdapter. Keyword changes refill it from DepartmentDao and notify the adapter,
 * onResume passes local matches through setItems, and onRefresh loads groups from the server for
 * the same keyword. Role and apply count are read from SharedPrefs; the count is re-read on each
 * resume and on every msg_count_change broadcast, whose receiver lives from onCreate to onDestroy.
 * Search mode swaps the top bar for the search bar, and back leaves search mode before leaving the
 * screen.
 */
package com.dalbevik.patrol.ui.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.ui.user.DepartmentMgrActivity;
import com.dalbevik.patrol.ui.user.MemberApplyMgrActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class MemberListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private View topBarLayout, searchLayout, searchCancelView, orgMgrLayout, memberApplyMgrLayout;
    private EditText keywordEdit;
    private TextView departmentMgrView, applyCountView;
    private ExpandableListView expandableList;
    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The same list instance is handed to the adapter in onCreate, so clearing and refilling it
     * here changes what the list shows once notifyDataSetChanged runs.
     */
    private ArrayList<DepartmentInfo> departments = new ArrayList<>();
    private MemberListAdapter memberAdapter;
    /**
     * Redraws the apply-count badge when the count changes elsewhere. It reads SharedPrefs rather
     * than the intent, so the count has to be stored before the broadcast is sent.
     */
    private BroadcastReceiver msgCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalbevik.patrol.test.action.msg_count_change".equals(intent.getAction())) {
                int count = SharedPrefs.getInt("user_apply_count");
                if (count > 0){
                    applyCountView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = applyCountView.getLayoutParams();
                    // Up to 99 the badge is square, with width equal to height. Above that it
                    // shows 99+ and is twice as wide as it is high; for example, 150 becomes 99+.
                    if (count <= 99) {
                        applyCountView.setText(count + "");
                        params.width = params.height;
                    } else {
                        applyCountView.setText("99+");
                        params.width = params.height * 2;
                    }
                    applyCountView.setLayoutParams(params);
                } else {
                    applyCountView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Leaves search mode: empties the keyword, shows the top bar again and hides the keyboard
     * using the clicked view's window token.
     */
    private void clearSearch(View view){
        // Skips setText when the field is already empty, avoiding a text-change event when nothing
        // changed.
        if (keywordEdit.length()>0){
            keywordEdit.setText("");
        }
        searchLayout.setVisibility(View.GONE);
        topBarLayout.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initViews(){
        topBarLayout = findView(R.id.layout_top_bar);
        findView(R.id.iv_top_back).setOnClickListener(this);
        ((TextView)findView(R.id.tv_top_title)).setText(context.getString(R.string.person));
        ImageView searchView = (ImageView)findView(R.id.iv_top_option);
        searchView.setImageResource(R.drawable.top_bar_search);
        searchView.setOnClickListener(this::showSearch);

        searchLayout = findView(R.id.layout_search);
        searchLayout.setVisibility(View.GONE);
        keywordEdit = (EditText)findView(R.id.et_keyword);
        // Every keyword edit reaches onKeywordChanged through TextInputHelper, which also receives
        // the clear icon.
        keywordEdit.addTextChangedListener(new TextInputHelper(keywordEdit, this::onKeywordChanged).setClearView(findView(R.id.iv_keyword_clear)));

        searchCancelView = findView(R.id.tv_search_cancel);
        searchCancelView.setOnClickListener(this::clearSearch);

        orgMgrLayout = findView(R.id.layout_org_mgr);

        departmentMgrView = (TextView)findView(R.id.tv_department_mgr);
        departmentMgrView.setOnClickListener(this);

        memberApplyMgrLayout = findView(R.id.layout_member_apply_mgr);
        memberApplyMgrLayout.setOnClickListener(this);

        applyCountView = (TextView)findView(R.id.tv_apply_count);

        refreshView = (RefreshView)findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout)findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        expandableList = (ExpandableListView)findView(R.id.elv);
    }

    /**
     * The reverse of clearSearch: hides the top bar, shows the search bar, focuses the field and
     * asks for the keyboard.
     */
    private void showSearch(View view){
        topBarLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        keywordEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null){
            imm.showSoftInput(keywordEdit, 1);
        }
    }

    /**
     * Filters local data without a network call. It ignores the watcher arguments and reads the
     * trimmed field, so leading or trailing spaces do not change the match.
     */
    private void onKeywordChanged(EditText edit, CharSequence s, int start, int before, int count) {
        departments.clear();
        departments.addAll(DepartmentDao.findAllMatching(keywordEdit.getText().toString().trim()));
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh(){
        long org_id = SharedPrefs.getLong("user_org_id");
        String keyword = keywordEdit.getText().toString().trim();
        PatrolApiClient.getInstance().getDepartmentMembers(org_id, keyword)
                .compose(lifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<DepartmentInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<DepartmentInfo>> data) {
                        // Stops the pull spinner, then shows either the empty message or the
                        // content depending on departments after setItems.
                        refreshLayout.setRefreshing(false);
                        memberAdapter.setItems(data.data);
                        if (departments.isEmpty()) {
                            refreshView.showEmpty(context.getString(R.string.no_relate_member));
                        } else {
                            refreshView.showContent();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // A failed pull refresh is reported as a toast and leaves the list as it
                        // is; a load started through RefreshView shows the error in place of the
                        // content.
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                            ToastUtils.show(ApiException.getErrorMessage(throwable));
                        } else {
                            refreshView.showError(ApiException.getErrorMessage(throwable));
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing reloads when the finished screen returned no result intent.
        if (data == null){
            return;
        }
        // Request code 1 is the member-apply screen opened in onClick; its result triggers a
        // server reload and clears any keyword.
        if (requestCode == 1){
            refreshView.startRefresh();
            keywordEdit.setText("");
        }
    }

    @Override
    public void onBackPressed(){
        if (searchLayout.getVisibility() == View.VISIBLE){
            // Going through the cancel view's click runs clearSearch with that view, so back exits
            // search mode first and closes the screen only on a later press.
            searchCancelView.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops repeated clicks as judged by RepeatCallFilter, so a double tap does not open two
        // screens.
        if (RepeatCallFilter.isRepeatedCall(v)){
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_department_mgr) {
            startActivity(new Intent(context, DepartmentMgrActivity.class));
        } else if (id == R.id.layout_member_apply_mgr) {
            // Started for a result with code 1 so onActivityResult can reload after applications
            // are handled.
            startActivityForResult(new Intent(context, MemberApplyMgrActivity.class), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initViews();

        // The adapter is built on the shared departments list before the first refresh starts,
        // because onRefresh calls memberAdapter.
        memberAdapter = new MemberListAdapter(context, departments);
        expandableList.setAdapter(memberAdapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalbevik.patrol.test.action.msg_count_change");
        registerReceiver(msgCountReceiver, filter);
        refreshView.startRefresh();
    }

    @Override
    protected void onDestroy(){
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(msgCountReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        long role_id = SharedPrefs.getLong("user_member_role_id");
        // 5 and 8: organization admins, 6: department admin
        if (role_id == 6L){
            orgMgrLayout.setVisibility(View.VISIBLE);
            departmentMgrView.setVisibility(View.GONE);
            memberApplyMgrLayout.setVisibility(View.VISIBLE);
        }else if (role_id == 5L || role_id == 8L){
            orgMgrLayout.setVisibility(View.VISIBLE);
            departmentMgrView.setVisibility(View.VISIBLE);
            memberApplyMgrLayout.setVisibility(View.VISIBLE);
        }else {
            orgMgrLayout.setVisibility(View.GONE);
        }

        // Same badge rules as msgCountReceiver, re-read here so a count that changed while the
        // screen was paused shows on return.
        int count = SharedPrefs.getInt("user_apply_count");
        if (count > 0){
            applyCountView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = applyCountView.getLayoutParams();
            if (count <= 99) {
                applyCountView.setText(count + "");
                params.width = params.height;
            } else {
                applyCountView.setText("99+");
                params.width = params.height * 2;
            }
            applyCountView.setLayoutParams(params);
        }else{
            applyCountView.setVisibility(View.GONE);
        }
        // On each resume the list shows local data for the current keyword until a refresh brings
        // server data.
        ArrayList<DepartmentInfo> localData = DepartmentDao.findAllMatching(keywordEdit.getText().toString().trim());
        memberAdapter.setItems(localData);
    }

    /**
     * Two-level adapter in which groups are departments and children are each department's members
     * list.
     */
    private class MemberListAdapter extends ELVAdapter<DepartmentInfo, MemberInfo> {

        public MemberListAdapter(Context context, ArrayList<DepartmentInfo> list) {
            super(context, list);
        }

        @Override
        protected ArrayList<MemberInfo> getChildItems(DepartmentInfo group) {
            return group.members;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            return new DepartmentGroupHolder(View.inflate(context, R.layout.elv_group_member_pick, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            return new MemberChildHolder(View.inflate(context, R.layout.elv_child_member_pick, null));
        }

        private class DepartmentGroupHolder extends ELVGroupHolder<DepartmentInfo> {
            ImageView expandIcon;
            TextView nameView;

            public DepartmentGroupHolder(View itemView) {
                super(itemView);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                nameView = (TextView) getView(R.id.tv_name);
                getView(R.id.tv_count).setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot request: the first bind that sees it expands the group
                // and clears the flag, so later binds do not force the group open again.
                if ((!expanded) && data.needExpand){
                    expanded = true;
                    data.needExpand = false;
                    expandableList.expandGroup(groupPosition);
                }
                if (expanded) {
                    // The arrow turns 90 degrees for an open group.
                    expandIcon.setRotation(90);
                } else {
                    expandIcon.setRotation(0);
                }
                // The member count goes into the name, for example Sales  (3), because the
                // separate count view is hidden in the constructor.
                nameView.setText(data.name + "  (" + data.members.size() + ")");
            }
        }

        private class MemberChildHolder extends ELVChildHolder<MemberInfo> implements View.OnClickListener {
            ImageView avatarView, statusIcon;
            TextView nameView, statusView;

            public MemberChildHolder(View itemView) {
                super(itemView);
                // The whole row and the phone icon share this listener; onClick tells them apart
                // by comparing view identity.
                itemView.setOnClickListener(this);

                avatarView = (ImageView) getView(R.id.iv_avatar);
                nameView = (TextView) getView(R.id.tv_name);
                statusView = (TextView) getView(R.id.tv_status);
                statusIcon = (ImageView)getView(R.id.iv_status);
                statusIcon.setImageResource(R.drawable.user_mobile);
                statusIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                ImageUtils.loadRelativeImage(avatarView, data.avatar);
                nameView.setText(data.name);
                // Role badge: 5 gives a red organization-admin badge, 8 a blue assistant badge, 6
                // a blue department-admin badge, and any other role no badge.
                if (5L == data.role_id) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setBackgroundResource(R.drawable.button_bg_red_selector);
                    statusView.setText(R.string.role_org_admin);
                }else if (8L == data.role_id) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                    statusView.setText(R.string.role_org_admin_assistant);
                }else if (6L == data.role_id){
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setBackgroundResource(R.drawable.button_bg_blue_selector);
                    statusView.setText(R.string.role_department_admin);
                }else{
                    statusView.setVisibility(View.GONE);
                }
                // The dial icon appears only when the member has a non-empty mobile number.
                if (TextUtils.isEmpty(data.mobile)){
                    statusIcon.setVisibility(View.GONE);
                }else {
                    statusIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v)){
                    return;
                }
                // A row tap opens member details by user_id. An icon tap opens the dialer
                // prefilled with the number, which does not place the call itself.
                if (v == itemView) {
                    Intent intent = new Intent(context, MemberDetailActivity.class);
                    intent.putExtra("user_id", data.user_id);
                    startActivity(intent);
                }else if (v == statusIcon){
                    Intent dailIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+data.mobile));
                    // Checks that some app can handle the dial intent before starting it, and
                    // shows a toast otherwise.
                    if (dailIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(dailIntent);
                    }else{
                        ToastUtils.show(context.getString(R.string.no_app_call));
                    }
                }
            }
        }
    }
}
