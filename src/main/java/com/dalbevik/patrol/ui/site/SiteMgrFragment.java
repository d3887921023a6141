/*
 * Shows site groups and their sites in an expandable list, filtered by a search box that lives in
 * the hosting activity. On resume the data comes from the local database, and on refresh it comes
 * from the server. Both paths pass the rows to the adapter, then switch the refresh view between
 * empty and hidden based on the groups list. Users with the review role get a header with add,
 * group and inspection management buttons, and can delete a site by long press through
 * DeleteSiteCallback. Tapping a site, or calling openSiteByTag with a serial that matches a site,
 * opens that site's detail screen.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

public class SiteMgrFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView expandableList;
    private EditText searchInput;
    private TextInputHelper searchWatcher;
    /**
     * Package-visible so DeleteSiteCallback can redraw the list after a delete.
     */
    SiteGroupAdapter adapter;
    /**
     * Backing list given to the adapter in initView; the empty checks after each load read this
     * list.
     */
    private ArrayList<SiteGroupInfo> groups = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.frag_site_mgr;
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps on the same view.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int vId = v.getId();
        if (vId == R.id.tv_site_add) {
            MobclickAgent.onEvent(context, "point");
            startActivity(new Intent(context, SiteAddActivity.class));
        } else if (vId == R.id.tv_site_group_mgr) {
            startActivity(new Intent(context, SiteGroupListActivity.class));
        } else if (vId == R.id.tv_inspection_mgr) {
            startActivity(new Intent(context, InspectionMgrActivity.class));
        }
    }

    @Override
    public void onRefresh() {
        // The keyword is used only while this fragment is visible; otherwise the server gets an
        // empty keyword.
        String keyWord = "";
        if (getUserVisibleHint() && searchInput != null) {
            keyWord = searchInput.getText().toString().trim();
        }
        // The request is tied to the fragment lifecycle through bindLifecycleAll.
        PatrolApiClient.getInstance().getSiteGroups(keyWord, 0)
                .compose(bindLifecycleAll())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                        // The swipe spinner is stopped on both success and failure.
                        refreshLayout.setRefreshing(false);
                        SiteMgrFragment.this.adapter.setItems(result.data);
                        if (groups.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        // Failures show the API error message in the refresh view.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the local database on each resume, filtered by the current search text.
        // This assumes initView has already set searchInput and adapter.
        adapter.setItems(SiteGroupDao.searchSiteGroups(searchInput.getText().toString().trim()));
        if (groups.isEmpty()) {
            refreshView.showEmpty();
        } else {
            refreshView.hide();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // searchInput is null until initView runs, so earlier visibility changes only update the
        // hint.
        if (searchInput != null) {
            if (searchInput.length() > 0) {
                // The box is cleared before the watcher is added or removed. When the fragment
                // becomes hidden, the still-attached watcher sees the clear. When it becomes
                // visible after being hidden, the watcher was removed earlier and does not see it.
                searchInput.setText("");
            }
            if (isVisibleToUser) {
                // Attaching the watcher only while visible keeps typing in the activity's search
                // box from refreshing this fragment while it is hidden.
                searchInput.addTextChangedListener(searchWatcher);
            } else {
                searchInput.removeTextChangedListener(searchWatcher);
            }
        }
    }

    @Override
    protected void initView() {
        // The search box is looked up on the host activity, not in this fragment's own layout.
        searchInput = (EditText) getActivity().findViewById(R.id.et_keyword);
        // Text changes call onRefresh, which reads the keyword afresh from the box.
        searchWatcher = new TextInputHelper(searchInput, (v, s, start, before, count) -> onRefresh());
        searchWatcher.setDebounce();
        if (getUserVisibleHint()) {
            searchInput.addTextChangedListener(searchWatcher);
        }
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        // The refresh view and the swipe layout both send their refresh requests to onRefresh.
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        expandableList = (ExpandableListView) findCachedView(R.id.elv);
        // The management header is added only for the review role.
        if (PatrolUtils.isReviewRole()) {
            View header = View.inflate(context, R.layout.elv_header_site_mgr, null);
            header.findViewById(R.id.tv_site_add).setOnClickListener(this);
            header.findViewById(R.id.tv_site_group_mgr).setOnClickListener(this);
            header.findViewById(R.id.tv_inspection_mgr).setOnClickListener(this);
            expandableList.addHeaderView(header);
        }
        adapter = new SiteGroupAdapter(context, groups);
        expandableList.setAdapter(adapter);
        // Starts the first load through the refresh view, whose listener was set to this fragment
        // above.
        refreshView.onRefresh();
    }

    /**
     * Each group's children are its sites list, so edits to that list appear after
     * notifyDataSetChanged.
     */
    class SiteGroupAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {
        /**
         * Exposed so DeleteSiteCallback can reach the fragment's adapter.
         */
        final SiteMgrFragment fragment = SiteMgrFragment.this;

        public SiteGroupAdapter(Context context, ArrayList<SiteGroupInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            View convertView = View.inflate(context, R.layout.elv_group_site_mgr, null);
            return new SiteGroupHolder(convertView);
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo group) {
            return group.sites;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            View convertView = View.inflate(context, R.layout.elv_child_site_mgr, null);
            return new SiteChildHolder(convertView);
        }

        private class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo> {
            View cardLayout;
            ImageView expandIcon;
            TextView nameView;

            public SiteGroupHolder(View itemView) {
                super(itemView);
                cardLayout = getView(R.id.layout_card_item);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                nameView = (TextView) getView(R.id.tv_name);
                // Group rows hide the status icon.
                getView(R.id.iv_status).setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                //needExpand为true时自动展开，并且只自动展开这一次
                if (!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    // needExpand is cleared before expandGroup, so later binds do not re-expand a
                    // group the user has collapsed.
                    expandableList.expandGroup(groupPosition);
                }
                int padding = ImageUtils.dpToPx(5);
                //已展开
                if (expanded) {
                    expandIcon.setRotation(90);
                    // An expanded group with no sites keeps the full card background and 7dp
                    // bottom padding. With sites, it uses the top piece so its children can
                    // complete the card.
                    if (getChildrenCount(groupPosition) == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    //已折叠
                    expandIcon.setRotation(0);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                // Example: a group named North with 3 sites reads "North  (3)".
                nameView.setText(data.name + "  (" + data.sites.size() + ")");
            }
        }

        class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnLongClickListener, View.OnClickListener {
            /**
             * Exposed so DeleteSiteCallback can reach the adapter's items, context and fragment.
             */
            final SiteGroupAdapter adapter = SiteGroupAdapter.this;
            View cardLayout, divider;
            private TextView nameView;

            public SiteChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                cardLayout = getView(R.id.layout_card_item);
                divider = getView(R.id.iv_divider);
                nameView = (TextView) getView(R.id.tv_name);
                ((ImageView) getView(R.id.iv_status)).setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // The last child closes the card with the bottom piece and 7dp bottom padding;
                // every other child uses the center piece.
                if (isLastChild) {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, 0, padding, 0);
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                // The first child's divider is indented 15dp, and later ones 30dp.
                if (childPosition == 0) {
                    params.leftMargin = ImageUtils.dpToPx(15);
                } else {
                    params.leftMargin = ImageUtils.dpToPx(30);
                }
                divider.setLayoutParams(params);
                // Matches of the search keyword are highlighted in the top bar color only while
                // the fragment is visible.
                if (getUserVisibleHint() && searchInput != null) {
                    String keyWord = searchInput.getText().toString().trim();
                    CharSequence text = PatrolUtils.highlightText(data.name, keyWord, ContextCompat.getColor(context, R.color.top_bar_bg));
                    nameView.setText(text);
                } else {
                    nameView.setText(data.name);
                }
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }
                MobclickAgent.onEvent(context, "check_point_hostory");
                Intent intent = new Intent(context, SiteDetailActivity.class);
                // The whole SiteInfo is passed to the detail screen as the "info" extra.
                intent.putExtra("info", data);
                startActivity(intent);
            }

            @Override
            public boolean onLongClick(View v) {
                // Other roles get a toast, and false is returned so the long press is not
                // consumed.
                if (!PatrolUtils.isReviewRole()) {
                    ToastUtils.showToast(context.getString(R.string.no_permission_delete));
                    return false;
                }

                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.delete_point));
                dialog.setContent(context.getString(R.string.confirm_delete_point));
                dialog.setConfirmButton(context.getString(R.string.delete), () -> {
                    // The loading dialog is shown before the request and handed to
                    // DeleteSiteCallback along with this holder, which it uses to update the list
                    // on success.
                    loadingDialog.showWithTitle(context.getString(R.string.deleting));
                    PatrolApiClient.getInstance().deleteSite(data.id)
                            .compose(bindLifecycleAll())
                            .subscribe(new DeleteSiteCallback(this, loadingDialog));
                    return true;
                });
                dialog.show();
                // True consumes the long press once the confirm dialog is shown.
                return true;
            }
        }
    }

    /**
     * Resolves a scanned tag serial against the local database and chooses among three outcomes.
     */
    public void openSiteByTag(String tagSerial) {
        SiteInfo info = SiteDao.getSiteByLabelSerial(tagSerial);
        if (info != null) {
            Intent intent = new Intent(context, SiteDetailActivity.class);
            intent.putExtra("info", info);
            startActivity(intent);
        } else if (PatrolUtils.isReviewRole()) {
            //没有匹配的点位且有权限时，去添加点位
            Intent intent = new Intent(context, SiteAddActivity.class);
            intent.putExtra("tagSerial", tagSerial);
            startActivity(intent);
        } else {
            //否则提示硬件未添加
            ToastUtils.showToast(context.getString(R.string.hardware_not_added));
        }
    }
}
