/*
 * Shows the sites whose patrol was missed on one chosen day, as a paged list, with a month
 * calendar for choosing that day. selectedDaySecond holds the day as epoch seconds at local
 * midnight. It sets the list title, the highlighted calendar cell and the day sent to
 * getSiteMissLogs. Choosing a calendar day replaces it, resets the calendar month and reloads page
 * 1. Per-day log stamps gather in stampsByDate across every month viewed, and fetchedMonths keeps
 * a month from being requested twice. onCreate needs initViews and initCalendar to have run first,
 * because it uses the views and calendarAdapter they create.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.site.TipsShowActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

public class SiteLogMissListActivity extends SwipeBackActivity {
    /**
     * Epoch seconds of the chosen day's start; 0 means no "daySecond" extra was passed, and
     * onCreate then replaces it with today's midnight.
     */
    private long selectedDaySecond = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_log_history_list);
        selectedDaySecond = getIntent().getLongExtra("daySecond", selectedDaySecond);
        // Both init methods must run before the code below, which writes to calendarTitleView,
        // calendarAdapter, titleView and recyclerView.
        initViews();
        initCalendar();
        monthOffset = 0;
        final Calendar c = Calendar.getInstance();
        // With no day passed in, the time is cut to midnight, so a launch at 14:35 selects today
        // at 00:00:00.000, divided down to seconds.
        if (selectedDaySecond == 0) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            selectedDaySecond = c.getTimeInMillis() / 1000L;
        } else {
            c.setTimeInMillis(selectedDaySecond * 1000L);
        }
        // Moving to the 1st keeps the midnight time of day, so the month key is midnight on the
        // 1st, in milliseconds. For a selected 17th this is the 1st of the same month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        final long monthMillis = c.getTimeInMillis();
        calendarTitleView.setText(DateUtils2.formatTime(monthMillis, "yyyy-MM"));
        calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthMillis, monthOffset));
        // A month is marked as fetched only in onNext, so a failed request leaves no mark and the
        // month is asked for again on a later visit.
        if (fetchedMonths.get(monthMillis) == null) {
            PatrolApiClient.getInstance()
                    .getLogStamps(2, 0L, monthMillis / 1000L)
                    .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>>() {
                        @Override
                        public void onNext(HttpResult<ArrayList<LogStampInfo>> httpResult) {
                            fetchedMonths.put(monthMillis, monthMillis);
                            // Stamps are keyed by date_stamp, and the calendar cells look them up
                            // by DayInfo.date, so both must be day-start seconds for a cell to
                            // find its stamp.
                            for (LogStampInfo stamp : httpResult.data) {
                                stampsByDate.put(stamp.date_stamp, stamp);
                            }
                            // The whole grid is redrawn because any visible cell may have just
                            // gained a stamp.
                            calendarAdapter.notifyDataSetChanged();
                        }
                    });
        }
        titleView.setText(DateUtils2.formatTime2(selectedDaySecond,
                context.getString(R.string.site_log_miss_y_m_d)));
        (logAdapter = new BaseQuickAdapter<SiteLogInfo, BaseViewHolder>(R.layout.rv_item_site_log) {
            @Override
            protected void convert(BaseViewHolder helper, SiteLogInfo item) {
                if (helper instanceof SiteLogViewHolder) {
                    SiteLogViewHolder viewHolder = (SiteLogViewHolder) helper;
                    viewHolder.siteLog = item;
                    viewHolder.bind();
                }
            }

            @Override
            protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
                // Every default row is created as SiteLogViewHolder, so the instanceof check in
                // convert passes for normal log rows.
                return new SiteLogViewHolder(getItemView(R.layout.rv_item_site_log, parent));
            }
        })
                .setOnItemClickListener((adapter, view, position) -> {
                    SiteLogInfo item = (SiteLogInfo) adapter.getItem(position);
                    // A position with no item, such as a footer, opens nothing.
                    if (item == null) {
                        return;
                    }
                    MobclickAgent.onEvent(context, "check_point_history");
                    // The detail screen gets a SiteInfo that carries only the site's id and name.
                    SiteInfo siteInfo = new SiteInfo();
                    siteInfo.id = item.site_id;
                    siteInfo.name = item.site_name;
                    Intent intent = new Intent();
                    intent.setClass(context, SiteDetailActivity.class);
                    intent.putExtra("info", siteInfo);
                    startActivity(intent);
                });
        // Load-more asks for pageIndex, which loadLogs moves past each page that loads.
        logAdapter.setOnLoadMoreListener(() -> loadLogs(pageIndex), recyclerView);
        recyclerView.setAdapter(logAdapter);
        // The tips screen opens on every launch for as long as the stored "tips_site_history" flag
        // reads false.
        if (SharedPrefs.getBoolean("tips_site_history") == false) {
            Intent intent = new Intent(context, TipsShowActivity.class);
            intent.putExtra("layoutId", R.layout.activity_tips_site_history);
            startActivity(intent);
        }
        // Starts the first load through the refresh listener set on refreshView in initViews,
        // which calls loadLogs(1).
        refreshView.onRefresh();
    }

    /**
     * Number of months between the calendar's shown month and the selected day's month; it goes
     * back to 0 whenever a day is chosen.
     */
    private int monthOffset = 0;
    /**
     * The calendar adapter's list. The click handler reads days.get(position), so it depends on
     * this being the list the adapter shows.
     */
    private ArrayList<DayInfo> days = new ArrayList<>();
    BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;
    /**
     * Day-start seconds mapped to that day's stamp. Entries pile up across the months viewed and
     * are never cleared.
     */
    LongSparseArray<LogStampInfo> stampsByDate = new LongSparseArray<>();
    /**
     * Used as a set of month keys (first-of-month millis); each value equals its key.
     */
    LongSparseArray<Long> fetchedMonths = new LongSparseArray<>();

    private void initCalendar() {
        calendarTitleView = (TextView) findView(R.id.tv_calendar);
        //上一月
        findView(R.id.iv_pre_month).setOnClickListener(v -> {
            // The target month is rebuilt each time from the selected day plus the running offset.
            // After two clicks here, offset -2 shows the month two before the selected day's
            // month.
            monthOffset--;

            final Calendar c = Calendar.getInstance();
            if (selectedDaySecond == 0) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            } else {
                c.setTimeInMillis(selectedDaySecond * 1000L);
            }
            // The day is set to the 1st before adding months, so every month key is the 1st of its
            // month and no end-of-month clamping can shift it.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, monthOffset);

            final long monthMillis = c.getTimeInMillis();
            calendarTitleView.setText(DateUtils2.formatTime(monthMillis, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthMillis, 0));
            if (fetchedMonths.get(monthMillis) == null) {
                // Months that are not cached are requested here, and the result goes to
                // SiteLogMissStampLoader with this listener and the month key.
                PatrolApiClient.getInstance()
                        .getLogStamps(2, 0L, monthMillis / 1000L)
                        .subscribe(new SiteLogMissStampLoader(this, monthMillis));
            }
        });
        //下一月
        findView(R.id.iv_next_month).setOnClickListener(v -> {
            // Same as the previous-month handler, but the offset moves one month forward.
            monthOffset++;
            final Calendar c = Calendar.getInstance();
            if (selectedDaySecond == 0) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            } else {
                c.setTimeInMillis(selectedDaySecond * 1000L);
            }
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, monthOffset);

            final long monthMillis = c.getTimeInMillis();
            calendarTitleView.setText(DateUtils2.formatTime(monthMillis, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthMillis, 0));
            if (fetchedMonths.get(monthMillis) == null) {
                // Months that are not cached are requested here, and the result goes to
                // SiteLogMissStampFetcher with this listener and the month key.
                PatrolApiClient.getInstance()
                        .getLogStamps(2, 0L, monthMillis / 1000L)
                        .subscribe(new SiteLogMissStampFetcher(this, monthMillis));
            }
        });
        //提示
        findView(R.id.tv_calendar_help).setOnClickListener(v -> {
            BaseDialog baseDialog = new BaseDialog(context);
            baseDialog.setContentView(R.layout.dialog_calendar_tips);
            baseDialog.setClickIds(R.id.iv_close);
            baseDialog.setOnClickListener((dialog, which) -> dialog.dismiss());
            baseDialog.show();
        });
        calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar, days) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView roundTextView = (RoundTextView) helper.getView(R.id.tv_day);
                final ImageView statusView = helper.getView(R.id.iv_status);
                // The status icon is hidden first because holders are reused, so an icon from an
                // earlier cell must not carry over.
                statusView.setVisibility(View.GONE);
                if (item.isCurMonth) {
                    roundTextView.setVisibility(View.VISIBLE);
                    // The current date shows the "today" label instead of its day number.
                    if (DateUtils.isToday(item.date * 1000L)) {
                        roundTextView.setText(context.getString(R.string.today));
                    } else {
                        roundTextView.setText(DateUtils2.formatTime2(item.date, "d"));
                    }
                    final LogStampInfo stamp = stampsByDate.get(item.date);
                    final RoundViewDelegate RVDelegate = roundTextView.getDelegate();
                    // Cell colours follow a fixed order: the selected day wins, then days with no
                    // stamp stay white with grey text, and only then does the stamp's status
                    // choose a colour.
                    if (selectedDaySecond == item.date) {
                        RVDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));//选中的那天
                        roundTextView.setTextColor(0xFFFFFFFF);
                    } else if (stamp == null) {//无日志
                        RVDelegate.setBackgroundColor(0xffffffff);
                        roundTextView.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                    } else {
                        // Statuses 2, 3 and 0 each fill the cell with their own colour resource
                        // and white text. Any other status keeps a white cell and shows the status
                        // icon.
                        switch (stamp.status) {
                            case 2:
                                RVDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_problem));
                                roundTextView.setTextColor(0xFFFFFFFF);
                                break;
                            case 3:
                                RVDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_fixed));
                                roundTextView.setTextColor(0xFFFFFFFF);
                                break;
                            case 0:
                                RVDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_miss));
                                roundTextView.setTextColor(0xFFFFFFFF);
                                break;
                            default:
                                RVDelegate.setBackgroundColor(0xffffffff);
                                roundTextView.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                                statusView.setVisibility(View.VISIBLE);
                                statusView.setImageResource(R.color.top_bar_bg);
                                break;
                        }
                    }
                } else {
                    // Days from the next or previous month use INVISIBLE rather than GONE, so the
                    // cell still takes up its place and the seven weekday columns stay in line.
                    roundTextView.setVisibility(View.INVISIBLE);
                }
            }
        };
        calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo day = days.get(position);
            // Only shown-month days that started before now can be picked. Today's midnight is
            // already past, so today can be chosen and later days cannot.
            if (day.isCurMonth && (day.date < System.currentTimeMillis() / 1000L)) {
                // Tapping the day that is already selected does nothing, which avoids a needless
                // reload.
                if (selectedDaySecond != day.date) {
                    selectedDaySecond = day.date;
                    titleView.setText(DateUtils2.formatTime2(selectedDaySecond,
                            context.getString(R.string.site_log_miss_y_m_d)));
                    // The chosen day lies in the month on screen, so that month becomes the new
                    // base and the offset drops back to 0.
                    monthOffset = 0;
                    adapter.notifyDataSetChanged();

                    // Reloads the list from page 1 for the new day and closes the calendar.
                    refreshView.onRefresh();
                    calendarLayout.setVisibility(View.GONE);
                }
            }
        });
        RecyclerView rv = (RecyclerView) findView(R.id.rv_calendar);
        // Seven columns, one per weekday, so each row of the grid is a week.
        rv.setLayoutManager(new GridLayoutManager(context, 7));
        // The grid sits inside the calendar layout and does not scroll by itself.
        rv.setNestedScrollingEnabled(false);
        rv.setAdapter(calendarAdapter);
    }

    private TextView titleView;
    private RecyclerView recyclerView;
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View calendarLayout;
    private TextView calendarTitleView;

    private void initViews() {
        //返回
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        titleView = (TextView) findView(R.id.tv_top_title);
        //日历
        ImageView iv_calendar = (ImageView) findView(R.id.iv_top_option);
        iv_calendar.setImageResource(R.drawable.top_bar_calendar);
        // The top-bar calendar button shows or hides the calendar panel.
        iv_calendar.setOnClickListener(view -> {
            if (calendarLayout.getVisibility() == View.VISIBLE) {
                calendarLayout.setVisibility(View.GONE);
            } else {
                calendarLayout.setVisibility(View.VISIBLE);
            }
        });
        calendarLayout = findView(R.id.layout_calendar);
        calendarLayout.setVisibility(View.GONE);
        // This screen has no filter, so its control is hidden.
        findView(R.id.tv_filter).setVisibility(View.GONE);

         /*列表*/
        refreshView = (RefreshView) findView(R.id.refreshView);
        // Both the refresh view and the swipe gesture reload the first page for the selected day.
        refreshView.setOnRefreshListener(() -> loadLogs(1));
        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> loadLogs(1));
        recyclerView = (RecyclerView) findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    private BaseQuickAdapter<SiteLogInfo, BaseViewHolder> logAdapter;
    private ArrayList<SiteLogInfo> siteLogs = new ArrayList<>();
    /**
     * Next page to request for load-more; it starts at 1 and loadLogs sets it to page + 1 after
     * each success.
     */
    private int pageIndex = 1;

    /**
     * Fetches one page of missed-site logs for selectedDaySecond. Page 1 or lower replaces
     * siteLogs, and any higher page is added after the rows already held.
     */
    public void loadLogs(int page) {

        PatrolApiClient.getInstance()
                .getSiteMissLogs(selectedDaySecond, page)
                .compose(bindToLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteLogInfo>>>() {
                    @Override
                    public void onNext(final HttpResult<ArrayList<SiteLogInfo>> httpResult) {
                        swipeRefreshLayout.setRefreshing(false);
                        // After page 3 loads, the next load-more asks for page 4.
                        pageIndex = page + 1;
                        if (page <= 1) {
                            siteLogs.clear();
                        }
                        siteLogs.addAll(httpResult.data);
                        logAdapter.replaceData(siteLogs);
                        // An empty page counts as the end even if the server reports more pages,
                        // so load-more cannot keep asking for empty pages.
                        boolean hasNextPage = httpResult.hasNextPage && !httpResult.data.isEmpty();
                        if (hasNextPage) {
                            logAdapter.loadMoreComplete();
                        } else {
                            logAdapter.loadMoreEnd();
                        }
                        // The empty view is judged on the whole list, not on this page alone.
                        if (siteLogs.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        swipeRefreshLayout.setRefreshing(false);
                        // If a first-page failure leaves no rows, the failure view with its
                        // message replaces them. If rows are already held, they stay and only a
                        // toast appears. A failure on a later page only marks load-more as failed.
                        if (page <= 1) {
                            if (siteLogs.isEmpty()) {
                                refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
                            } else {
                                refreshView.hide();
                                ToastUtils.showToast(ApiException.getErrorMessage(t));
                            }
                        } else {
                            logAdapter.loadMoreFail();
                        }
                    }
                });
    }

    /**
     * Holds the row's views once, so bind only has to write the fields of the current siteLog.
     */
    private class SiteLogViewHolder extends BaseViewHolder {
        private SiteLogInfo siteLog;
        private ImageView avatarView;
        private TextView memberNameView;
        private TextView siteNameView;
        private RoundTextView statusView;
        private RoundViewDelegate statusDelegate;

        public SiteLogViewHolder(View view) {
            super(view);
            avatarView = getView(R.id.iv_avatar);
            memberNameView = getView(R.id.tv_member_name);
            siteNameView = getView(R.id.tv_name);
            statusView = getView(R.id.tv_status);
            // The delegate is kept so bind can reach it without looking it up again.
            statusDelegate = statusView.getDelegate();
        }

        public void bind() {
            ImageUtils.loadRelativeImage(avatarView, siteLog.patrol_member_avatar);
            memberNameView.setText(siteLog.patrol_member_name);
            siteNameView.setText(siteLog.site_name);
            siteNameView.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
            // Every row here is a missed inspection, so the status always shows a placeholder time
            // with the miss label and the fixed grey value, never a real time.
            statusView.setText("--:--  " + context.getString(R.string.miss_inspection));
            statusDelegate.setBackgroundColor(0xffb2b2b2);
        }
    }
}
