/*
 * Shows members' recent patrols grouped by department: each group is a department and each child
 * is a member with their avatar, the time of the patrol and the site name. onCreate builds the
 * adapter over the activity's departments list and calls refreshView.onRefresh() for the first
 * load. Both the RefreshView and the SwipeRefreshLayout use this activity as their refresh
 * listener, so every refresh goes through onRefresh, which replaces the adapter's items with the
 * server result. Groups expand as they are bound and group clicks are consumed, so the list always
 * shows every member. Tapping a member opens their detail page.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RecentDepartmentInfo;
import com.dalbevik.patrol.model.entity.RecentMemberInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

/**
 * 成员最近巡更点
 */
public class RecentPatrolActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ExpandableListView listView;
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefresh;
    private RecentPatrolAdapter adapter;
    /**
     * The adapter is built over this list, and onNext checks this list, not result.data, to pick
     * between the empty view and the content.
     */
    private ArrayList<RecentDepartmentInfo> departments = new ArrayList<>();

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_top_back: {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_patrol);
        initViews();

        adapter = new RecentPatrolAdapter(context, departments);
        listView.setAdapter(adapter);

        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance()
                .getRecentDepartments()
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<RecentDepartmentInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<RecentDepartmentInfo>> result) {
                        // The swipe spinner is stopped on both success and error, so a failed load
                        // does not leave it running.
                        swipeRefresh.setRefreshing(false);
                        adapter.setItems(result.data);

                        if (departments.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        swipeRefresh.setRefreshing(false);
                        // On failure, the RefreshView shows the message ApiException extracts from
                        // the error.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
                    }
                });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        TextView titleView = (TextView) findCachedView(R.id.tv_top_title);
        titleView.setText(getString(R.string.member_dynamic));

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        swipeRefresh = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        listView = (ExpandableListView) findCachedView(R.id.elv);
        // Returning true consumes group clicks, so tapping a department header never collapses it.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
    }

    private class RecentPatrolAdapter extends ELVAdapter<RecentDepartmentInfo, RecentMemberInfo> {

        public RecentPatrolAdapter(Context context, ArrayList<RecentDepartmentInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new DepartmentHolder(View.inflate(context, R.layout.elv_group_recent_patrol, null));
        }

        @Override
        protected ArrayList<RecentMemberInfo> getChildItems(RecentDepartmentInfo group) {
            // A department's children are its member_patrol list.
            return group.member_patrol;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int childPosition) {
            return new MemberHolder(View.inflate(context, R.layout.elv_child_recent_patrol, null));
        }

        private class DepartmentHolder extends ELVGroupHolder<RecentDepartmentInfo> {

            TextView nameView = (TextView) getView(R.id.tv_name);
            ImageView divider = (ImageView) getView(R.id.iv_divider);

            public DepartmentHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void bind() {
                // Any collapsed group is expanded as soon as it is bound, so all members show
                // without tapping.
                if (!expanded) {
                    listView.expandGroup(groupPosition);
                }

                // The first department has no divider above it, and every later one shows it.
                if (groupPosition == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }

                nameView.setText(data.name);
            }
        }

        private class MemberHolder extends ELVChildHolder<RecentMemberInfo> implements View.OnClickListener {

            ImageView divider = (ImageView) getView(R.id.iv_divider);
            ImageView avatarView = (ImageView) getView(R.id.iv_avatar);
            TextView nameView = (TextView) getView(R.id.tv_name);
            TextView timeView = (TextView) getView(R.id.tv_time);
            TextView siteNameView = (TextView) getView(R.id.tv_site_name);

            public MemberHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                // The first member's divider spans the full width, and the others are indented 45
                // dp.
                if (childPosition == 0) {
                    params.leftMargin = 0;
                } else {
                    params.leftMargin = ImageUtils.dpToPx(45);
                }
                divider.setLayoutParams(params);
                ImageUtils.loadRelativeImage(avatarView, data.member_avatar);
                nameView.setText(data.member_name);
                // Only the hour and minute of create_time are shown, for example 09:05.
                timeView.setText(DateUtils2.formatTime2(data.create_time, "HH:mm"));
                siteNameView.setText(data.site_name);
            }

            @Override
            public void onClick(View v) {
                // Repeated taps are filtered. A tap on the row opens MemberDetailActivity with
                // this member's member_id.
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }

                if (v == itemView) {
                    Intent intent = new Intent(RecentPatrolAdapter.this.context, MemberDetailActivity.class);
                    intent.putExtra("member_id", data.member_id);
                    startActivity(intent);
                }
            }
        }

    }

}
