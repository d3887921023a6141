/*
 * Shows one day's patrol report, with a month calendar above it for picking the day and a top-3
 * rank list below. The chosen day lives in daySecond, set from the intent or today, and onRefresh
 * loads three things for it. It loads the month's per-day log stamps that colour the calendar
 * cells, the rank list (cached per day) and the daily report, then fills the counters. scope and
 * targetId pick whose data is shown and are forwarded, with daySecond, to the detail screens
 * opened from each counter. The calendar arrows move only the shown month, while tapping a day
 * changes daySecond and refreshes.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DailyReportInfo;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SiteLogHistoryListActivity;
import com.dalbevik.patrol.ui.patrol.SiteLogMissListActivity;
import com.dalbevik.patrol.ui.problem.ProblemListActivity;
import com.dalbevik.patrol.ui.problem.ProblemRectifyListActivity;
import com.dalbevik.patrol.ui.share.ReportShareActivity;
import com.dalbevik.patrol.ui.task.TaskListActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日报页面
 */
public class ReportDailyActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in initTopBar; its refresh callback is this activity's onRefresh, so calling
     * refreshView.onRefresh() is how every reload starts.
     */
    RefreshView refreshView;
    TextView filterText;
    private TextView taskCountText, patrolCountText, patrolMemberCountText, patrolSiteCountText;
    private TextView missCountText, newProblemCountText, handleProblemCountText;
    /** 排行榜前3 */
    private RecyclerView rankRecyclerView;
    private RankTop3Adapter rankTop3Adapter;
    private View rankEmptyView;
    private TextView calendarText;
    /** 日期选择 */
    BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;
    /**
     * Selected day as epoch seconds at local midnight; 0 means none was passed and onCreate
     * replaces it with today. Calendar cells compare their date to it exactly, so it must stay a
     * midnight value.
     */
    long daySecond = 0;
    /**
     * Months between the calendar page on screen and daySecond's month, e.g. two taps on the
     * previous arrow while daySecond is in March give -2, so January is shown; reset to 0 when a
     * day is picked.
     */
    int monthOffset = 0;
    private ArrayList<DayInfo> dayList = new ArrayList<>();
    /**
     * Day stamps keyed by date_stamp; convert looks them up by DayInfo.date, so both must be the
     * same seconds value.
     */
    LongSparseArray<LogStampInfo> logStampMap = new LongSparseArray<>();
    /**
     * First-of-month millis of months whose stamps have already arrived; only the key's presence
     * matters. It is written only on success, so a failed month is asked for again on the next
     * refresh.
     */
    LongSparseArray<Long> monthFetchedMap = new LongSparseArray<>();

    MultiChoiceDialog<DepartmentInfo> departmentDialog;
    /**
     * Never reassigned in this class, so it stays 0; it is passed to the rank request and to the
     * share, rank and rectify screens.
     */
    private int period = 0;
    /**
     * Id whose data is shown: the org id for scope 2, the member id (defaulted) for scope 0, and
     * the intent value for scope 1.
     */
    long targetId;
    /** 0代表个人数据 1代表部门数据 2代表全部门数据 */
    int scope = 2;

    /** 按日期缓存的排行榜数据 */
    private LongSparseArray<ArrayList<RankInfo>> rankCache = new LongSparseArray<>();

    /**
     * initTopBar must run before the scope check because it assigns filterText, and initCalendar
     * before the first refresh because onRefresh's stamp callback uses calendarAdapter.
     * PatrolUtils.isPersonalOnly overrides any intent scope with 0 and hides the filter. For scope
     * 2, the org id from SharedPrefs always replaces an intent targetId, while scope 0 falls back
     * to the member id only when none was given.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_daily);

        Intent intent = getIntent();
        daySecond = intent.getLongExtra("daySecond", daySecond);
        scope = intent.getIntExtra("scope", scope);
        targetId = intent.getLongExtra("targetId", targetId);

        initTopBar();
        initCalendar();

        if (PatrolUtils.isPersonalOnly()) {
            filterText.setVisibility(View.GONE);
            scope = 0;
        }
        if (scope == 2) {
            filterText.setText(context.getString(R.string.all_data_filter));
            targetId = SharedPrefs.getLong("user_org_id");
        } else if (scope == 1) {
            filterText.setText(SharedPrefs.getString("user_department_name"));
        } else {
            filterText.setText(R.string.my_record);
            if (targetId == 0) {
                targetId = SharedPrefs.getLong("user_member_id");
            }
        }

        // Hour, minute and second are zeroed but not milliseconds; the later division by 1000
        // drops those, so the result is today's midnight in seconds.
        if (daySecond == 0) {
            // 默认展示当天报表
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            daySecond = calendar.getTimeInMillis() / 1000;
        }

        calendarText.setText(DateUtils2.formatSeconds(daySecond, "yyyy-MM"));
        // calendarAdapter was built over this same dayList, so the days are added to the list it
        // already holds; getMonthDays takes millis, hence the multiplication.
        dayList.addAll(PatrolUtils.getMonthDays(daySecond * 1000, 0));

        refreshView.onRefresh();
    }

    /**
     * Runs the stamp request and the report request side by side; only the report path drives
     * refreshView's hide or failure state.
     */
    @Override
    public void onRefresh() {
        // Derives the month key from daySecond, e.g. a daySecond of 15 March 00:00 becomes 1 March
        // 00:00 in millis. The arrows compute the same key when monthOffset brings them back to
        // March, so a month is not fetched twice.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(daySecond * 1000);
        calendar.set(Calendar.DATE, 1);
        final long monthMillis = calendar.getTimeInMillis();
        if (monthFetchedMap.get(monthMillis) == null) {
            PatrolApiClient.getInstance().getMonthLogStamps(monthMillis / 1000).compose(bindLifecycle())
                    .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>>() {
                        @Override
                        public void onNext(HttpResult<ArrayList<LogStampInfo>> value) {
                            monthFetchedMap.put(monthMillis, monthMillis);
                            for (LogStampInfo item : value.data) {
                                logStampMap.put(item.date_stamp, item);
                            }
                            calendarAdapter.notifyDataSetChanged();
                        }
                    });
        }
        // Captured so the cache key and the requested day stay fixed even if daySecond changes
        // before the response arrives.
        final long requestDay = daySecond;
        ArrayList<RankInfo> cacheRank = rankCache.get(requestDay);
        // The rank request always uses the fixed arguments 2 and 0, whatever scope and targetId
        // are, so caching by day alone is enough. A miss stores the fetched list before passing it
        // on, while a hit skips the network.
        io.reactivex.Observable<ArrayList<RankInfo>> observable = cacheRank == null ?
                PatrolApiClient.getInstance().getRankList(period, 2, 0, requestDay)
                        .map(result -> {
                            rankCache.put(requestDay, result.data);
                            return result.data;
                        }).compose(bindLifecycle()) : io.reactivex.Observable.just(cacheRank);
        // 合并排行榜与日报数据
        observable.zipWith(PatrolApiClient.getInstance().getDailyReport(requestDay, scope, targetId)
                .compose(bindLifecycle()), (rankInfos, result) -> {
                    result.data.rankInfos = rankInfos;
                    return result;
                })
                .subscribe(new BaseSubscriber<HttpResult<DailyReportInfo>>() {
                    @Override
                    public void onNext(HttpResult<DailyReportInfo> value) {
                        // A response for a day that is no longer picked is dropped.
                        if (requestDay != daySecond) {
                            return;
                        }
                        refreshView.hide();
                        DailyReportInfo info = value.data;
                        // Task counter reads completed over total, e.g. 3 of 5 tasks gives "3/5";
                        // the site counter uses the same form.
                        taskCountText.setText(info.complete_task_count + "/" + info.task_count);
                        patrolCountText.setText(info.patrol_site_log_count + "");
                        patrolMemberCountText.setText(info.patrol_member_count + "");
                        patrolSiteCountText.setText(info.patrol_site_count + "/" + info.site_count);
                        missCountText.setText(info.omission_site_log_count + "");
                        newProblemCountText.setText(info.create_problem_count + "");
                        handleProblemCountText.setText(info.handle_problem_count + "");
                        // An empty rank list shows the placeholder view, and the adapter still
                        // gets the empty list so old entries are cleared.
                        if (info.rankInfos.isEmpty()) {
                            rankEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            rankEmptyView.setVisibility(View.GONE);
                        }
                        rankTop3Adapter.setRankList(info.rankInfos);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    /** Same step as the zip in onRefresh: puts the rank list on the daily report. */
    static void applyDayList(ArrayList rankInfos, HttpResult result) {
        ((DailyReportInfo) result.data).rankInfos = rankInfos;
    }

    /**
     * The arrows only page the calendar; they rebuild the grid for daySecond's month shifted by
     * monthOffset and fetch that month's stamps if not yet recorded. The report itself changes
     * only when a day is tapped.
     */
    private void initCalendar() {
        calendarText = (TextView) findView(R.id.tv_calendar);
        findView(R.id.iv_pre_month).setOnClickListener(v -> {
            monthOffset--;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(daySecond * 1000);
            calendar.set(Calendar.DATE, 1);
            // The month is counted from daySecond's first day rather than from the page on screen,
            // which is why monthOffset accumulates across taps.
            calendar.add(Calendar.MONTH, monthOffset);
            long selectMonth = calendar.getTimeInMillis();
            calendarText.setText(DateUtils2.formatMillis(selectMonth, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(selectMonth, 0));
            if (monthFetchedMap.get(selectMonth) == null) {
                PatrolApiClient.getInstance().getMonthLogStamps(selectMonth/1000)
                        .subscribe(new DailyLogStampObserver(this, selectMonth));
            }
        });

        findView(R.id.iv_next_month).setOnClickListener(v -> {
            monthOffset ++;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(daySecond * 1000);
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, monthOffset);
            long selectMonth = calendar.getTimeInMillis();
            calendarText.setText(DateUtils2.formatMillis(selectMonth, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(selectMonth, 0));
            if (monthFetchedMap.get(selectMonth) == null) {
                PatrolApiClient.getInstance().getMonthLogStamps(selectMonth/1000)
                        .subscribe(new DailyLogStampRefreshObserver(this, selectMonth));
            }
        });

        findView(R.id.tv_calendar_help).setOnClickListener(v -> {
            BaseDialog dialog = new BaseDialog(this.context);
            dialog.setContentView(R.layout.dialog_calendar_tips);
            dialog.setClickIds(R.id.iv_close);
            dialog.setOnClickListener((d, which) -> d.dismiss());
            dialog.show();
        });

        // Cells from neighbouring months are made INVISIBLE rather than GONE so they keep their
        // slot in the 7-column grid and weekdays stay aligned.
        calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(
                R.layout.rv_item_calendar, dayList) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView dayText = helper.getView(R.id.tv_day);
                ImageView statusView = helper.getView(R.id.iv_status);
                statusView.setVisibility(View.GONE);
                if (item.isCurMonth) {
                    dayText.setVisibility(View.VISIBLE);
                    // DateUtils.isToday takes millis, while DayInfo.date is seconds.
                    if (DateUtils.isToday(item.date * 1000)) {
                        dayText.setText(context.getString(R.string.today));
                    } else {
                        dayText.setText(DateUtils2.formatSeconds(item.date, "d"));
                    }
                    LogStampInfo logStamp = logStampMap.get(item.date);
                    com.flyco.roundview.RoundViewDelegate delegate = dayText.getDelegate();
                    // The selected day always gets the top bar colour with white text, ahead of
                    // any stamp status.
                    if (daySecond == item.date) {
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        dayText.setTextColor(0xffffffff);
                    } else {
                        // A day with no stamp gets a white delegate colour and grey text. Status
                        // 2, 3 and 0 each pass their own calendar colour with white text; any
                        // other status keeps the plain look and also shows the status image.
                        if (logStamp == null) {
                            delegate.setBackgroundColor(0xffffffff);
                            dayText.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                        } else {
                            if (logStamp.status == 2) {
                                delegate.setBackgroundColor(
                                        ContextCompat.getColor(context, R.color.calendar_status_problem));
                                dayText.setTextColor(0xffffffff);
                            } else if (logStamp.status == 3) {
                                delegate.setBackgroundColor(
                                        ContextCompat.getColor(context, R.color.calendar_status_fixed));
                                dayText.setTextColor(0xffffffff);
                            } else if (logStamp.status == 0) {
                                delegate.setBackgroundColor(
                                        ContextCompat.getColor(context, R.color.calendar_status_miss));
                                dayText.setTextColor(0xffffffff);
                            } else {
                                delegate.setBackgroundColor(0xffffffff);
                                dayText.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setImageResource(R.color.top_bar_bg);
                            }
                        }
                    }
                } else {
                    dayText.setVisibility(View.INVISIBLE);
                }
            }
        };
        // A tap is taken only for a day of the shown month that is not already selected and whose
        // midnight is before now. Today therefore passes, while future days are ignored.
        calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo dayInfo = dayList.get(position);
            if (dayInfo.isCurMonth && dayInfo.date != daySecond &&
                    dayInfo.date < System.currentTimeMillis() / 1000) {
                daySecond = dayInfo.date;
                // The shown month now is daySecond's month, so the offset returns to 0 and later
                // arrow taps count from here.
                monthOffset = 0;
                calendarText.setText(DateUtils2.formatSeconds(daySecond, "yyyy-MM"));
                // Redraws every cell so the old and new selected days both change colour before
                // the report reloads.
                adapter.notifyDataSetChanged();
                refreshView.onRefresh();
            }
        });
        RecyclerView calendarRv = (RecyclerView) findView(R.id.rv_calendar);
        calendarRv.setLayoutManager(new GridLayoutManager(context, 7));
        calendarRv.setAdapter(calendarAdapter);
    }

    /**
     * Wires the top bar, the scope filter, the report counters and the rank list. Each counter
     * opens its list screen with the current daySecond and, where needed, scope, targetId and
     * period, read at click time. RepeatCallFilter drops rapid repeat clicks so a screen isn't
     * opened twice.
     */
    private void initTopBar() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.daily_report);
        ImageView shareImage = (ImageView) findView(R.id.iv_top_option);
        shareImage.setImageResource(R.drawable.top_bar_share);
        shareImage.setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                MobclickAgent.onEvent(context, "share_at_daily");
                Intent intent = new Intent(context, ReportShareActivity.class);
                intent.putExtra("scope", scope);
                intent.putExtra("period", period);
                intent.putExtra("targetId", targetId);
                // The share screen receives the day under the key "date_stamp", unlike the other
                // screens, which use "daySecond".
                intent.putExtra("date_stamp", daySecond);
                startActivity(intent);
            }
        });
        filterText = (TextView) findView(R.id.tv_filter);
        filterText.setOnClickListener(v -> {
            MobclickAgent.onEvent(context, "check_point_filter");
            // An existing department dialog is shown again; otherwise the loading dialog covers
            // the department request, which DailyDepartmentFilterObserver handles.
            if (departmentDialog != null) {
                departmentDialog.show();
            } else {
                loadingDialog.show(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance().getDepartments().compose(bindLifecycle())
                        .subscribe(new DailyDepartmentFilterObserver(this, loadingDialog));
            }
        });

        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        taskCountText = (TextView) findView(R.id.tv_task_count);
        patrolCountText = (TextView) findView(R.id.tv_patrol_count);
        patrolMemberCountText = (TextView) findView(R.id.tv_patrol_member_count);
        patrolSiteCountText = (TextView) findView(R.id.tv_patrol_site_count);
        missCountText = (TextView) findView(R.id.tv_miss_count);
        newProblemCountText = (TextView) findView(R.id.tv_new_problem_count);
        handleProblemCountText = (TextView) findView(R.id.tv_problem_handle_count);

        findView(R.id.layout_task_count).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                MobclickAgent.onEvent(context, "daily_task");
                Intent intent = new Intent(context, TaskListActivity.class);
                intent.putExtra("daySecond", daySecond);
                startActivity(intent);
            }
        });
        findView(R.id.layout_patrol_count).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, SiteLogHistoryListActivity.class);
                intent.putExtra("daySecond", daySecond);
                intent.putExtra("scope", scope);
                intent.putExtra("targetId", targetId);
                startActivity(intent);
            }
        });
        findView(R.id.layout_patrol_member_count).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, RankDetailActivity.class);
                intent.putExtra("period", period);
                intent.putExtra("scope", scope);
                intent.putExtra("targetId", targetId);
                intent.putExtra("daySecond", daySecond);
                startActivity(intent);
            }
        });
        findView(R.id.layout_patrol_site_count).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, SiteLogHistoryListActivity.class);
                intent.putExtra("daySecond", daySecond);
                intent.putExtra("scope", scope);
                intent.putExtra("targetId", targetId);
                startActivity(intent);
            }
        });
        // The missed-sites and task screens get only the day, not scope or targetId.
        findView(R.id.layout_miss_count).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, SiteLogMissListActivity.class);
                intent.putExtra("daySecond", daySecond);
                startActivity(intent);
            }
        });
        findView(R.id.layout_problem_new).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, ProblemListActivity.class);
                intent.putExtra("daySecond", daySecond);
                intent.putExtra("scope", scope);
                intent.putExtra("targetId", targetId);
                intent.putExtra("type", -1);
                startActivity(intent);
            }
        });
        findView(R.id.layout_problem_handle).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, ProblemRectifyListActivity.class);
                intent.putExtra("daySecond", daySecond);
                intent.putExtra("scope", scope);
                intent.putExtra("period", period);
                intent.putExtra("targetId", targetId);
                startActivity(intent);
            }
        });
        findView(R.id.tv_rank_detail).setOnClickListener(v -> {
            if (!RepeatCallFilter.isRepeatClick(v)) {
                Intent intent = new Intent(context, RankDetailActivity.class);
                intent.putExtra("period", period);
                intent.putExtra("scope", scope);
                intent.putExtra("targetId", targetId);
                intent.putExtra("daySecond", daySecond);
                startActivity(intent);
            }
        });
        rankEmptyView = findView(R.id.tv_rank_empty);
        rankRecyclerView = (RecyclerView) findView(R.id.rv_rank);
        // Three columns hold the top three ranks in one row.
        rankRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        rankTop3Adapter = new RankTop3Adapter(context);
        rankRecyclerView.setAdapter(rankTop3Adapter);
    }
}
