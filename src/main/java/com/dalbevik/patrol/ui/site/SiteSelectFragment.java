/*
 * Lets the user pick patrol sites from an expandable list grouped by site group, then returns them
 * to the host activity. selectedSites is the shared selection: the group and child holders add
 * sites to it and remove them. Each group's selectCount is kept as the number of its sites that
 * are selected; it is recounted after loads and activity results and adjusted by one on clicks.
 * onRefresh fetches groups from the server, the add and sort screens report back through
 * onActivityResult, and the top commit view returns the selection with RESULT_OK.
 */
package com.dalbevik.patrol.ui.site;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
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

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class SiteSelectFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView expandableListView;
    private SiteGroupAdapter adapter;
    private TextView tvCount, tvCommit;

    /**
     * The same list instance the adapter is built with in initView, refilled in place when
     * onActivityResult reloads groups from the local store.
     */
    private ArrayList<SiteGroupInfo> groups = new ArrayList<SiteGroupInfo>();
    /**
     * The current selection, in the order it will be returned. It is replaced wholesale by the
     * arguments in initView and by the sort screen's result.
     */
    private ArrayList<SiteInfo> selectedSites = new ArrayList<SiteInfo>();

    @Override
    protected int getLayoutId() {
        return R.layout.frag_site_pick;
    }

    @Override
    protected void initView() {
        // The commit view belongs to the host activity's layout, not this fragment's, so the
        // listener is attached only while this fragment is the visible page.
        tvCommit = (TextView) getActivity().findViewById(R.id.tv_top_commit);
        if (getUserVisibleHint()) {
            tvCommit.setOnClickListener(this);
        }
        findCachedView(R.id.tv_label_add).setOnClickListener(this);
        findCachedView(R.id.tv_label_order).setOnClickListener(this);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);


        adapter = new SiteGroupAdapter(context, groups);
        expandableListView = (ExpandableListView) findCachedView(R.id.elv);
        expandableListView.setAdapter(adapter);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // An "infos" argument replaces the initial empty selection; a missing value falls back
            // to an empty list so selectedSites stays non-null.
            selectedSites = (ArrayList<SiteInfo>) arguments.getSerializable("infos");
            if (selectedSites == null) {
                selectedSites = new ArrayList<SiteInfo>();
            }
        }

        tvCount = (TextView) findCachedView(R.id.tv_count);
        tvCount.setText(String.format(context.getString(R.string.selected_point_num), selectedSites.size()));

        // Triggers the first load of groups.
        refreshView.onRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // tvCommit is null until initView runs, so a visibility change that arrives earlier is
        // covered by the getUserVisibleHint check there.
        if (isVisibleToUser && tvCommit != null) {
            tvCommit.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops repeated clicks on the same view, as judged by RepeatCallFilter, so a double tap
        // does not open a screen twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.tv_label_add) {
            MobclickAgent.onEvent(context, "point");
            Intent intent = new Intent(context, SiteAddActivity.class);
            // Request code 1 is answered in onActivityResult with the newly created site.
            startActivityForResult(intent, 1);

        } else if (viewId == R.id.tv_label_order) {
            if (selectedSites.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.selected_point_at_least));
                return;
            }
            Intent intent = new Intent(context, SiteSortActivity.class);
            intent.putExtra("infos", selectedSites);
            // The sort screen gets the current selection and answers under request code 2 with the
            // list to use instead.
            startActivityForResult(intent, 2);

        } else if (viewId == R.id.tv_top_commit) {
            if (selectedSites.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.selected_point_at_least));
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("infos", selectedSites);
            // Commit hands the selection to whichever screen started the host activity, then
            // closes it.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent, such as a plain cancel, changes nothing.
        if (data == null) {
            return;
        }

        if (requestCode == 1) {////新建巡更点
            SiteInfo siteInfo = (SiteInfo) data.getSerializableExtra("info");
            if (siteInfo == null) {
                return;
            }
            // The new site is selected automatically. Groups are then reloaded from the local
            // SiteGroupDao with an empty search string, and every selectCount is rebuilt from
            // scratch.
            selectedSites.add(siteInfo);
            tvCount.setText(String.format(context.getString(R.string.selected_point_num), selectedSites.size()));

            groups.clear();
            groups.addAll(SiteGroupDao.searchSiteGroups(""));
            // Recount: zero every group, index the groups by id, then add one for each selected
            // site; a site whose group_id matches no loaded group is counted nowhere. For example,
            // selected sites in groups 7, 7 and 9 give counts of 2 and 1.
            LongSparseArray<SiteGroupInfo> map = new LongSparseArray<SiteGroupInfo>();
            for (SiteGroupInfo groupInfo : groups) {
                groupInfo.selectCount = 0;
                map.put(groupInfo.id, groupInfo);
            }
            for (SiteInfo selectedInfo : selectedSites) {
                SiteGroupInfo groupInfo = map.get(selectedInfo.group_id);
                if (groupInfo != null) {
                    groupInfo.selectCount += 1;
                }
            }
            adapter.notifyDataSetChanged();

        } else if (requestCode == 2) {////修改巡更路线
            ArrayList<SiteInfo> sites = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
            if (sites == null) {
                return;
            }
            // The returned list replaces the selection outright, so its order is the one committed
            // later; the group list itself is kept and only recounted.
            selectedSites = sites;
            tvCount.setText(String.format(context.getString(R.string.selected_point_num), selectedSites.size()));

            LongSparseArray<SiteGroupInfo> map = new LongSparseArray<SiteGroupInfo>();
            for (SiteGroupInfo groupInfo : groups) {
                groupInfo.selectCount = 0;
                map.put(groupInfo.id, groupInfo);
            }
            for (SiteInfo selectedInfo : selectedSites) {
                SiteGroupInfo groupInfo = map.get(selectedInfo.group_id);
                if (groupInfo != null) {
                    groupInfo.selectCount += 1;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Groups come from the server with an empty query and 0. doOnNext recounts the selection
        // onto the fresh group objects before onNext hands them to the adapter, so the counts are
        // in place when rows first bind.
        PatrolApiClient.getInstance().getSiteGroups("", 0).compose(bindLifecycleAll()).doOnNext((Consumer<HttpResult<ArrayList<SiteGroupInfo>>>) result -> {
            LongSparseArray<SiteGroupInfo> map = new LongSparseArray<SiteGroupInfo>();
            for (SiteGroupInfo groupInfo : result.data) {
                groupInfo.selectCount = 0;
                map.put(groupInfo.id, groupInfo);
            }
            for (SiteInfo selectedInfo : selectedSites) {
                // Passed-in sites may have no group id. A group_id of 0 is filled in from the
                // local SiteDao copy when one exists; otherwise the site stays uncounted.
                if (selectedInfo.group_id == 0) {
                    SiteInfo info = SiteDao.getSiteById(selectedInfo.id);
                    if (info != null) {
                        selectedInfo.group_id = info.group_id;
                    }
                }
                SiteGroupInfo groupInfo = map.get(selectedInfo.group_id);
                if (groupInfo != null) {
                    groupInfo.selectCount += 1;
                }
            }
        }).subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
            @Override
            public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                // Stops the swipe spinner on both success and failure, whichever gesture started
                // the load.
                refreshLayout.setRefreshing(false);
                adapter.setItems(result.data);
                if (groups.isEmpty()) {
                    refreshView.showEmpty();
                } else {
                    refreshView.hide();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                refreshLayout.setRefreshing(false);
                refreshView.showFailedWithTips(ApiException.getErrorMessage(throwable));
            }
        });
    }

    /**
     * Expandable list adapter over SiteGroupInfo groups; each group's children are its sites list.
     */
    private class SiteGroupAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {

        public SiteGroupAdapter(Context context, ArrayList<SiteGroupInfo> groups) {
            super(context, groups);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new SiteGroupHolder(View.inflate(context, R.layout.elv_group_site_mgr, null));
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo itemGroup) {
            return itemGroup.sites;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int groupPosition) {
            return new SiteChildHolder(View.inflate(context, R.layout.elv_child_site_mgr, null));
        }

        private class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo> implements View.OnClickListener {

            View cardLayout;
            ImageView expandIcon;
            TextView nameView;
            ImageView statusView;

            public SiteGroupHolder(View convertView) {
                super(convertView);
                cardLayout = getView(R.id.layout_card_item);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                nameView = (TextView) getView(R.id.tv_name);
                statusView = (ImageView) getView(R.id.iv_status);
                statusView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // An expanded group with children gets a top-only card background and no bottom
                // padding, so the card continues into the child rows. A collapsed or childless
                // group keeps a full card with 7 dp bottom padding.
                int leftPadding = ImageUtils.dpToPx(5);
                if (expanded) {
                    expandIcon.setRotation(90);
                    int childCount = getChildrenCount(groupPosition);
                    if (childCount == 0) {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                        cardLayout.setPadding(leftPadding, ImageUtils.dpToPx(3), leftPadding, ImageUtils.dpToPx(7));
                    } else {
                        cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                        cardLayout.setPadding(leftPadding, ImageUtils.dpToPx(3), leftPadding, 0);
                    }
                } else {
                    expandIcon.setRotation(0);
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg);
                    cardLayout.setPadding(leftPadding, ImageUtils.dpToPx(3), leftPadding, ImageUtils.dpToPx(7));
                }

                // The label reads the name, two spaces, then selected/total, such as "Gate
                // (2/5)". The checkbox is on only for a non-empty group whose count equals its
                // size.
                int total = data.sites.size();
                nameView.setText(String.format("%s  (%d/%d)", data.name, data.selectCount, total));
                if (total > 0 && data.selectCount == total) {
                    statusView.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusView.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // Tapping the group checkbox toggles all of its sites at once; an empty group
                // ignores the tap.
                ArrayList<SiteInfo> sites = data.sites;
                int total = sites.size();
                if (total > 0) {
                    if (data.selectCount == total) {//全部选择，单机后全不选
                        selectedSites.removeAll(sites);
                        data.selectCount = 0;
                    } else {
                        // Removing first keeps sites already picked one by one from being added
                        // twice. A group of 5 with 2 selected loses those 2 and gains all 5, and
                        // selectCount becomes 5. The group's sites move to the end of the
                        // selection order.
                        selectedSites.removeAll(sites);
                        selectedSites.addAll(sites);
                        data.selectCount = total;
                    }
                    adapter.notifyDataSetChanged();
                    tvCount.setText(String.format(SiteGroupAdapter.this.context.getString(R.string.selected_point_num), selectedSites.size()));
                }
            }
        }

        private class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnClickListener {

            View cardLayout;
            View divider;
            private TextView nameView;
            private ImageView statusView;

            public SiteChildHolder(View convertView) {
                super(convertView);
                convertView.setOnClickListener(this);
                cardLayout = getView(R.id.layout_card_item);
                divider = getView(R.id.iv_divider);
                nameView = (TextView) getView(R.id.tv_name);
                statusView = (ImageView) getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                int leftPadding = ImageUtils.dpToPx(5);
                // The last child closes the card with a bottom background and 7 dp bottom padding;
                // other children use the plain centre piece.
                if (isLastChild) {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    cardLayout.setPadding(leftPadding, 0, leftPadding, ImageUtils.dpToPx(7));
                } else {
                    cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    cardLayout.setPadding(leftPadding, 0, leftPadding, 0);
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                // The first child's divider is inset 15 dp, and later ones 30 dp.
                if (childPosition == 0) {
                    params.leftMargin = ImageUtils.dpToPx(15);
                } else {
                    params.leftMargin = ImageUtils.dpToPx(30);
                }
                divider.setLayoutParams(params);
                nameView.setText(data.name);
                // The checked state comes from membership in selectedSites, matched by equals, not
                // from a flag on the site.
                if (selectedSites.contains(data)) {
                    statusView.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusView.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // Toggles this site and moves the group's selectCount by one in step, so the group
                // label and checkbox stay right after notifyDataSetChanged.
                SiteGroupInfo groupInfo = (SiteGroupInfo) SiteGroupAdapter.this.getGroup(groupPosition);
                if (selectedSites.contains(data)) {////已经选择
                    selectedSites.remove(data);
                    groupInfo.selectCount -= 1;

                } else {///新增选择
                    selectedSites.add(data);
                    groupInfo.selectCount += 1;

                    // While the tips_site_sort preference is false, every new selection opens the
                    // sort tip screen.
                    boolean shown = SharedPrefs.getBoolean("tips_site_sort");
                    if (!shown) {
                        Intent intent = new Intent(SiteGroupAdapter.this.context, TipsShowActivity.class);
                        intent.putExtra("layoutId", R.layout.activity_tips_site_sort);
                        startActivity(intent);
                    }
                }
                adapter.notifyDataSetChanged();
                // The count text is refreshed from the list size after each toggle.
                tvCount.setText(String.format(SiteGroupAdapter.this.context.getString(R.string.selected_point_num), selectedSites.size()));

            }
        }


    }


}
