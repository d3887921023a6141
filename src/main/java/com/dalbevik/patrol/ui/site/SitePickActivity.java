/*
 * Lets the user choose patrol sites, shown grouped by site group. It starts from a selection
 * passed in as "infos" and returns the edited list under the same key on confirm. The list `sites`
 * is the selection, and group headers and child rows both edit it. Each group's selectCount is
 * kept in step so its header can show counts and an all-selected box. A refresh reloads the groups
 * from the server, filtered by the trimmed keyword, and recounts selectCount from the selection
 * before the adapter shows them.
 */
package com.dalbevik.patrol.ui.site;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

/**
 * 设置任务巡检点位
 */
public class SitePickActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private RefreshView refreshView;
    private ExpandableListView listView;
    private EditText keywordEdit;
    private SiteGroupAdapter adapter;
    private TextView commitView;
    /**
     * Backing list given to the adapter when it is created.
     */
    private ArrayList<SiteGroupInfo> groups = new ArrayList<>();
    /**
     * The selection. It is matched with contains and remove, so two SiteInfo objects count as the
     * same site only as far as SiteInfo's equals says so.
     */
    private ArrayList<SiteInfo> sites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elv_search_commit);

        //已选择的巡检点
        sites = (ArrayList<SiteInfo>) getIntent().getSerializableExtra("infos");
        if (sites == null) {
            sites = new ArrayList<>();
        }

        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.site_add));
        commitView = findCachedView(R.id.tv_top_commit);
        // The confirm label carries the selection size. It is reset here and after every group or
        // child toggle.
        commitView.setText(String.format(context.getString(R.string.confirm_d), sites.size()));
        commitView.setOnClickListener(this);

        //关键词过滤
        keywordEdit = findCachedView(R.id.et_keyword);
        // Each debounced keyword change reloads the groups through onRefresh.
        TextInputHelper inputHelper = new TextInputHelper(keywordEdit, (s, start, before, count, afterTextChanged) -> onRefresh());
        inputHelper.setClearViewWithFocus(findCachedView(R.id.iv_keyword_clear), true);
        inputHelper.setDebounce();
        keywordEdit.addTextChangedListener(inputHelper);

        refreshView = findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        adapter = new SiteGroupAdapter(context, groups);
        listView = findCachedView(R.id.elv);
        listView.setAdapter(adapter);

        // Starts the first load through refreshView, whose refresh listener is this activity.
        refreshView.onRefresh();
    }

    @Override
    public void onClick(View v) {
        // Ignores a rapid repeated tap on the same view.
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        int viewId = v.getId();
        if (viewId == R.id.tv_top_commit) {
            Intent intent = new Intent();
            intent.putExtra("infos", sites);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Trimmed, so a keyword of only spaces searches the same as an empty one.
        String keyword = keywordEdit.getText().toString().trim();
        PatrolApiClient.getInstance().getSiteGroups(keyword, 0)
                .compose(bindLifecycle())
                .doOnNext((Consumer<HttpResult>) result -> {
                    //统计每个分组已选择的点位数量
                    LongSparseArray<SiteGroupInfo> map = new LongSparseArray<>();
                    // This runs as a side step before onNext, on the newly received groups, so
                    // their counts are reset and recounted before the adapter shows them.
                    for (SiteGroupInfo info : (ArrayList<SiteGroupInfo>) result.data) {
                        // Counts are reset before recounting, so a group's count reflects only the
                        // current selection.
                        info.selectCount = 0;
                        map.put(info.id, info);
                    }
                    // A selected site whose group_id is 0 gets its group from the local store, and
                    // that id is written back onto the selected object so later refreshes skip the
                    // lookup. Example: selected A and B in group 5, and C with group 0 that the
                    // store places in group 7. If groups 5 and 7 are returned, their counts become
                    // 2 and 1. A selected site whose group is not returned, for instance because
                    // the keyword filtered it out, is counted nowhere but stays selected.
                    for (SiteInfo site : sites) {
                        if (site.group_id == 0) {//没有分组ID时从本地查找
                            SiteInfo localSite = SiteDao.getSiteById(site.id);
                            if (localSite != null) {
                                site.group_id = localSite.group_id;
                            }
                        }
                        SiteGroupInfo groupInfo = map.get(site.group_id);
                        if (groupInfo != null) {
                            groupInfo.selectCount++;
                        }
                    }
                })
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                        // Clears the pull-to-refresh spinner and shows the returned groups, or the
                        // empty view when there are none.
                        refreshLayout.setRefreshing(false);
                        adapter.setItems(result.data);
                        if (groups.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable exception) {
                        // The previous list stays in the adapter, and refreshView shows the
                        // failure message instead.
                        super.onError(exception);
                        refreshLayout.setRefreshing(false);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(exception));
                    }
                });
    }

    /**
     * 点位分组适配器
     */
    private class SiteGroupAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {
        /**
         * Two-level adapter: each SiteGroupInfo is a group row, and its own sites list supplies
         * the child rows.
         */
        public SiteGroupAdapter(Context context, ArrayList<SiteGroupInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            @SuppressLint("InflateParams")
            View view = View.inflate(context, R.layout.elv_group_site_mgr, null);
            return new SiteGroupHolder(view);
        }

        /**
         * Returns the group's own list, not a copy. The header's total and the select-all toggle
         * therefore work on the same objects the child rows show.
         */
        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo groupItem) {
            return groupItem.sites;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int childPosition) {
            @SuppressLint("InflateParams")
            View view = View.inflate(context, R.layout.elv_child_site_mgr, null);
            return new SiteChildHolder(view);
        }

        /**
         * Group header. Only the status icon toggles the whole group, so a tap elsewhere on the
         * row is left to the list's own expand handling.
         */
        private class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo> implements View.OnClickListener {
            View cardLayout = getView(R.id.layout_card_item);
            ImageView expandView = getView(R.id.iv_expand);
            TextView nameView = getView(R.id.tv_name);
            ImageView statusView = getView(R.id.iv_status);

            public SiteGroupHolder(View itemView) {
                super(itemView);
                statusView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot request. It is cleared once acted on, so a group the
                // user later collapses does not reopen on the next bind.
                if (!expanded && data.needExpand) {//需要展开的分组
                    expanded = true;
                    data.needExpand = false;
                    listView.expandGroup(groupPosition);
                }

                // An expanded group with children uses the top-card background with no bottom
                // padding, so its children's center and bottom cards join it. A collapsed or empty
                // group is a full card with 7dp bottom padding.
                int padding = ImageUtils.dpToPx(5);
                if (expanded) {
                    expandView.setRotation(90);
                    if (getChildrenCount(groupPosition) == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    expandView.setRotation(0);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                int totalCount = data.sites.size();
                // Shows the name with selected and total counts, for example "Gate  (2/5)".
                nameView.setText(String.format("%s  (%d/%d)", data.name, data.selectCount, totalCount));
                // Requires totalCount > 0, so an empty group never shows as fully selected.
                if (totalCount > 0 && data.selectCount == totalCount) {
                    statusView.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusView.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // This local `sites` is the group's list. The selection is reached as
                // SitePickActivity.this.sites.
                ArrayList<SiteInfo> sites = data.sites;
                int totalCount = sites.size();
                if (totalCount > 0) {
                    // If all are selected, the group's sites are removed from the selection.
                    // Otherwise removeAll then addAll selects each site exactly once. Example: 3
                    // sites with 1 selected leaves all 3 in the selection once, with count 3.
                    if (totalCount == data.selectCount) {//全选
                        SitePickActivity.this.sites.removeAll(sites);
                        data.selectCount = 0;
                    } else {
                        SitePickActivity.this.sites.removeAll(sites);
                        SitePickActivity.this.sites.addAll(sites);
                        data.selectCount = sites.size();
                    }
                    // Rebinds every row, so the header and all its children's checkboxes redraw
                    // from the updated selection.
                    adapter.notifyDataSetChanged();
                    commitView.setText(String.format(context.getString(R.string.confirm_d), SitePickActivity.this.sites.size()));
                }
            }
        }


        /**
         * Child row. A tap anywhere on the row toggles this one site.
         */
        private class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnClickListener {
            View cardLayout, divider;
            private TextView nameView;
            private ImageView statusView;

            public SiteChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                cardLayout = getView(R.id.layout_card_item);
                divider = getView(R.id.iv_divider);
                nameView = getView(R.id.tv_name);
                statusView = getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // The last child closes the card with the bottom background and 7dp padding. The
                // other children use the center piece with no vertical padding.
                if (isLastChild) {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(padding, 0, padding, 0);
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                // The first child's divider is indented 15dp and later ones 30dp.
                if (childPosition == 0) {
                    layoutParams.leftMargin = ImageUtils.dpToPx(15);
                } else {
                    layoutParams.leftMargin = ImageUtils.dpToPx(30);
                }
                divider.setLayoutParams(layoutParams);
                nameView.setText(data.name);
                // The checkbox is read from membership in the selection, so group-level toggles
                // show here after notifyDataSetChanged.
                if (sites.contains(data)) {
                    statusView.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusView.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // Toggles this site's membership and moves the parent group's selectCount by
                // exactly one, keeping the header count in step.
                SiteGroupInfo groupInfo = (SiteGroupInfo) getGroup(groupPosition);
                if (sites.contains(data)) {
                    sites.remove(data);
                    groupInfo.selectCount--;
                } else {
                    sites.add(data);
                    groupInfo.selectCount++;
                }
                adapter.notifyDataSetChanged();
                commitView.setText(String.format(context.getString(R.string.confirm_d), sites.size()));
            }
        }

    }

}
