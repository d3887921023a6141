/*
 * Shows members ranked for one day, week or month, grouped in a list kept fully expanded, counted
 * either by patrols or by repairs depending on tabIndex. initView reads the tab, period, targetId
 * and stamp from the arguments and derives a default stamp when none was given. It then wires both
 * refresh widgets to onRefresh and starts the first load. onRefresh picks the request by tabIndex
 * and hands the groups to RankListAdapter, whose holders draw each member, open member or problem
 * screens and send likes. shareRank passes the same filters to the share screen.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RankGroupInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.problem.ProblemRectifyListActivity;
import com.dalbevik.patrol.ui.share.ReportShareActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

public class RankDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /*
    * 排行类型：0最多巡检，1最多报修
    * */
    private int tabIndex;

    /*
    * period决定daySecond是日、周、月
    * */
    private int period = 0; // 0日，1周，2月
    private int scope = 2; // 0我的，1部门，2全部
    private long targetId;

    // 具体某天的时间戳（精确到秒）
    // 具体某周第一天时间戳（精确到秒）
    // 具体某月第一天时间戳（精确到秒）
    private long daySecond;

    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView listView;
    private RankListAdapter adapter;

    @Override
    public void onRefresh() {
        // Both branches treat results the same way; only the request differs here, and the count
        // label differs in RankMemberHolder.
        if (tabIndex == 1) {
            // 最多报修
            PatrolApiClient.getInstance().getRepairRankGroups(scope, period, targetId, daySecond)
                    .compose(bindLifecycleAll())
                    .subscribe(new BaseSubscriber<HttpResult<ArrayList<RankGroupInfo>>>() {
                        @Override
                        public void onNext(HttpResult<ArrayList<RankGroupInfo>> res) {

                            // The swipe spinner is stopped on both success and failure, because
                            // the load may have started from either the SwipeRefreshLayout or the
                            // RefreshView.
                            refreshLayout.setRefreshing(false);
                            adapter.setItems(res.data);

                            // An empty result shows the empty state; otherwise refreshView is
                            // hidden so the list shows.
                            if (res.data.isEmpty()) {
                                refreshView.showEmpty();
                            } else {
                                refreshView.hide();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            refreshLayout.setRefreshing(false);
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        }
                    });

        } else {
            // 最多巡检
            PatrolApiClient.getInstance().getPatrolRankGroups(scope, period, targetId, daySecond)
                    .compose(bindLifecycleAll())
                    .subscribe(new BaseSubscriber<HttpResult<ArrayList<RankGroupInfo>>>() {
                        @Override
                        public void onNext(HttpResult<ArrayList<RankGroupInfo>> res) {

                            // Same handling as the repair branch above.
                            refreshLayout.setRefreshing(false);
                            adapter.setItems(res.data);

                            if (res.data.isEmpty()) {
                                refreshView.showEmpty();
                            } else {
                                refreshView.hide();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            refreshLayout.setRefreshing(false);
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        }
                    });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_rank_detail;
    }

    @Override
    protected void initView() {

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Each value falls back to its field's current value when the key is missing: tab 0,
            // period 0, targetId 0, daySecond 0.
            tabIndex = arguments.getInt("index", tabIndex);
            period = arguments.getInt("period", period);
            scope = arguments.getInt("scope", scope);
            targetId = arguments.getLong("targetId", targetId);
            daySecond = arguments.getLong("daySecond", daySecond);
        }

        // A daySecond of 0 means none was given. The default is midnight today, moved to Monday of
        // this week for period 1 or to the 1st of this month for period 2. Example: period 2 on
        // the 17th at 15:30 gives the 1st at 00:00, then millis / 1000 turns it into seconds.
        if (daySecond == 0) {
            Calendar c = Calendar.getInstance();
            // 当日的起始时间戳
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            if (period == 1) {
                // 周首日
                c.setFirstDayOfWeek(Calendar.MONDAY);
                c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            } else if (period == 2) {
                // 月首日
                c.set(Calendar.DATE, 1);
            }
            daySecond = c.getTimeInMillis() / 1000;
        }

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        // Both the empty or failed view and the swipe gesture call the same onRefresh.
        refreshLayout.setOnRefreshListener(this);

        listView = (ExpandableListView) findCachedView(R.id.elv);
        adapter = new RankListAdapter(context);
        listView.setAdapter(adapter);

        // First load, made only after daySecond, the adapter and both refresh widgets are set.
        refreshView.onRefresh();
    }

    public void shareRank() {
        MobclickAgent.onEvent(context, "share_at_weekly"); // 友盟
        Intent i = new Intent(context, ReportShareActivity.class);
        i.putExtra("scope", scope);
        i.putExtra("period", period);
        i.putExtra("targetId", targetId);
        // daySecond is sent as it stands, including the computed default when the arguments gave
        // none.
        i.putExtra("date_stamp", daySecond);
        startActivity(i);
    }

    /**
     * Groups are RankGroupInfo entries, and the children of each group are its members list.
     */
    private class RankListAdapter extends ELVAdapter<RankGroupInfo, RankInfo> {

        public RankListAdapter(Context context) {
            super(context);
        }

        @Override
        protected ELVGroupHolder<RankGroupInfo> createGroupHolder(Context context, int groupPosition) {
            return new RankGroupHolder(View.inflate(context, R.layout.elv_group_recent_patrol, null));
        }

        @Override
        protected ArrayList<RankInfo> getChildItems(RankGroupInfo item) {
            return item.members;
        }

        @Override
        protected ELVChildHolder<RankInfo> createChildHolder(Context context, int groupPosition) {
            return new RankMemberHolder(View.inflate(context, R.layout.elv_item_report_rank_detail, null));
        }

        private class RankGroupHolder extends ELVGroupHolder<RankGroupInfo> {

            ImageView dividerView;
            TextView nameView;

            public RankGroupHolder(View itemView) {
                super(itemView);

                dividerView = (ImageView) getView(R.id.iv_divider);
                nameView = (TextView) getView(R.id.tv_name);

                // 拦截分组点击事件
                itemView.setOnClickListener(v -> {
                });
            }

            @Override
            public void bind() {
                // Opens each group as it binds, so members show without a tap. Together with the
                // empty click listener on the group row, this keeps every group open.
                if (!expanded) {
                    listView.expandGroup(groupPosition);
                }

                // No divider above the first group.
                if (groupPosition == 0) {
                    dividerView.setVisibility(View.GONE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }

                nameView.setText(data.name);
            }
        }

        private class RankMemberHolder extends ELVChildHolder<RankInfo> implements View.OnClickListener {
            /*
            * 分割线缩进显示
            * */
            ImageView dividerView;
            TextView positionView;
            ImageView avatarView;
            TextView nameView;
            TextView countView;
            TextView likeView;

            public RankMemberHolder(View itemView) {
                super(itemView);

                dividerView = (ImageView) getView(R.id.iv_divider);
                positionView = (TextView) getView(R.id.tv_position);
                avatarView = (ImageView) getView(R.id.iv_avatar);
                nameView = (TextView) getView(R.id.tv_name);
                countView = (TextView) getView(R.id.tv_count);
                likeView = (TextView) getView(R.id.tv_like);

                likeView.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            @Override
            public void bind() {

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                // The first group's divider is indented 15dp and all others 35dp; the existing
                // params object is changed in place.
                if (groupPosition == 0) {
                    layoutParams.leftMargin = ImageUtils.dpToPx(15);
                } else {
                    layoutParams.leftMargin = ImageUtils.dpToPx(35);
                }
                // The rank number is 1-based and restarts in each group.
                positionView.setText(String.valueOf(childPosition + 1));

                ImageUtils.loadRelativeImage(avatarView, data.avatar);
                nameView.setText(data.name);

                if (tabIndex == 1) {
                    // 最多报修
                    countView.setText(context.getString(R.string.repair_ge, data.count));
                } else {
                    // 最多巡检
                    countView.setText(context.getString(R.string.patrol_ge, data.count));
                }

                // Any nonzero today_like shows the liked icon.
                if (data.today_like == 0) {
                    // 未点赞
                    likeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unlike, 0, 0, 0);
                } else {
                    likeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.liked, 0, 0, 0);
                }
                likeView.setText(String.valueOf(data.liked_count));
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return; // 防止重复点击
                }

                // What a row tap does depends on the tab. On tab 0 it opens the member by data.id.
                // On tab 1 it opens the rectify list with the fragment's own filters, which are
                // the same for every row.
                if (v == itemView) {
                    if (tabIndex == 0) {
                        /*
                        * 查看个人资料
                        * */
                        Intent intent = new Intent(context, MemberDetailActivity.class);
                        intent.putExtra("member_id", data.id);
                        startActivity(intent);
                    } else if (tabIndex == 1) {
                        /*
                        * 查看整改问题列表
                        * */
                        Intent intent = new Intent(context, ProblemRectifyListActivity.class);
                        intent.putExtra("daySecond", daySecond);
                        intent.putExtra("scope", scope);
                        intent.putExtra("period", period);
                        intent.putExtra("targetId", targetId);
                        startActivity(intent);
                    }
                } else if (v == likeView) {
                    // If the member is already liked today, a toast is shown and no request is
                    // made. Otherwise likeMember(data.id, 2) is sent.
                    if (data.today_like == 1) {
                        // 今日已点赞
                        ToastUtils.showToast(context.getString(R.string.have_liked));
                    } else {
                        PatrolApiClient.getInstance().likeMember(data.id, 2).compose(bindLifecycleAll())
                                .subscribe(new ErrorToastSubscriber<HttpResult<String>>() {

                                    @Override
                                    public void onNext(HttpResult<String> res) {
                                        // On success the row's own data is updated and bind()
                                        // redraws only this row, with no reload of the list.
                                        data.today_like = 1;
                                        data.liked_count++;
                                        bind();
                                    }
                                });
                    }
                }
            }
        }
    }

}
