/*
 * Shows the signed-in member's tab: avatar, name, level and like count, a set of feature entrance
 * views, and today's patrol records fetched from the server. initView looks up the views and
 * checks whether any organization is stored; with none, the entrances get greyed-out icons and no
 * click handlers. onResume then fills the profile text from SharedPrefs, re-applies the
 * service-expiry icons and calls onRefresh to fetch records and likes. A receiver, registered in
 * onCreate and unregistered in onDestroy, re-runs the expiry and level checks when an organization
 * broadcast arrives. The loggedOut flag set in initView makes onRefresh and refreshLevelText skip
 * the network and the level label.
 */
package com.dalbevik.patrol.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.store.OrganizationDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.device.DeviceListActivity;
import com.dalbevik.patrol.ui.path.PathSiteMgrActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.problem.ProblemListActivity;
import com.dalbevik.patrol.ui.report.ReportDailyActivity;
import com.dalbevik.patrol.ui.report.ReportMonthlyActivity;
import com.dalbevik.patrol.ui.report.ReportWeeklyActivity;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.task.TaskListActivity;
import com.dalbevik.patrol.ui.user.ContactActivity;
import com.dalbevik.patrol.ui.user.LikeRecordActivity;
import com.dalbevik.patrol.ui.user.MemberLevelActivity;
import com.dalbevik.patrol.ui.options.AboutActivity;
import com.dalbevik.patrol.ui.user.UserInfoActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 我的
 */
public class MyTabFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    private ImageView avatarView;
    private TextView nameView, levelView, likeView;
    private TextView taskView, problemView, sitePathView, contactView, deviceView;
    private TextView dailyReportView, weeklyReportView, monthlyReportView;
    private RecyclerView recordList;
    private TextView recordEmptyView;
    /**
     * Adapter for today's records; onRefresh replaces its whole data set on each successful fetch,
     * and tapping a row opens the site detail for that record.
     */
    private BaseQuickAdapter<SiteLogInfo, BaseViewHolder> recordAdapter;
    private View viewAllRecordView;
    /**
     * Set in initView to true when no organization is stored; it then keeps pull-to-refresh
     * disabled, stops onRefresh from sending requests and hides the level label.
     */
    private boolean loggedOut = false;

    @Override
    public void onClick(View v) {
        // Ignores the click whenever RepeatCallFilter reports it as repeated for this view, before
        // any analytics event or navigation happens.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int i = v.getId();
        if (i == R.id.rl_mine) {
            startActivity(new Intent(context, UserInfoActivity.class));
        } else if (i == R.id.tv_level) {
            MobclickAgent.onEvent(context, "my_rank");
            startActivity(new Intent(context, MemberLevelActivity.class));
        } else if (i == R.id.tv_task) {
            // Feature entrances check the organization's service expiry with tips on; when
            // expired, checkServiceExpired has already shown a toast and the screen is not opened.
            // The device entrance does the same check but logs no analytics event.
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_normal_task");
            startActivity(new Intent(context, TaskListActivity.class));
        } else if (i == R.id.tv_problem) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_exception_task");
            startActivity(new Intent(context, ProblemListActivity.class));
        } else if (i == R.id.tv_site_path) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_point_path");
            startActivity(new Intent(context, PathSiteMgrActivity.class));
        } else if (i == R.id.tv_contact) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_LIST");
            startActivity(new Intent(context, ContactActivity.class));
        } else if (i == R.id.tv_report_weekly) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_weekly");
            startActivity(new Intent(context, ReportWeeklyActivity.class));
        } else if (i == R.id.tv_report_monthly) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_monthly");
            startActivity(new Intent(context, ReportMonthlyActivity.class));
        } else if (i == R.id.tv_report_daily) {
            if (checkServiceExpired(true)) return;
            MobclickAgent.onEvent(context, "left_daily");
            startActivity(new Intent(context, ReportDailyActivity.class));
        } else if (i == R.id.tv_device) {
            if (checkServiceExpired(true)) return;
            startActivity(new Intent(context, DeviceListActivity.class));
        } else if (i == R.id.iv_setting) {
            startActivity(new Intent(context, AboutActivity.class));
        } else if (i == R.id.tv_view_all_record) {
            // Opens the full log history for this member with scope 0 and the member id, the same
            // two values onRefresh passes to getSiteLogs for today's records.
            Intent intent = new Intent(context, SiteLogHistoryListActivity.class);
            intent.putExtra("scope", 0);
            intent.putExtra("targetId", SharedPrefs.getLong("user_member_id"));
            startActivity(intent);
        } else if (i == R.id.tv_like) {
            startActivity(new Intent(context, LikeRecordActivity.class));
        }
    }

    /**
     * Reacts to organization broadcasts: a changed organization re-evaluates both the expiry icons
     * and the level label, a role change only the level, and a service change only the expiry.
     * None of these paths shows a toast.
     */
    private BroadcastReceiver orgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns without touching any view while rootView is null; onResume re-runs both
            // checks later.
            if (rootView == null) return;
            String action = intent.getAction();
            if ("com.dalbevik.patrol.test.action.org_change".equals(action)) {
                checkServiceExpired(false);
                refreshLevelText();
            } else if ("com.dalbevik.patrol.test.action.org_role_change".equals(action)) {
                refreshLevelText();
            } else if ("com.dalbevik.patrol.test.action.org_service_change".equals(action)) {
                checkServiceExpired(false);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered on the host activity for the fragment's whole lifetime, from
        // onCreate to onDestroy, so it also receives changes while this tab is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalbevik.patrol.test.action.org_change");
        filter.addAction("com.dalbevik.patrol.test.action.org_service_change");
        filter.addAction("com.dalbevik.patrol.test.action.org_role_change");
        Context activity = getActivity();
        if (activity != null) {
            activity.registerReceiver(orgChangeReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity it was registered on; the null check matches
        // onCreate, so a missing activity skips both.
        Context activity = getActivity();
        if (activity != null) {
            activity.unregisterReceiver(orgChangeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // With no organization there is nothing to fetch: the spinner a swipe may have started is
        // stopped and refresh stays disabled.
        if (loggedOut) {
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Start of today in local time, in seconds, so only today's logs are requested.
        // Milliseconds are not zeroed, so at 14:30:12.345 the value is midnight plus 345 ms, and
        // the integer division by 1000 drops that remainder.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long today = calendar.getTimeInMillis() / 1000;
        // Requests today's logs with scope 0 and the member id from SharedPrefs. Both success and
        // error stop the spinner. A null or empty list shows the empty label and clears the
        // adapter, so rows from an earlier fetch do not stay on screen.
        PatrolApiClient.getInstance()
                .getSiteLogs(0, SharedPrefs.getLong("user_member_id"), today, 1)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteLogInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteLogInfo>> data) {
                        refreshLayout.setRefreshing(false);
                        if (data.data == null || data.data.isEmpty()) {
                            recordEmptyView.setVisibility(View.VISIBLE);
                            recordAdapter.replaceData(new ArrayList<>());
                        } else {
                            recordEmptyView.setVisibility(View.GONE);
                            recordAdapter.replaceData(data.data);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                    }
                });
        // 获取点赞数
        PatrolApiClient.getInstance()
                .getLikeCount(SharedPrefs.getLong("user_member_id"))
                .compose(PatrolRepository.schedulers())
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<JSONObject>() {
                    @Override
                    public void onNext(JSONObject jsonObject) {
                        // The count goes straight into likeView; a missing count key yields
                        // optInt's default of 0. This request uses applySchedulers and a plain
                        // BaseSubscriber, unlike the log request.
                        likeView.setText("" + jsonObject.optInt("count"));
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Profile values are re-read from SharedPrefs on every resume, so a value changed while
        // this tab was hidden appears when it comes back.
        ImageUtils.loadRelativeImage(avatarView, SharedPrefs.getString("user_avatar"));
        String name = SharedPrefs.getString("user_name");
        // An empty or missing name shows the null_content placeholder text instead of a blank
        // label.
        if (TextUtils.isEmpty(name)) {
            nameView.setText(context.getString(R.string.null_content));
        } else {
            nameView.setText(name);
        }
        // Called without tips, so resuming never toasts and only swaps the entrance icons.
        checkServiceExpired(false);
        refreshLevelText();
        // 刷新今日记录和点赞数
        onRefresh();
    }

    private void refreshLevelText() {
        if (loggedOut) {
            levelView.setVisibility(View.GONE);
        } else {
            String[] levels = getResources().getStringArray(R.array.level);
            // The stored level is taken modulo the number of level names, so larger values wrap
            // around; with 5 names, level 7 shows index 2.
            int index = SharedPrefs.getInt("user_member_level") % levels.length;
            levelView.setText(levels[index]);
            levelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_tab_my;
    }

    @Override
    protected void initView() {
        findCachedView(R.id.iv_setting).setOnClickListener(this);
        findCachedView(R.id.rl_mine).setOnClickListener(this);
        avatarView = (ImageView) findCachedView(R.id.iv_avatar);
        nameView = (TextView) findCachedView(R.id.tv_name);
        levelView = (TextView) findCachedView(R.id.tv_level);
        likeView = (TextView) findCachedView(R.id.tv_like);
        viewAllRecordView = findCachedView(R.id.tv_view_all_record);
        taskView = (TextView) findCachedView(R.id.tv_task);
        problemView = (TextView) findCachedView(R.id.tv_problem);
        sitePathView = (TextView) findCachedView(R.id.tv_site_path);
        contactView = (TextView) findCachedView(R.id.tv_contact);
        deviceView = (TextView) findCachedView(R.id.tv_device);
        dailyReportView = (TextView) findCachedView(R.id.tv_report_daily);
        weeklyReportView = (TextView) findCachedView(R.id.tv_report_weekly);
        monthlyReportView = (TextView) findCachedView(R.id.tv_report_monthly);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        int resId;
        // Having no stored organization is treated as logged out. Refresh is disabled; the level,
        // likes and view-all are hidden; every entrance gets its off icon. None of these views
        // gets a click listener, so tapping them does nothing.
        loggedOut = !OrganizationDao.hasAnyOrganization();
        if (loggedOut) {
            refreshLayout.setEnabled(false);
            levelView.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
            viewAllRecordView.setVisibility(View.GONE);
            resId = R.drawable.entrance_task_off;
            taskView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_problem_off;
            problemView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_site_path_off;
            sitePathView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_contact_off;
            contactView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_device_off;
            deviceView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_daily_off;
            dailyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_weekly_off;
            weeklyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_monthly_off;
            monthlyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        } else {
            // Only with an organization do the level, like, view-all and entrance views get this
            // fragment as their click listener; expiry is then enforced on each click by
            // checkServiceExpired.
            levelView.setOnClickListener(this);
            likeView.setOnClickListener(this);
            viewAllRecordView.setOnClickListener(this);
            taskView.setOnClickListener(this);
            problemView.setOnClickListener(this);
            sitePathView.setOnClickListener(this);
            contactView.setOnClickListener(this);
            deviceView.setOnClickListener(this);
            dailyReportView.setOnClickListener(this);
            weeklyReportView.setOnClickListener(this);
            monthlyReportView.setOnClickListener(this);
        }

        recordEmptyView = (TextView) findCachedView(R.id.tv_record_empty);
        recordList = (RecyclerView) findCachedView(R.id.rv_record);
        recordList.setLayoutManager(new LinearLayoutManager(context));
        recordList.setNestedScrollingEnabled(false);
        recordAdapter = new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_today_record) {
            @Override
            protected void convert(BaseViewHolder helper, SiteLogInfo item) {
                TextView siteName = helper.getView(R.id.tv_site);
                TextView timeName = helper.getView(R.id.tv_time);
                RoundTextView status = helper.getView(R.id.tv_status);
                siteName.setText(item.site_name);
                // The time label shows the today text plus the HH:mm of patrol_stamp; the
                // missed-inspection branch below overwrites it with --:--.
                timeName.setText(context.getString(R.string.today) + " " + DateUtils2.formatTime2(item.patrol_stamp, "HH:mm"));
                RoundViewDelegate delegate = status.getDelegate();
                // Status is chosen in order. A positive patrol_stamp means the site was patrolled:
                // it shows normal when summary_situation is 1 and exception otherwise. Otherwise,
                // skipped equal to 1 shows finish_point, and anything else is a missed inspection.
                // Every branch sets the text, a colour passed to the delegate and the text colour,
                // so a recycled row never keeps another record's styling.
                if (item.patrol_stamp > 0) {
                    if (item.summary_situation == 1) {
                        status.setText(context.getString(R.string.state_normal));
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_unable));
                        status.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    } else {
                        status.setText(context.getString(R.string.exception));
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.red_eb));
                        status.setTextColor(ContextCompat.getColor(context, R.color.site_status_exception));
                    }
                } else if (item.skipped == 1) {
                    status.setText(context.getString(R.string.finish_point));
                    delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ef));
                    status.setTextColor(ContextCompat.getColor(context, R.color.text_66));
                } else {
                    timeName.setText("--:--");
                    status.setText(context.getString(R.string.miss_inspection));
                    delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ef));
                    status.setTextColor(ContextCompat.getColor(context, R.color.text_66));
                }
            }
        };
        // Tapping a row passes the whole SiteLogInfo to the site detail screen as the info extra.
        recordAdapter.setOnItemClickListener((adapter, view, position) -> {
            SiteLogInfo data = (SiteLogInfo) adapter.getItem(position);
            Intent intent = new Intent(context, SiteDetailActivity.class);
            intent.putExtra("info", data);
            startActivity(intent);
        });
        recordList.setAdapter(recordAdapter);
    }

    /**
     * 检查功能是否可用
     *
     * @return true-禁用；false-可用
     */
    private boolean checkServiceExpired(boolean showTips) {
        // Compares the current time in seconds with the stored expiry. An expiry of 0 is also
        // expired, and it is the case where the tip asks to buy the software rather than saying it
        // has expired.
        long expire = SharedPrefs.getLong("org_service_expire");
        long today = System.currentTimeMillis() / 1000;
        // A current time equal to the expiry still counts as usable; only strictly later times are
        // expired.
        if (today > expire) {
            // true-过期
            // 禁用任务、巡逻路线、常用联系人、日报、周报、月报等功能
            int resId = R.drawable.entrance_task_off;
            taskView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_contact_off;
            contactView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_site_path_off;
            sitePathView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_problem_off;
            problemView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_daily_off;
            dailyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_weekly_off;
            weeklyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_monthly_off;
            monthlyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_device_off;
            deviceView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            // Toasts only when called from a click; the resume and broadcast paths pass false and
            // just update icons.
            if(showTips){
                if(expire == 0){
                    ToastUtils.showToast(context.getString(R.string.tips_buy_software));
                }else{
                    ToastUtils.showToast(context.getString(R.string.tips_expired_software));
                }
            }
            return true;
        } else {
            // false-可用
            int resId = R.drawable.entrance_task;
            // Restores the normal icons, so an expired state shown earlier is undone once a later
            // check finds the service valid.
            taskView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_problem;
            problemView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_site_path;
            sitePathView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_contact;
            contactView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_daily;
            dailyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_weekly;
            weeklyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_report_monthly;
            monthlyReportView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            resId = R.drawable.entrance_device;
            deviceView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
            return false;
        }
    }
}
