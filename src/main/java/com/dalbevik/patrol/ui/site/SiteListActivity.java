/*
 * Shows site groups, each with its sites, in an expandable list, filtered by a search keyword, and
 * opens, adds or deletes sites. onResume first fills the shared siteGroups list from local data
 * through CategoryDao, and onRefresh replaces it with the server search for the same keyword.
 * Every keyword edit and every pull-to-refresh runs onRefresh again. The management header, adding
 * a site from an unknown NFC tag and long-press delete only work when PatrolUtils.hasPermission()
 * is true. An NFC scan opens the matching site, or starts adding one with that tag.
 */
package com.dalbevik.patrol.ui.site;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;
import android.content.DialogInterface;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.nfc.NfcBaseActivity;
import com.dalbevik.patrol.test.R;
import com.dalbevik.libs.base.BaseDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SiteListActivity extends NfcBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Backing list handed to SiteGroupAdapter at construction; onResume tests its emptiness after
     * setData to decide whether to leave the loading state.
     */
    private ArrayList<SiteGroupInfo> siteGroups = new ArrayList<>();
    private SiteGroupAdapter adapter;

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView siteList;

    private View topBar;
    private View searchLayout;
    private EditText searchEdit;
    private View cancelView;

    /**
     * Called from onCreate after setContentView, so every field used by the other callbacks is
     * assigned before onResume runs.
     */
    private void initViews() {
        topBar = findView(R.id.layout_top_bar);
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClick);
        findView(R.id.iv_top_search).setOnClickListener(this::showSearch);

        searchLayout = findView(R.id.layout_search);
        searchLayout.setVisibility(View.GONE);
        searchEdit = (EditText) findView(R.id.et_keyword);
        // Each text change, including the clear done in hideSearch, goes to onKeywordChanged and
        // starts a new server search.
        searchEdit.addTextChangedListener(new TextInputHelper(searchEdit, this::onKeywordChanged)
                .enableClear().bindClearButton(findView(R.id.iv_keyword_clear)));
        cancelView = findView(R.id.tv_search_cancel);
        cancelView.setOnClickListener(this::hideSearch);

        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        siteList = (ExpandableListView) findView(R.id.elv);
        // The header with add-site, group-management and inspection-management buttons is attached
        // only with permission; its clicks all go to onClick.
        if (PatrolUtils.hasPermission()) {
            @SuppressLint("InflateParams")
            View headerView = View.inflate(context, R.layout.elv_header_site_mgr, null);
            headerView.findViewById(R.id.tv_site_add).setOnClickListener(this);
            headerView.findViewById(R.id.tv_site_group_mgr).setOnClickListener(this);
            headerView.findViewById(R.id.tv_inspection_mgr).setOnClickListener(this);
            siteList.addHeaderView(headerView);
        }
        adapter = new SiteGroupAdapter(context, siteGroups);
        siteList.setAdapter(adapter);
        // The loading state stays up until onResume finds local groups or onRefresh returns.
        refreshView.showLoading();
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Swaps the top bar for the search bar and asks for the soft keyboard on the keyword field;
     * hideSearch undoes both.
     */
    private void showSearch(View view) {
        topBar.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The edit details are ignored; any change simply reruns the search with the whole trimmed
     * text.
     */
    private void onKeywordChanged(EditText view,CharSequence s, int start, int before, int count) {
        onRefresh();
    }

    private void hideSearch(View view) {
        // Clearing only non-empty text avoids firing onKeywordChanged, and so a needless server
        // search, when the keyword is already empty.
        if(searchEdit.length() > 0) searchEdit.setText("");
        searchLayout.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the clicked view, which is cancelView both from a tap and from
        // onBackPressed.
        if(imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Only the next-step button opens SiteAddActivity, and it passes the guide flag on so the tips
     * continue there; the close button does nothing here.
     */
    private boolean onGuideNextStep(DialogInterface dialog,int viewId) {
        if(viewId == R.id.iv_next_step) {
            Intent intent = new Intent(context, SiteAddActivity.class);
            intent.putExtra("guide_tips_show", true);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // The keyword is trimmed, so "  gate " and "gate" give the same search; an empty keyword
        // is still sent.
        String keyword = searchEdit.getText().toString().trim();
        PatrolApiClient.getInstance().searchSiteGroups(keyword, 0)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> httpResult) {
                        // The swipe spinner is stopped on both success and error so it never stays
                        // stuck.
                        refreshLayout.setRefreshing(false);
                        if (!keyword.equals(searchEdit.getText().toString().trim())) return;
                        adapter.setItems(httpResult.data);
                        refreshView.showContent();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                        refreshView.showError(ApiException.getErrorMessage(t));
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // While searching, Back acts like Cancel, clearing the keyword and hiding the keyboard,
        // instead of leaving the screen.
        if(searchLayout.getVisibility() == View.VISIBLE) {
            cancelView.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_list);

        // The guide dialog is built before initViews, so it is only shown when the caller set
        // "guide_tips_show"; initViews still runs either way.
        boolean guideTipsShow = getIntent().getBooleanExtra("guide_tips_show",false);
        if (guideTipsShow) {
            BaseDialog guideDialog = new BaseDialog(context);
            guideDialog.setContentView(R.layout.dialog_tips_path_site_mgr);
            guideDialog.setClickIds(R.id.iv_close, R.id.iv_next_step);
            guideDialog.setOnClickListener(this::onGuideNextStep);
            guideDialog.show();
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show the locally stored groups matching the current keyword
        String keyword = searchEdit.getText().toString().trim();
        adapter.setItems(SiteGroupDao.searchGroups(keyword));
        // Content is shown only when local data is found, so an empty local store keeps the
        // loading or error view from earlier.
        if(!siteGroups.isEmpty()) refreshView.showContent();
    }

    @Override
    public void onClick(View view) {
        // Repeated taps caught by ClickUtils.isFastClick are dropped, so one tap cannot start the
        // same screen twice.
        if (RepeatCallFilter.isFastClick(view)) return;

        int id = view.getId();

        if(id == R.id.tv_site_add) {
            MobclickAgent.onEvent(context, "point");
            startActivity(new Intent(context, SiteAddActivity.class));
        } else if(id == R.id.tv_site_group_mgr) {
            startActivity(new Intent(context, SiteGroupListActivity.class));
        } else if(id == R.id.tv_inspection_mgr) {
            startActivity(new Intent(context, InspectionMgrActivity.class));
        }
    }

    /**
     * An NFC scan of a known tag opens that site's details; an unknown tag starts adding a site
     * with the serial prefilled, or shows a toast without permission.
     */
    @Override
    public void onTagRead(String serial) {
        SiteInfo info = SiteDao.findByTag(serial);
        if (info != null) {
            Intent intent = new Intent(context, SiteDetailActivity.class);
            intent.putExtra("info", info);
            startActivity(intent);
        } else {
            if(PatrolUtils.hasPermission()) {
                Intent intent = new Intent(context, SiteAddActivity.class);
                intent.putExtra("tagSerial", serial);
                startActivity(intent);
            } else {
                ToastUtils.show(context.getString(R.string.hardware_not_added));
            }
        }
    }

    /**
     * Adapter over siteGroups whose children are each group's sites list; group rows show name and
     * count, and child rows open or delete a site.
     */
    private class SiteGroupAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {

        public SiteGroupAdapter(Context context, ArrayList<SiteGroupInfo> list) {
            super(context, list);
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo groupInfo) {
            // Child rows read this list directly, so removing from it in deleteSite changes the
            // rows after notifyDataSetChanged.
            return groupInfo.sites;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            @SuppressLint("InflateParams")
            View view = View.inflate(context, R.layout.elv_group_site_pick, null);
            return new SiteGroupHolder(view);
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            @SuppressLint("InflateParams")
            View view = View.inflate(context, R.layout.elv_child_site_mgr, null);
            return new SiteChildHolder(view);
        }

        private class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo> {

            ImageView expandIcon = getView(R.id.iv_expand);
            TextView nameView = getView(R.id.tv_name);

            public SiteGroupHolder(View itemView) {
                super(itemView);
                ImageView statusView = getView(R.id.iv_status);
                // The group layout's status icon is hidden on this screen.
                statusView.setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot request: it is cleared after expanding so a later
                // rebind does not reopen a group the user collapsed.
                if(!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    siteList.expandGroup(groupPosition);
                }

                if(expanded) {
                    // The arrow is rotated 90 degrees when open and 0 when closed.
                    expandIcon.setRotation(90);
                } else {
                    expandIcon.setRotation(0);
                }

                // Appends the site count, e.g. a group "Floor 1" with 3 sites shows "Floor 1
                // (3)".
                nameView.setText(data.name + "  (" + (data.sites.size()) + ")");
            }
        }

        private class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnLongClickListener, View.OnClickListener {

            private TextView nameView;

            public SiteChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                nameView = getView(R.id.tv_name);
                ImageView statusView = getView(R.id.iv_status);
                statusView.setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                if(searchEdit != null) {
                    String keyword = searchEdit.getText().toString().trim();
                    // Marks the current search keyword inside the site name in the top bar colour,
                    // so matches are visible while filtering.
                    nameView.setText(PatrolUtils.highlight(data.name, keyword, ContextCompat.getColor(context, R.color.top_bar_bg)));
                } else {
                    nameView.setText(data.name);
                }
            }

            @Override
            public void onClick(View v) {
                // Fast repeat taps are ignored before the analytics event and the detail screen
                // start.
                if(RepeatCallFilter.isFastClick(v)) return;

                MobclickAgent.onEvent(context, "check_point_hostory");
                Intent intent = new Intent(context, SiteDetailActivity.class);
                intent.putExtra("info", data);
                startActivity(intent);
            }

            @Override
            public boolean onLongClick(View v) {
                if(!PatrolUtils.hasPermission()) {
                    ToastUtils.show(context.getString(R.string.no_permission_delete));
                    // Returning false leaves the long press unconsumed when the user may not
                    // delete.
                    return false;
                }

                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.delete_point));
                dialog.setMessage(context.getString(R.string.confirm_delete_point));
                // Nothing is deleted until the dialog's positive button is pressed.
                dialog.setPositiveButton(context.getString(R.string.delete), () -> deleteSite());
                dialog.show();
                return true;
            }

            /**
             * The site is deleted on the server first; only on success is it removed from the
             * local SiteDao store and from the in-memory group.
             */
            private boolean deleteSite() {
                progressDialog.show(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deleteSite(data.id)
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(progressDialog) {
                            @Override
                            public void onNext(HttpResult<String> httpResult) {
                                ToastUtils.show(context.getString(R.string.toast_delete_success));
                                SiteDao.delete(data.id);
                                // Removes by the group and child positions held by this holder,
                                // then refreshes the list, so the count in the group header drops
                                // by one.
                                items.get(groupPosition).sites.remove(childPosition);
                                adapter.notifyDataSetChanged();
                            }
                        });
                return true;
            }
        }
    }
}
