/*
 * Drives the statistics home tab: organization title, service-expiry banners, a notice bar, patrol
 * completion and site coverage percentages, three counters, an endlessly auto-scrolling list of
 * recent patrols and a top-three rank grid. initView binds every view once, wires the click
 * handlers, requests the notice, starts a two-second scroll ticker and checks the app version.
 * onRefresh fires three independent requests, and each one writes only into its own views.
 * refreshServiceState and refreshStatistics redraw from shared preferences and from the cached
 * statistics field, so they can run again on every resume. A broadcast receiver lives from
 * onCreate to onDestroy and re-runs these steps on connectivity and organization changes, while
 * pageTracked keeps analytics page start and end calls paired across onResume, onPause and
 * setUserVisibleHint.
 */
package com.dalbevik.patrol.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.Logger;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.NoticeInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.entity.RecentMemberInfo;
import com.dalbevik.patrol.model.entity.StatisticsInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.RecentPatrolActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogMissListActivity;
import com.dalbevik.patrol.ui.problem.ProblemListActivity;
import com.dalbevik.patrol.ui.report.RankDetailActivity;
import com.dalbevik.patrol.ui.report.RankTop3Adapter;
import com.dalbevik.patrol.ui.share.OrgShareActivity;
import com.dalbevik.patrol.ui.site.SiteAddActivity;
import com.dalbevik.patrol.ui.task.TaskAddActivity;
import com.dalbevik.patrol.ui.task.TaskListActivity;
import com.dalbevik.patrol.ui.user.OrgAddActivity;
import com.dalbevik.patrol.ui.user.OrgCreateActivity;
import com.dalbevik.libs.base.BasePopupWindow;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StatisticsHomeFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Wall-clock milliseconds of the last onRefresh call. onResume compares against it so that
     * showing the tab again reloads at most once every two minutes.
     */
    private long lastRefreshTime;
    /**
     * Set to false when the user closes the expiry banner. It is reset to true on an organization
     * or service change, so the banner can appear again for the new state.
     */
    boolean showServiceTips = true;
    private TextView orgTitleView;
    private View networkStatusView;// 网络异常提示
    private View orgServiceTipsLayout;// 机构到期提醒
    private TextView orgServiceTipsText;

    /**
     * Shown only while the service has expired. Pulling it down re-requests the user info instead
     * of the statistics.
     */
    SwipeRefreshLayout serviceRefreshLayout;
    private TextView orgServiceBuyTips;
    private TextView serviceBuyButton;
    private TextView serviceTrialButton;

    private SwipeRefreshLayout refreshLayout;
    private TextView patrolProgressText;
    private TextView patrolCountText;
    private TextView siteProgressText;
    private TextView siteCountText;

    private TextView taskCountText;
    private TextView missPatrolCountText;
    private TextView problemCountText;

    private View taskEmptyView;
    private RecyclerView taskRecyclerView;
    /**
     * Adapter for an endless carousel over recentMembers. It reports Integer.MAX_VALUE rows and
     * maps each position back into the list modulo its size.
     */
    private RecyclerView.Adapter<RVHolder<RecentMemberInfo>> recentMemberAdapter;
    private ArrayList<RecentMemberInfo> recentMembers = new ArrayList<>();

    private View rankEmptyView;
    private RecyclerView rankRecyclerView;
    private RankTop3Adapter rankAdapter;

    /**
     * Starts as an empty instance so refreshStatistics, which onResume calls before any response
     * arrives, has something to read. onRefresh replaces it with the server result.
     */
    private StatisticsInfo statistics = new StatisticsInfo();
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context cxt, Intent intent) {
            // The broadcast can arrive before the layout exists or after it is gone, and every
            // view field used below would then be unset.
            if (rootView == null) return;

            String action = intent.getAction();
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                // Regaining a connection hides the offline banner and reloads the data. Losing it
                // only shows the banner.
                if (NetworkUtils.isNetworkConnected(cxt)) {
                    networkStatusView.setVisibility(View.GONE);
                    onRefresh();
                } else {
                    networkStatusView.setVisibility(View.VISIBLE);
                }
            } else if ("com.dalbevik.patrol.test.action.org_change".equals(action)) {
                // Switching organization changes the title, the expiry date and every figure, so
                // this re-enables the banner, redraws the service state, reloads the data and
                // checks the version again.
                showServiceTips = true;
                refreshServiceState();
                onRefresh();
                checkAppVersion();
            } else if ("com.dalbevik.patrol.test.action.org_role_change".equals(action)) {
                // A role change only reloads data; the title and expiry come from preferences and
                // are left as they are.
                onRefresh();
            } else if ("com.dalbevik.patrol.test.action.org_service_change".equals(action)) {
                // A service change only affects expiry, so it redraws that state without reloading
                // the statistics.
                showServiceTips = true;
                refreshServiceState();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the hosting activity from onCreate and unregistered in
        // onDestroy under the same null check, so it keeps getting broadcasts while the view is
        // torn down and rebuilt; the rootView check inside covers that gap.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalbevik.patrol.test.action.org_change");
        intentFilter.addAction("com.dalbevik.patrol.test.action.org_role_change");
        intentFilter.addAction("com.dalbevik.patrol.test.action.org_service_change");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        Context context = getActivity();
        if (context != null) {
            context.registerReceiver(changeReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        Context context = getActivity();
        if (context != null) {
            context.unregisterReceiver(changeReceiver);
        }
        super.onDestroy();
    }

    /**
     * True between an onPageStart and its matching onPageEnd. Every end call checks it and clears
     * it, so an end is never sent without a start and never twice.
     */
    private boolean pageTracked = false;

    @Override
    public void onPause() {
        if (pageTracked) {
            pageTracked = false;
            MobclickAgent.onPageEnd("\u7edf\u8ba1\u9996\u9875");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the tab the pager reports as visible is tracked and auto-refreshed. For example, if
        // the last refresh was 90 s ago nothing is fetched; after 3 minutes with a network
        // present, onRefresh runs.
        if (getUserVisibleHint()) {
            pageTracked = true;
            MobclickAgent.onPageStart("\u7edf\u8ba1\u9996\u9875");

            if (NetworkUtils.isNetworkAvailable(context)
                    && System.currentTimeMillis() - lastRefreshTime > 2 * 60 * 1000) {
                onRefresh();
            }
        }
        // These run on every resume, even when not visible, because they only read local data:
        // preferences and the cached statistics.
        refreshServiceState();
        refreshStatistics();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isResumed()) {
                pageTracked = true;
                MobclickAgent.onPageStart("\u7edf\u8ba1\u9996\u9875");
            }
        } else {
            if (pageTracked) {
                pageTracked = false;
                MobclickAgent.onPageEnd("\u7edf\u8ba1\u9996\u9875");
            }
        }
    }

    @Override
    protected void initView() {
        orgTitleView = (TextView) findCachedView(R.id.tv_top_title);
        orgTitleView.setOnClickListener(this);
        findCachedView(R.id.iv_top_add).setOnClickListener(this);

        networkStatusView = findCachedView(R.id.ll_network_status);
        findCachedView(R.id.tv_network_setting).setOnClickListener(v -> {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        findCachedView(R.id.iv_network_status).setOnClickListener(v -> {
            networkStatusView.setVisibility(View.GONE);
        });
        // Sets the banner from the connectivity at creation time; the receiver keeps it current
        // afterwards.
        if (NetworkUtils.isNetworkAvailable(context)) {
            networkStatusView.setVisibility(View.GONE);
        } else {
            networkStatusView.setVisibility(View.VISIBLE);
        }

        orgServiceTipsLayout = findCachedView(R.id.layout_org_service_tips);
        // Kept hidden until refreshServiceState decides whether an expiry warning applies.
        orgServiceTipsLayout.setVisibility(View.GONE);
        orgServiceTipsText = (TextView) findCachedView(R.id.tv_org_service_tips);
        findCachedView(R.id.iv_org_service_tips).setOnClickListener(v -> {
            showServiceTips = false;
            orgServiceTipsLayout.setVisibility(View.GONE);
        });

        serviceRefreshLayout = (SwipeRefreshLayout) findCachedView(R.id.serviceRefreshLayout);
        // Pull-to-refresh on the expired panel hands this fragment to a UserInfoObserver together
        // with a fresh user-info request.
        serviceRefreshLayout.setOnRefreshListener(() -> {
            PatrolApiClient.getInstance().getUserInfo()
                    .compose(bindLifecycleAll())
                    .subscribe(new UserInfoObserver(this));
        });
        orgServiceBuyTips = (TextView) findCachedView(R.id.tv_org_service_buy_tips);
        serviceBuyButton = (TextView) findCachedView(R.id.tv_service_buy);
        serviceBuyButton.setOnClickListener(v -> {
            // refreshServiceState returns true only when the service has expired, so the
            // unpaid-order check starts only in that state, and the state is re-read from
            // preferences just before. The loading dialog is passed to the observer.
            if (refreshServiceState()) {
                loadingDialog.showLoading(context.getString(R.string.checking_for_unpaid_orders));
                PatrolApiClient.getInstance().getUnpaidOrder()
                        .compose(bindLifecycleAll())
                        .subscribe(new OrderEntryObserver(this, loadingDialog));
            }
        });
        serviceTrialButton = (TextView) findCachedView(R.id.tv_service_trial);
        serviceTrialButton.setOnClickListener(v -> {
            // The same unpaid-order request as the buy button, but its result goes to
            // TrialEntryObserver instead of OrderEntryObserver.
            if (refreshServiceState()) {
                loadingDialog.showLoading(context.getString(R.string.checking_for_unpaid_orders));
                PatrolApiClient.getInstance().getUnpaidOrder()
                        .compose(bindLifecycleAll())
                        .subscribe(new TrialEntryObserver(this, loadingDialog));
            }
        });

        View noticeLayout = findCachedView(R.id.layout_notice);
        // The notice bar stays hidden unless the server returns notice data; a null data field
        // leaves it hidden.
        noticeLayout.setVisibility(View.GONE);
        findCachedView(R.id.iv_notice_close).setOnClickListener(v -> {
            noticeLayout.setVisibility(View.GONE);
        });
        PatrolApiClient.getInstance().getNotice()
                .compose(bindLifecycleAll())
                .subscribe(new BaseSubscriber<HttpResult<NoticeInfo>>() {
                    @Override
                    public void onNext(HttpResult<NoticeInfo> result) {
                        if (result.data == null) {
                            return;
                        }
                        final NoticeInfo info = result.data;
                        noticeLayout.setVisibility(View.VISIBLE);
                        TextView noticeText = (TextView) findCachedView(R.id.tv_notice);
                        // The bar shows the title and content in one line, joined by a full-width
                        // colon.
                        noticeText.setText(String.format("%s：%s", info.title, info.content));
                        // Tapping the bar builds a new dialog each time, showing the title at text
                        // size 20, a blank line, then the content. Its confirm button closes the
                        // dialog and also hides the bar.
                        noticeLayout.setOnClickListener(v -> {
                            BaseDialog dialog = new BaseDialog(context);
                            dialog.setContentView(R.layout.dialog_notice);
                            dialog.setClickIds(R.id.tv_commit);
                            dialog.setOnClickListener((d, which) -> {
                                d.dismiss();
                                noticeLayout.setVisibility(View.GONE);
                            });
                            TextView remarkView = (TextView) dialog.getView(R.id.tv_remark);
                            remarkView.setText("");
                            SpanTextBuilder builder = new SpanTextBuilder(info.title + "\n\n");
                            builder.setTextSize(20);
                            remarkView.append(builder);
                            remarkView.append(info.content);
                            dialog.show();
                        });
                    }
                });

        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        findCachedView(R.id.layout_patrol_history).setOnClickListener(v -> {
            MobclickAgent.onEvent(context, "home_point");
            startActivity(new Intent(context, SiteLogHistoryListActivity.class));
        });
        // The three tip popups share one layout resource but use different holder classes and
        // anchors. The task one is anchored to the task card and is the only one with a vertical
        // offset.
        findCachedView(R.id.iv_task_tips).setOnClickListener(v -> {
            BasePopupWindow holder = new CompletionRateHolder(this,
                    findCachedView(R.id.layout_task),
                    R.layout.popup_tips_tab_statistics_project_situation);
            holder.setGravity(129);
            holder.setWidth(-1);
            holder.setOffsetY(-25);
            holder.setCornerRadius(8);
            holder.setArrowHeight(5);
            holder.setArrowWidth(10);
            holder.setBackgroundAlpha(136);
            holder.show();
        });
        findCachedView(R.id.iv_site_tips).setOnClickListener(v -> {
            BasePopupWindow holder = new CoverageRateHolder(this,
                    findCachedView(R.id.layout_site),
                    R.layout.popup_tips_tab_statistics_project_situation);
            holder.setGravity(129);
            holder.setWidth(-1);
            holder.setCornerRadius(8);
            holder.setArrowHeight(5);
            holder.setArrowWidth(10);
            holder.setBackgroundAlpha(136);
            holder.show();
        });
        patrolProgressText = (TextView) findCachedView(R.id.tv_patrol_progress);
        patrolCountText = (TextView) findCachedView(R.id.tv_patrol_count);
        siteProgressText = (TextView) findCachedView(R.id.tv_site_progress);
        siteCountText = (TextView) findCachedView(R.id.tv_site_count);
        findCachedView(R.id.iv_project_situation).setOnClickListener(v -> {
            // Unlike the other two tips, this popup is anchored to the tapped icon itself.
            BasePopupWindow holder = new CardHolder(this,
                    v,
                    R.layout.popup_tips_tab_statistics_project_situation);
            holder.setGravity(129);
            holder.setWidth(-1);
            holder.setCornerRadius(8);
            holder.setArrowHeight(5);
            holder.setArrowWidth(10);
            holder.setBackgroundAlpha(144);
            holder.show();
        });

        taskCountText = (TextView) findCachedView(R.id.tv_task_count);
        missPatrolCountText = (TextView) findCachedView(R.id.tv_miss_patrol_count);
        problemCountText = (TextView) findCachedView(R.id.tv_problem_count);
        findCachedView(R.id.ll_task_count).setOnClickListener(v -> {
            // The tap is ignored when RepeatCallFilter.isRepeatedCall reports it as a repeat. The
            // same guard is used on the other counters, the list rows and the rank link.
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            MobclickAgent.onEvent(context, "home_task");
            startActivity(new Intent(context, TaskListActivity.class));
        });
        findCachedView(R.id.ll_miss_patrol_count).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            startActivity(new Intent(context, SiteLogMissListActivity.class));
        });
        findCachedView(R.id.ll_problem_count).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            MobclickAgent.onEvent(context, "home_task_exception");
            startActivity(new Intent(context, ProblemListActivity.class));
        });
        taskEmptyView = findCachedView(R.id.tv_task_empty_tips);
        taskRecyclerView = (RecyclerView) findCachedView(R.id.rv_task);
        // LinearSmoothScroller.calculateSpeedPerPixel returns milliseconds per pixel. Multiplying
        // it by 12 makes each programmatic smooth scroll twelve times slower than the default, so
        // the ticker's one-item steps glide.
        taskRecyclerView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return super.calculateSpeedPerPixel(displayMetrics) * 12;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });
        recentMemberAdapter = new RecyclerView.Adapter<RVHolder<RecentMemberInfo>>() {
            @Override
            public int getItemCount() {
                // Returning 0 for an empty list matters, because onBindViewHolder divides by the
                // list size.
                return recentMembers.isEmpty() ? 0 : Integer.MAX_VALUE;
            }

            @Override
            public void onBindViewHolder(@NonNull RVHolder<RecentMemberInfo> holder, int position) {
                // Folds the virtual position into the real list. For example, with 3 members,
                // position 301 binds member 1 and 302 binds member 2.
                position = position % recentMembers.size();
                final RecentMemberInfo info = recentMembers.get(position);
                ImageView headImageView = (ImageView) holder.getView(R.id.iv_avatar);
                TextView nameTextView = (TextView) holder.getView(R.id.tv_name);
                TextView siteTextView = (TextView) holder.getView(R.id.tv_site_name);
                TextView timeTextView = (TextView) holder.getView(R.id.tv_time);
                ImageUtils.loadRelativeImage(headImageView, info.member_avatar);
                nameTextView.setText(info.member_name);
                siteTextView.setText(info.site_name);
                timeTextView.setText(DateUtils2.formatTime2(info.create_time, "HH:mm"));
                // Every row, whichever member it shows, opens the same recent patrol screen.
                holder.itemView.setOnClickListener(v -> {
                    if (RepeatCallFilter.isRepeatedCall(v)) {
                        return;
                    }
                    MobclickAgent.onEvent(context, "home_dynamic");
                    startActivity(new Intent(context, RecentPatrolActivity.class));
                });
            }

            @NonNull
            @Override
            public RVHolder<RecentMemberInfo> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.rv_item_task_patrol, parent, false);
                return new RVHolder<>(itemView);
            }
        };
        taskRecyclerView.setAdapter(recentMemberAdapter);

        findCachedView(R.id.tv_rank_detail).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            MobclickAgent.onEvent(context, "home_point");
            Intent i = new Intent(context, RankDetailActivity.class);
            // Opens the rank detail screen with the "period" extra set to 0.
            i.putExtra("period", 0);
            startActivity(i);
        });
        rankEmptyView = findCachedView(R.id.tv_rank_empty);
        rankRecyclerView = (RecyclerView) findCachedView(R.id.rv_rank);
        // Three columns, so the top-three ranks sit in a single row.
        rankRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        rankAdapter = new RankTop3Adapter(context);
        rankRecyclerView.setAdapter(rankAdapter);

        // The snap helper settles the list on a whole item after each step or fling. The list
        // stays hidden until onRefresh gets members back.
        new LinearSnapHelper().attachToRecyclerView(taskRecyclerView);
        taskRecyclerView.setVisibility(View.GONE);
        // Auto-scroll the recent patrol list every two seconds
        io.reactivex.Observable.interval(2, 2, TimeUnit.SECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<Long>() {

                    @Override
                    public void onNext(Long aLong) {
                        // A tick only advances the list while the tab is resumed and visible and
                        // the list is idle. This skips ticks while the user is dragging or a
                        // previous scroll is still settling, and the slowed scroller needs the
                        // interval to finish its step.
                        if (isResumed() && getUserVisibleHint() && taskRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) taskRecyclerView.getLayoutManager();
                            if (layoutManager == null) {
                                return;
                            }
                            int firstPosition = layoutManager.findFirstVisibleItemPosition();
                            // Moves one item past the first visible one. Because the item count is
                            // Integer.MAX_VALUE and the start position is near the middle of a
                            // large range, this can repeat for a very long time without reaching
                            // an end.
                            taskRecyclerView.smoothScrollToPosition(firstPosition + 1);
                        }
                    }
                });

        // The version check runs once when the view is built; the receiver repeats it on
        // organization change.
        checkAppVersion();
    }

    /**
     * Compares the current time in seconds with the org_service_expire preference, also treated as
     * seconds, and picks one of four bands: expired, within 3 days, within 30 days, or later. It
     * returns true only in the expired band, and callers use that to gate purchase and task
     * creation. For example, an expiry of now + 2 days falls in the 3-day band, now + 10 days in
     * the 30-day band, and now + 40 days shows nothing.
     */
    final boolean refreshServiceState() {
        // The title is re-read on every call, so an organization switch that saved new preferences
        // appears here.
        orgTitleView.setText(SharedPrefs.getString("user_org_name"));

        long expireTime = SharedPrefs.getLong("org_service_expire");
        long currentTime = System.currentTimeMillis() / 1000;
        if (currentTime > expireTime) { // 已过期
            orgServiceTipsLayout.setVisibility(View.GONE);
            serviceRefreshLayout.setVisibility(View.VISIBLE);
            // A stored expiry of 0 selects the buy text; any other past expiry selects the expired
            // text.
            if (expireTime == 0) {
                orgServiceBuyTips.setText(context.getString(R.string.tips_buy_software));
            } else {
                orgServiceBuyTips.setText(context.getString(R.string.tips_expired_software));
            }
            // INVISIBLE rather than GONE keeps the panel layout the same for roles that cannot
            // buy.
            if (!PatrolUtils.isSuperAdmin() && !PatrolUtils.isStaffRole()) {
                serviceBuyButton.setVisibility(View.INVISIBLE);
                serviceTrialButton.setVisibility(View.INVISIBLE);
            } else {
                serviceBuyButton.setVisibility(View.VISIBLE);
                serviceTrialButton.setVisibility(View.VISIBLE);
            }
            return true;
        } else if (currentTime > expireTime - 3 * 24 * 60 * 60) {// 3天过期
            serviceRefreshLayout.setVisibility(View.GONE);
            if (showServiceTips) {
                orgServiceTipsLayout.setVisibility(View.VISIBLE);
                orgServiceTipsText.setText(String.format(context.getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context),
                        DateUtils2.formatTime2(expireTime, "yyyy-MM-dd")));
            } else {
                orgServiceTipsLayout.setVisibility(View.GONE);
            }
        } else if (currentTime > expireTime - 30 * 24 * 60 * 60) {// 30天过期
            serviceRefreshLayout.setVisibility(View.GONE);
            // When org_service_trial is 1, the 30-day warning is suppressed whatever
            // showServiceTips says.
            if (SharedPrefs.getInt("org_service_trial") == 1) {
                orgServiceTipsLayout.setVisibility(View.GONE);
            } else if (showServiceTips) {
                orgServiceTipsLayout.setVisibility(View.VISIBLE);
                orgServiceTipsText.setText(String.format(context.getString(R.string.tips_expired_software_s_s),
                        PatrolUtils.getOrgDescription(context),
                        DateUtils2.formatTime2(expireTime, "yyyy-MM-dd")));
            } else {
                orgServiceTipsLayout.setVisibility(View.GONE);
            }
        } else {
            // More than 30 days left: both the expired panel and the banner are hidden.
            serviceRefreshLayout.setVisibility(View.GONE);
            orgServiceTipsLayout.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // Stamped before the requests start, so a failed refresh still counts toward the
        // two-minute throttle in onResume.
        lastRefreshTime = System.currentTimeMillis();
        // The hour, minute and second fields are zeroed in local time and the result is sent in
        // seconds, so the query is keyed to today's date rather than to the moment of the call.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        final long currentTime = calendar.getTimeInMillis() / 1000;
        PatrolApiClient.getInstance().getStatistics(currentTime)
                .compose(bindLifecycleAll())
                .subscribe(new ErrorToastSubscriber<HttpResult<StatisticsInfo>>() {
                    @Override
                    public void onNext(HttpResult<StatisticsInfo> result) {
                        // The spinner is stopped in both onNext and onError, so a failed request
                        // does not leave it spinning.
                        refreshLayout.setRefreshing(false);
                        statistics = result.data;
                        refreshStatistics();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }
                });
        PatrolApiClient.getInstance().getRecentMembers()
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<RecentMemberInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<RecentMemberInfo>> t) {
                        // Cleared first, so each response replaces the list rather than adding to
                        // it.
                        recentMembers.clear();
                        if (t.data.isEmpty()) {
                            taskEmptyView.setVisibility(View.VISIBLE);
                            taskRecyclerView.setVisibility(View.GONE);
                        } else {
                            taskEmptyView.setVisibility(View.GONE);
                            taskRecyclerView.setVisibility(View.VISIBLE);
                            recentMembers.addAll(t.data);
                            //滚动到中间位置,保证慢慢往前滚动
                            taskRecyclerView.scrollToPosition(recentMembers.size() > 100 ? recentMembers.size() : recentMembers.size() * 100);
                        }
                        // Notified in both branches, so an empty response also drops the old rows
                        // and the item count falls to 0.
                        recentMemberAdapter.notifyDataSetChanged();
                    }
                });
        PatrolApiClient.getInstance().getRankList(0, 2, 0, currentTime)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<RankInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<RankInfo>> t) {
                        // The list is handed to the adapter even when it is empty, so ranks from a
                        // previous organization do not linger under the empty message.
                        if (t.data.isEmpty()) {
                            rankEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            rankEmptyView.setVisibility(View.GONE);
                        }
                        rankAdapter.setRankList(t.data);
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_tab_statistics;
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int vId = v.getId();
        // The title opens a single-choice picker of the user's organizations. Only a MemberInfo
        // carrying the current member id is passed as the selection, and items with no
        // organization are shown as an empty string.
        if (v == orgTitleView) {// 切换机构
            final MemberInfo defaultSelection = new MemberInfo();
            defaultSelection.id = SharedPrefs.getLong("user_member_id");
            MultiChoiceDialog<MemberInfo> dialog = new MultiChoiceDialog<>(context);
            dialog.setSingleChoice();
            dialog.setTitleText(PatrolUtils.getOrgDescription(context) + context.getString(R.string.english_splite_blank_space) + context.getString(R.string.choose));
            dialog.setOnConfirmListener(d -> true);
            dialog.setTextFormatter(info -> info.organization == null ? "" : info.organization.name);
            dialog.setItems(OrganizationDao.getUserOrganizations());
            dialog.setSelectedItems(new MemberInfo[]{defaultSelection});
            dialog.setOnItemClickListener((d, which) -> {
                MemberInfo info = d.getItem(which);
                // Picking the current membership does nothing. Any other one is saved, then an
                // org_change broadcast is sent, which this fragment's own receiver handles by
                // redrawing and reloading.
                if (info.id != SharedPrefs.getLong("user_member_id")) {
                    PatrolUtils.saveMemberInfo(info);
                    Intent intent = new Intent("com.dalbevik.patrol.test.action.org_change");
                    context.sendBroadcast(intent);
                }
                return true;
            });
            dialog.show();
        } else if (vId == R.id.iv_top_add) {
            // Each entry in the add menu dismisses the popup before it starts its screen.
            BasePopupWindow holder = new BasePopupWindow(v, R.layout.popup_options_main_add) {
                @Override
                protected void initContentView(View rootView) {
                    rootView.findViewById(R.id.tv_project_join).setOnClickListener(v -> {
                        dismiss();
                        startActivity(new Intent(context, OrgAddActivity.class));
                    });

                    rootView.findViewById(R.id.tv_invite_member).setOnClickListener(v -> {
                        dismiss();
                        startActivity(new Intent(context, OrgShareActivity.class));
                    });

                    rootView.findViewById(R.id.tv_project_create).setOnClickListener(v -> {
                        dismiss();
                        startActivity(new Intent(context, OrgCreateActivity.class));
                    });

                    rootView.findViewById(R.id.tv_site_add).setOnClickListener(v -> {
                        dismiss();
                        startActivity(new Intent(context, SiteAddActivity.class));
                    });

                    rootView.findViewById(R.id.tv_task_add).setOnClickListener(v -> {
                        dismiss();
                        // Task creation is blocked while the service has expired. The toast picks
                        // the buy or expired text by the same expiry 0 rule that
                        // refreshServiceState uses for the panel.
                        if (refreshServiceState()) {
                            if (SharedPrefs.getLong("org_service_expire") == 0) {
                                ToastUtils.showToast(context.getString(R.string.tips_buy_software));
                            } else {
                                ToastUtils.showToast(context.getString(R.string.tips_expired_software));
                            }
                            return;
                        }
                        MobclickAgent.onEvent(context, "home_add_task");
                        startActivity(new Intent(context, TaskAddActivity.class));
                    });
                    // Guest roles see only the join, invite and create entries.
                    if (PatrolUtils.isGuestRole()) {
                        rootView.findViewById(R.id.tv_site_add).setVisibility(View.GONE);
                        rootView.findViewById(R.id.tv_task_add).setVisibility(View.GONE);
                    }
                }
            };
            holder.setGravity(257);
            holder.setWidth(-1);
            holder.setCornerRadius(8);
            holder.setArrowHeight(5);
            holder.setArrowWidth(10);
            holder.setBackgroundAlpha(144);
            holder.show();
        }
    }

    private void checkAppVersion() {
        // If the package lookup fails, the check is sent with versionCode 0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PatrolApiClient.getInstance().checkVersion(versionCode)
                .compose(bindLifecycleAll())
                .subscribe(new BaseSubscriber<HttpResult<Map<String, String>>>() {
                    @Override
                    public void onNext(HttpResult<Map<String, String>> t) {
                        String newVersion = t.data.get("version");
                        String downloadUrl = t.data.get("url");
                        // Both "version" and "url" must be non-empty before the user is prompted;
                        // otherwise the response is ignored.
                        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(downloadUrl)) {
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(downloadUrl));
                        // When no installed activity can open the URL, it is only logged and no
                        // dialog appears. Otherwise a dialog that cannot be cancelled offers to
                        // open the URL or to dismiss.
                        if (i.resolveActivity(context.getPackageManager()) == null) {// 处理不存在浏览器的情况
                            Logger.logMessage(downloadUrl);
                        } else {
                            CustomDialog dialog = new CustomDialog(context);
                            dialog.setMessage(String.format(context.getString(R.string.tips_new_version), newVersion));
                            dialog.setPositiveButton(context.getString(R.string.update), () -> {
                                startActivity(i);
                                return true;
                            });
                            dialog.setNegativeButton(context.getString(R.string.cancel), () -> true);
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Redraws every statistics view from the cached statistics object. Each percentage uses a zero
     * check on its denominator, so an empty organization shows 0.0% instead of dividing by zero.
     */
    private void refreshStatistics() {
        float patrolProgress = 0;
        if (statistics.task_site_log_count > 0) {
            // Completion is patrolled task site logs over all task site logs; for example 45 of 60
            // gives 75.0%.
            patrolProgress = statistics.task_site_log_patrol_count * 100f / statistics.task_site_log_count;
        }
        patrolProgressText.setText(String.format("%.1f%%", patrolProgress));
        patrolCountText.setText(getString(R.string.tab_statistics_patrol_count, statistics.site_log_patrol_count));

        float coverageProgress = 0;
        if (statistics.site_count > 0) {
            // Coverage is patrolled sites over all sites; for example 3 of 8 gives 37.5%.
            coverageProgress = statistics.site_patrol_count * 100f / statistics.site_count;
        }
        siteProgressText.setText(String.format("%.1f%%", coverageProgress));
        siteCountText.setText(getString(R.string.tab_statistics_site_count, statistics.site_patrol_count));

        // Shown as done over total, for example "4/10".
        taskCountText.setText(statistics.task_patrol_count + "/" + statistics.task_count);
        missPatrolCountText.setText(String.valueOf(statistics.site_log_omission_count));
        problemCountText.setText(String.valueOf(statistics.problem_unhandled_count));
    }
}
