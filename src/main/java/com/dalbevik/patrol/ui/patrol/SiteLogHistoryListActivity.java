/*
 * Shows one day's patrol logs for a scope (2 for the organization-wide filter, 1 for a department,
 * anything else for a member) and a target id, with a month calendar for picking the day. onCreate
 * reads daySecond, scope and targetId from the intent, points the working stamps and marks maps at
 * the cache for that scope, renders the selected day's month, fetches its stamps, and then
 * triggers the first log load. The calendar adapter colours days from stamps, and marks records
 * which months were already fetched so that navigating back to them skips the request. loadLogs
 * fills logs page by page, and SiteLogViewHolder renders each entry and opens its detail screen.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.site.TipsShowActivity;
import com.dalbevik.patrol.ui.task.TaskTempDetailActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

public class SiteLogHistoryListActivity extends SwipeBackActivity {

    private TextView titleView;
    TextView filterView;
    private View calendarLayout;
    private TextView calendarText;
    BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;
    private RecyclerView recyclerView;
    private BaseQuickAdapter<SiteLogInfo, BaseViewHolder> logAdapter;
    RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;

    MultiChoiceDialog<DepartmentInfo> departmentDialog;


    /**
     * Per-scope caches: stamp maps are keyed by day in epoch seconds, mark maps by the month's
     * first day in milliseconds. The department maps hold one stamps/marks pair per department id.
     */
    LongSparseArray<LogStampInfo> allStamps = new LongSparseArray<>();
    LongSparseArray<Long> allMarks = new LongSparseArray<>();
    LongSparseArray<LogStampInfo> memberStamps = new LongSparseArray<>();
    LongSparseArray<Long> memberMarks = new LongSparseArray<>();
    LongSparseArray<LongSparseArray<LogStampInfo>> departmentStamps = new LongSparseArray<>();
    LongSparseArray<LongSparseArray<Long>> departmentMarks = new LongSparseArray<>();


    /**
     * The day being viewed, as local midnight in epoch seconds; 0 means none was given, and
     * onCreate replaces it with today's midnight.
     */
    long selectedDaySecond = 0;
    /**
     * Number of months the calendar is shifted from the month of selectedDaySecond; negative
     * values are earlier months.
     */
    int monthOffset = 0;

    private ArrayList<DayInfo> days = new ArrayList<>();
    /**
     * Working references that point at one of the per-scope caches; the calendar adapter and the
     * stamp loads read and write through them.
     */
    LongSparseArray<LogStampInfo> stamps = new LongSparseArray<>();
    LongSparseArray<Long> marks = new LongSparseArray<>();

    private ArrayList<SiteLogInfo> logs = new ArrayList<>();
    /**
     * Next page to request on load more; loadLogs sets it to one past the page that just arrived.
     */
    private int page = 1;
    /**
     * Defaults to 2 when the intent carries no scope.
     */
    int scope = 2;
    long targetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_log_history_list);


        Intent intent = getIntent();
        selectedDaySecond = intent.getLongExtra("daySecond", selectedDaySecond);
        scope = intent.getIntExtra("scope", scope);
        targetId = intent.getLongExtra("targetId", targetId);

        initTopBar();
        initCalendar();

        if (scope == 2) {
            filterView.setText(context.getString(R.string.all_data_filter));
            stamps = allStamps;
            marks = allMarks;

            // For scope 2 the target is always the user's organization id, whatever the extra
            // held.
            targetId = SharedPrefs.getLong("user_org_id");
        } else if (scope == 1) {
            // Falls back to the user's own department name when the id has no name in
            // DepartmentDao.
            String name = DepartmentDao.findNameById(targetId);
            if (TextUtils.isEmpty(name)) {
                filterView.setText(SharedPrefs.getString("user_department_name"));
            } else {
                filterView.setText(name);
            }
            // The department scope keeps the fresh maps created with the fields and registers them
            // under this department id.
            departmentStamps.put(targetId, stamps);
            departmentMarks.put(targetId, marks);

        } else {
            filterView.setText(R.string.my_record);

            // A zero member id means the current user. A different member hides the filter, and
            // updateTitle then uses the personal-record title.
            if (targetId == 0) {
                targetId = SharedPrefs.getLong("user_member_id");
            } else if (targetId != SharedPrefs.getLong("user_member_id")) {
                filterView.setVisibility(View.GONE);
            }

            stamps = memberStamps;
            marks = memberMarks;

        }


        monthOffset = 0;
        Calendar calendar = Calendar.getInstance();
        // Without a day from the intent, today at local midnight is used, for example 15 March
        // 14:30 becomes 15 March 00:00:00.000, stored in seconds.
        if (selectedDaySecond == 0) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            selectedDaySecond = calendar.getTimeInMillis() / 1000;
        } else {
            calendar.setTimeInMillis(selectedDaySecond * 1000);
        }
        // c is the first day of that month at the same time of day, in milliseconds; it is the key
        // for marks and is sent to getLogStamps divided into seconds.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        final long c = calendar.getTimeInMillis();
        calendarText.setText(DateUtils2.formatTime(c, "yyyy-MM"));
        calendarAdapter.replaceData(PatrolUtils.getMonthDays(c, monthOffset));

        // A month's stamps are fetched once; on success the month is marked and each stamp is
        // stored by date_stamp, so convert can look it up by DayInfo.date.
        if (marks.get(c) == null) {
            final LongSparseArray<Long> marksAtRequest = marks;
            final LongSparseArray<LogStampInfo> stampsAtRequest = stamps;
            PatrolApiClient.getInstance()
                    .getLogStamps(scope, targetId, c / 1000)
                    .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>>() {
                        @Override
                        public void onNext(HttpResult<ArrayList<LogStampInfo>> httpResult) {
                            if (marks != marksAtRequest || stamps != stampsAtRequest) {
                                return;
                            }
                            marks.put(c, c);
                            for (LogStampInfo stampInfo : httpResult.data) {
                                stamps.put(stampInfo.date_stamp, stampInfo);
                            }
                            calendarAdapter.notifyDataSetChanged();
                        }
                    });
        }

        updateTitle();

        logAdapter = new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_site_log) {
            @Override
            protected void convert(BaseViewHolder helper, SiteLogInfo item) {
                // Every holder comes from onCreateDefViewHolder as a SiteLogViewHolder, so the
                // check lets each row be set up through bind.
                if (helper instanceof SiteLogViewHolder) {
                    SiteLogViewHolder holder = (SiteLogViewHolder) helper;
                    holder.logInfo = item;
                    holder.bind();
                }
            }

            @Override
            protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
                return new SiteLogViewHolder(getItemView(R.layout.rv_item_site_log, parent));
            }
        };
        // Load more requests the page stored in page, which loadLogs advances after every success.
        logAdapter.setOnLoadMoreListener(() -> loadLogs(page), recyclerView);
        recyclerView.setAdapter(logAdapter);


        // The tips screen opens each time until the tips_site_history preference is set.
        if (!SharedPrefs.getBoolean("tips_site_history")) {
            Intent showIntent = new Intent(context, TipsShowActivity.class);
            showIntent.putExtra("layoutId", R.layout.activity_tips_site_history);
            startActivity(showIntent);
        }

        // Triggers the first refresh; initTopBar sets refreshView's refresh listener to load page
        // 1.
        refreshView.onRefresh();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pair onPageStart in onResume with onPageEnd here under the same page name.
        MobclickAgent.onPageEnd(context.getString(R.string.view_point_history));
        MobclickAgent.onPause(context);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(context.getString(R.string.view_point_history));
        MobclickAgent.onResume(context);
    }

    private void initTopBar() {
        findCachedView(R.id.iv_top_back)
                .setOnClickListener(view -> onBackPressed());
        titleView = findCachedView(R.id.tv_top_title);

        ImageView optionView = findCachedView(R.id.iv_top_option);
        optionView.setImageResource(R.drawable.top_bar_calendar);
        // The calendar icon toggles the calendar panel, which starts hidden.
        optionView.setOnClickListener(v -> {
            if (calendarLayout.getVisibility() == View.VISIBLE) {
                calendarLayout.setVisibility(View.GONE);
            } else {
                calendarLayout.setVisibility(View.VISIBLE);
            }
        });

        calendarLayout = findCachedView(R.id.layout_calendar);
        calendarLayout.setVisibility(View.GONE);

        filterView = findCachedView(R.id.tv_filter);
        filterView.setOnClickListener(view -> {
            MobclickAgent.onEvent(context, "check_point_filter");
            // While departmentDialog is null, every tap fetches the department list again; once
            // the dialog exists, it is simply reopened.
            if (departmentDialog == null) {
                loadingDialog.show(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance().getDepartments()
                        .compose(bindLifecycle())
                        .subscribe(new DepartmentFilterSubscriber(this, loadingDialog));
            } else {
                departmentDialog.show();
            }
        });


        refreshView = findCachedView(R.id.refreshView);
        refreshView.setEmptyTips(getString(R.string.tips_site_log_history_empty));
        // The refresh view and pull-to-refresh both restart from page 1.
        refreshView.setOnRefreshListener(() -> loadLogs(1));

        refreshLayout = findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(() -> loadLogs(1));

        recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private void updateTitle() {
        // Another member's records get the personal-record title and every other case gets the
        // plain dated title; both are formatted from selectedDaySecond.
        if (scope == 0 && targetId != SharedPrefs.getLong("user_member_id")) {
            titleView.setText(DateUtils2.formatTime2(selectedDaySecond, context.getString(R.string.personal_inspection_record)));
        } else {
            titleView.setText(DateUtils2.formatTime2(selectedDaySecond, context.getString(R.string.inspection_record_y_m_d)));
        }
    }


    private void initCalendar() {
        calendarText = findCachedView(R.id.tv_calendar);
        findCachedView(R.id.iv_pre_month)
                .setOnClickListener(v -> {
                    // Each arrow rebuilds the shown month from selectedDaySecond plus the
                    // accumulated offset, not from the previous month; for example, 15 March with
                    // offset -1 gives 1 February.
                    monthOffset--;

                    Calendar calendar = Calendar.getInstance();
                    if (selectedDaySecond == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    } else {
                        calendar.setTimeInMillis(selectedDaySecond * 1000);
                    }
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, monthOffset);
                    long c = calendar.getTimeInMillis();
                    calendarText.setText(DateUtils2.formatTime(c, "yyyy-MM"));
                    // Offset 0 is passed because the month shift is already built into c.
                    calendarAdapter.replaceData(PatrolUtils.getMonthDays(c, 0));

                    // Only months with no mark are requested; the response goes to
                    // SiteLogHistoryStampLoader together with this month's key.
                    if (marks.get(c) == null) {
                        PatrolApiClient.getInstance()
                                .getLogStamps(scope, targetId, c / 1000)
                                .subscribe(new SiteLogHistoryStampLoader(this, c));
                    }
                });
        findCachedView(R.id.iv_next_month)
                .setOnClickListener(v -> {
                    monthOffset++;

                    Calendar calendar = Calendar.getInstance();
                    if (selectedDaySecond == 0) {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                    } else {
                        calendar.setTimeInMillis(selectedDaySecond * 1000);
                    }
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, monthOffset);
                    long c = calendar.getTimeInMillis();
                    calendarText.setText(DateUtils2.formatTime(c, "yyyy-MM"));
                    calendarAdapter.replaceData(PatrolUtils.getMonthDays(c, 0));

                    // Same as the previous-month path, except that the response goes to
                    // SiteLogHistoryStampFetcher.
                    if (marks.get(c) == null) {
                        PatrolApiClient.getInstance()
                                .getLogStamps(scope, targetId, c / 1000)
                                .subscribe(new SiteLogHistoryStampFetcher(this, c));
                    }
                });
        findCachedView(R.id.tv_calendar_help)
                .setOnClickListener(view -> {

                    BaseDialog dialog = new BaseDialog(context);
                    dialog.setContentView(R.layout.dialog_calendar_tips);
                    dialog.setClickIds(R.id.iv_close);
                    dialog.setOnClickListener((d, clickViewId) -> d.dismiss());
                    dialog.show();
                });

        // Built over days, which the click listener indexes by position.
        calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar, days) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView dayView = helper.getView(R.id.tv_day);
                ImageView statusView = helper.getView(R.id.iv_status);

                // The status icon is always hidden; only the day label's fill and text colour
                // carry state.
                statusView.setVisibility(View.GONE);

                // Cells from neighbouring months are INVISIBLE rather than GONE, so the
                // seven-column grid keeps its alignment.
                if (item.isCurMonth) {
                    dayView.setVisibility(View.VISIBLE);
                    if (DateUtils.isToday(item.date * 1000L)) {
                        dayView.setText(context.getString(R.string.today));
                    } else {
                        dayView.setText(DateUtils2.formatTime2(item.date, "d"));
                    }

                    LogStampInfo stampInfo = stamps.get(item.date);

                    RoundViewDelegate delegate = dayView.getDelegate();
                    // The selected day is coloured first. Other days with a stamp entry get the
                    // calendar_status_miss fill, and days without one stay white with grey text.
                    if (selectedDaySecond == item.date) {
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        dayView.setTextColor(Color.WHITE);
                    } else {
                        if (stampInfo == null) {
                            delegate.setBackgroundColor(Color.WHITE);
                            dayView.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                        } else {
                            delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_miss));
                            dayView.setTextColor(Color.WHITE);
                        }
                    }

                } else {
                    dayView.setVisibility(View.INVISIBLE);
                }
            }
        };
        calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo dayInfo = days.get(position);

            // Ignores cells from other months and days whose midnight is not yet past. Today can
            // still be chosen: at 10:00, today's midnight is ten hours behind now, while
            // tomorrow's is still ahead.
            if (!dayInfo.isCurMonth) return;

            if (dayInfo.date >= System.currentTimeMillis() / 1000) return;

            // Tapping the day already selected does nothing; a new day resets monthOffset, redraws
            // the grid, reloads the logs and closes the panel.
            if (selectedDaySecond != dayInfo.date) {
                selectedDaySecond = dayInfo.date;

                updateTitle();

                monthOffset = 0;
                adapter.notifyDataSetChanged();

                refreshView.onRefresh();

                calendarLayout.setVisibility(View.GONE);
            }
        });

        RecyclerView calendarView = findCachedView(R.id.rv_calendar);
        calendarView.setLayoutManager(new GridLayoutManager(context, 7));
        calendarView.setNestedScrollingEnabled(false);
        calendarView.setAdapter(calendarAdapter);
    }


    /**
     * Requests one page of logs for the current scope, target and day. Page 1 or lower replaces
     * the list and later pages append; for example, a successful loadLogs(1) sets page to 2, so
     * the next load more asks for page 2.
     */
    public void loadLogs(int pageIndex) {
        PatrolApiClient.getInstance()
                .getSiteLogs(scope, targetId, selectedDaySecond, pageIndex)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteLogInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteLogInfo>> httpResult) {
                        refreshLayout.setRefreshing(false);
                        page = pageIndex + 1;

                        if (pageIndex <= 1) logs.clear();
                        logs.addAll(httpResult.data);
                        logAdapter.replaceData(logs);

                        // Load more stays open only when the server reports another page and this
                        // page was not empty; an empty page ends it even if hasNextPage is set.
                        if (httpResult.hasNextPage && !httpResult.data.isEmpty()) {
                            logAdapter.loadMoreComplete();
                        } else {
                            logAdapter.loadMoreEnd();
                        }

                        if (logs.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);

                        // A failed first page shows the error in place of the list when nothing is
                        // loaded; otherwise the old rows stay and the message is toasted. A failed
                        // later page marks the load more as failed.
                        if (pageIndex <= 1) {
                            if (logs.isEmpty()) {
                                refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                            } else {
                                refreshView.hide();
                                ToastUtils.showToast(ApiException.getErrorMessage(e));
                            }
                        } else {
                            logAdapter.loadMoreFail();
                        }
                    }
                });
    }


    /**
     * Binds one SiteLogInfo row; convert sets logInfo before calling bind, and the click handler
     * reads the same field.
     */
    private class SiteLogViewHolder extends BaseViewHolder implements View.OnClickListener {

        private SiteLogInfo logInfo;

        private ImageView avatarView;
        private TextView memberNameView;
        private TextView siteNameView;
        private RoundTextView statusView;
        private RoundViewDelegate statusDelegate;

        public SiteLogViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            avatarView = getView(R.id.iv_avatar);
            memberNameView = getView(R.id.tv_member_name);
            siteNameView = getView(R.id.tv_name);

            statusView = getView(R.id.tv_status);
            statusDelegate = statusView.getDelegate();
        }

        public void bind() {
            ImageUtils.loadRelativeImage(avatarView, logInfo.patrol_member_avatar);
            memberNameView.setText(logInfo.patrol_member_name);

            // site_id 0 marks a temporary task, which gets its own label and accent colour and
            // opens the task detail instead of the site detail.
            if (logInfo.site_id == 0) {
                siteNameView.setText(context.getString(R.string.temporary_task));
                siteNameView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
            } else {
                siteNameView.setText(logInfo.site_name);
                siteNameView.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
            }

            // A positive patrol_stamp means the site was patrolled. No problems shows as normal,
            // all problems fixed as fixed (3 of 3), and anything less as exception in red (2 of
            // 3). Without a patrol_stamp, a skip record shows its time as finished; otherwise the
            // row shows --:-- as missed.
            if (logInfo.patrol_stamp > 0) {
                if (logInfo.inspection_problem_count == 0) {
                    // 正常
                    statusView.setText(DateUtils2.formatTime2(logInfo.patrol_stamp, "HH:mm ") + context.getString(R.string.state_normal));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                } else {
                    // 异常
                    if (logInfo.inspection_fix_count == logInfo.inspection_problem_count) {
                        statusView.setText(DateUtils2.formatTime2(logInfo.patrol_stamp, "HH:mm ") + context.getString(R.string.state_fixed));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    } else {
                        statusView.setText(DateUtils2.formatTime2(logInfo.patrol_stamp, "HH:mm ") + context.getString(R.string.exception));
                        statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.red_ff));
                    }
                }
            } else {
                if (logInfo.skip != null) {
                    statusView.setText(DateUtils2.formatTime2(logInfo.skip.skip_stamp, "HH:mm ") + context.getString(R.string.finish_point));
                    statusDelegate.setBackgroundColor(0xffb2b2b2);
                } else {
                    statusView.setText("--:--  " + context.getString(R.string.miss_inspection));
                    statusDelegate.setBackgroundColor(0xffb2b2b2);
                }

            }
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }

            if (v == itemView) {
                Intent intent = new Intent();
                if (logInfo.site_id == 0) {
                    intent.setClass(context, TaskTempDetailActivity.class);
                    intent.putExtra("task_id", logInfo.task_id);
                } else {
                    // Only site openings are counted in analytics; the whole SiteLogInfo is passed
                    // under the info extra.
                    MobclickAgent.onEvent(context, "check_point_history");

                    intent.setClass(context, SiteDetailActivity.class);
                    intent.putExtra("info", logInfo);
                }
                startActivity(intent);
            }
        }
    }
}
