/*
 * Fetches the site groups from the server, shows them with the caller's current group marked, and
 * returns the group the user taps. onCreate wires both the swipe layout and the RefreshView to
 * onRefresh and starts the first load. onRefresh swaps the response into the adapter and sets the
 * empty or failed state. The group passed in is only compared by id; leaving without a tap returns
 * nothing.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

/**
 * 选择点位分组: lists the organisation's site groups and marks the one passed in as "info"; a tap
 * returns the tapped group as "info" with RESULT_OK (SiteEditActivity, SiteInspectionAddActivity).
 */
public class SiteGroupPickActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private RefreshView refreshView;
    private BaseQuickAdapter<SiteGroupInfo, BaseViewHolder> adapter;
    /**
     * The caller's current group, only used to mark the row with the same id.
     */
    private SiteGroupInfo selectedGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_group_pick);
        // May be null when the caller passes no group; convert checks for this and then marks no
        // row.
        selectedGroup = (SiteGroupInfo) getIntent().getSerializableExtra("info");

        // Back leaves without setResult, so the caller gets RESULT_CANCELED and no data.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.point_group));

        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshView = findCachedView(R.id.refreshView);
        // Both refresh sources call the same onRefresh.
        refreshView.setOnRefreshListener(this);

        RecyclerView recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BaseQuickAdapter<SiteGroupInfo, BaseViewHolder>(R.layout.rv_item_site_group_pick) {
            @Override
            protected void convert(BaseViewHolder holder, SiteGroupInfo info) {
                // Compared by id because the passed-in object is a deserialized copy, not one of
                // the loaded items.
                holder.setImageResource(R.id.iv_status, selectedGroup != null && selectedGroup.id == info.id ?
                        R.drawable.rb_path_pick_on : R.drawable.rb_single_choice_off);
                holder.setText(R.id.tv_name, info.name);
            }
        };
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            Intent intent = new Intent();
            // getItem reads the adapter's current data, which is the list set by the last
            // replaceData.
            intent.putExtra("info", adapter.getItem(position));
            setResult(RESULT_OK, intent);
            finish();
        });
        recyclerView.setAdapter(adapter);

        refreshView.startRefresh();
    }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance().getSiteGroups()
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                        // The swipe indicator is reset on both success and failure, so it never
                        // keeps spinning.
                        refreshLayout.setRefreshing(false);
                        adapter.replaceData(result.data);
                        // An empty list shows the empty state instead of a blank screen.
                        if (result.data.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        // The list keeps its previous items; only the RefreshView shows the error
                        // text from ApiException.getErrorMessage.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }
}
