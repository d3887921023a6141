/*
 * Shows one patrol site: its details, its inspection items grouped by department, and its patrol
 * logs, filtered by a month calendar. onCreate takes either a SiteInfo or a SiteLogInfo from the
 * "info" extra and sets siteId; for a log it also preselects that log's day, then draws the month
 * grid, fetches the day statuses for that month and starts a refresh. onRefresh reloads the site
 * into SiteAdapter and resets log paging, and SiteAdapter's load-more listener calls loadLogs,
 * which groups each page of logs by day into dayLogs. The calendar, the adapter and the holders
 * share selectedDate, page, dayLogs and showLogs as activity fields, so changing the selected day
 * or the log toggle must also reset or redraw the list.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.ELVBaseAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.SpanTextBuilder;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DayLogInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SitePhotoVideoAdapter;
import com.dalbevik.patrol.ui.patrol.VoiceEditAdapter;
import com.dalbevik.patrol.ui.patrol.VoicePlayer;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 巡点详情
 * 可传入SiteInfo或SiteLogInfo
 */
public class SiteDetailActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView titleView;
    private AppBarLayout appBar;
    private RefreshView refreshView;
    private SwipeRefreshLayout swipeRefresh;
    private ExpandableListView listView;
    private SiteAdapter siteAdapter;

    /**
     * Site whose details, day stamps and logs are fetched; set once in onCreate from whichever
     * extra type arrived.
     */
    private long siteId;
    /**
     * One player shared by every voice list in the log rows, since each VoiceEditAdapter is given
     * this instance; onDestroy stops it.
     */
    private VoicePlayer audioPlayer;

    /**
     * Only read in onCreate and onRefresh; the first successful refresh sets it back to null.
     */
    private SiteLogInfo pendingLog;//从日志进入时传入的日志

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            SiteInfo site = (SiteInfo) data.getSerializableExtra("info");
            if (site != null) {
                titleView.setText(site.name);
                siteAdapter.setSite(site);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_detail);
        // The extra may be either type; anything else leaves siteId and selectedDate at 0.
        Serializable info = getIntent().getSerializableExtra("info");
        // initViews must run first because the branches below write to titleView, and initCalendar
        // creates monthText and calendarAdapter, which are used further down.
        initViews();
        initCalendar();
        if (info instanceof SiteInfo) {
            SiteInfo site = (SiteInfo) info;
            siteId = site.id;
            titleView.setText(site.name);
        } else if (info instanceof SiteLogInfo) {
            pendingLog = (SiteLogInfo) info;
            siteId = pendingLog.site_id;
            titleView.setText(pendingLog.site_name);
            //取日志所在当天零点的时间戳作为选中日期
            Calendar calendar = Calendar.getInstance();
            // The day comes from the first positive value among date_stamp, patrol_stamp and the
            // skip time, all in seconds; if none is set the calendar keeps the current time, so
            // today becomes the selected day.
            if (pendingLog.date_stamp > 0) {
                calendar.setTimeInMillis(pendingLog.date_stamp * 1000);
            } else if (pendingLog.patrol_stamp > 0) {
                calendar.setTimeInMillis(pendingLog.patrol_stamp * 1000);
            } else if (pendingLog.skip != null && pendingLog.skip.skip_stamp > 0) {
                calendar.setTimeInMillis(pendingLog.skip.skip_stamp * 1000);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Milliseconds are not cleared here, but the integer division by 1000 drops them, so
            // selectedDate is a whole second at local midnight and can equal a day cell's date in
            // the grid's equality check.
            selectedDate = calendar.getTimeInMillis() / 1000;
        }
        // The month offset is counted from the month of selectedDate, or of today when nothing is
        // selected, so it starts at zero.
        currentMonth = 0;
        //加载当月日历
        Calendar calendar = Calendar.getInstance();
        if (selectedDate == 0) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.setTimeInMillis(selectedDate * 1000);
        }
        // Moving a midnight time to day 1 gives a month start with no time of day; the month
        // buttons compute the same value, so loadedMonths can recognise a month that was already
        // fetched.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        final long monthStamp = calendar.getTimeInMillis();
        monthText.setText(DateUtils2.formatTime(monthStamp, "yyyy-MM"));
        // The grid is replaced at once; stamp colours arrive later and need only a
        // notifyDataSetChanged.
        calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStamp, 0));
        if (loadedMonths.get(monthStamp) == null) {
            // The API takes the month start in seconds, while the cache key stays in milliseconds.
            PatrolApiClient.getInstance().getSiteLogStamps(siteId, monthStamp / 1000)
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<LogStampInfo>> result) {
                        // The month is marked only on success, so a failed request is tried again
                        // the next time this month is shown.
                        loadedMonths.put(monthStamp, monthStamp);
                        for (LogStampInfo stampInfo : result.data) {
                            // Stamps are keyed by their day in seconds, the same key the grid's
                            // convert uses to look up a cell's status.
                            logStamps.put(stampInfo.date_stamp, stampInfo);
                        }
                        calendarAdapter.notifyDataSetChanged();
                    }
                });
        }
        // Starts the first site load; initViews registered this activity as refreshView's
        // listener.
        refreshView.onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Stops the voice player shared by all log rows before the superclass tears the activity
        // down.
        audioPlayer.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Page end and page start use the same string resource, so the analytics page opened in
        // onResume is the one closed here.
        MobclickAgent.onPageEnd(context.getString(R.string.view_point_history));
        MobclickAgent.onPause(context);
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Reached both from pull-to-refresh and from refreshView, since both have this activity as
        // listener; bindToLifecycle ties the request to the activity's lifecycle.
        PatrolApiClient.getInstance().getSiteDetail(siteId).compose(bindToLifecycle()).subscribe(new BaseSubscriber<HttpResult<SiteInfo>>() {
            @Override
            public void onNext(HttpResult<SiteInfo> result) {
                swipeRefresh.setRefreshing(false);
                refreshView.hide();
                SiteInfo site = result.data;
                titleView.setText(site.name);
                // setSite rebuilds the department groups, so the expand state kept on
                // DepartmentInfo objects resets on every refresh.
                siteAdapter.setSite(site);
                if (expandPending) {
                    //展开前两组
                    expandPending = false;
                    listView.expandGroup(0);
                    listView.expandGroup(1);
                }
                // Logs are dropped and page goes back to 1, so the load-more path fetches from the
                // first page again for the current selectedDate; the list is filled through
                // loadLogs, not here.
                dayLogs.clear();
                dayLogMap.clear();
                page = 1;
                // Both branches re-enable loading; the first also drops pendingLog, which has
                // already set the initial day.
                if (pendingLog != null) {
                    // 重新加载日志，同时将pendingLog改成null
                    siteAdapter.setHasMore(true);
                    pendingLog = null;
                } else {
                    siteAdapter.setHasMore(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On failure the refresh view shows the message that ApiException takes from the
                // error, and the swipe spinner stops so the user can pull again.
                refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(context.getString(R.string.view_point_history));
        MobclickAgent.onResume(context);
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(view -> onBackPressed());
        titleView = findView(R.id.tv_top_title);
        ImageView calendar = findView(R.id.iv_top_option);
        calendar.setImageResource(R.drawable.top_bar_calendar);
        // The calendar icon in the top bar only re-expands the app bar that holds the calendar;
        // the lambda reads appBar at click time, so assigning it on the next line is enough.
        calendar.setOnClickListener(view -> appBar.setExpanded(true));
        appBar = findView(R.id.appBarLayout);
        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        swipeRefresh = findView(R.id.refreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        listView = findView(R.id.elv);
        siteAdapter = new SiteAdapter(context);
        audioPlayer = new VoicePlayer();
        // Load-more asks for the current value of page, which loadLogs advances after each
        // successful page and which the refresh and day-click handlers set back to 1.
        siteAdapter.setLoadMoreListener(() -> loadLogs(page));
        listView.setAdapter(siteAdapter);
    }

    // 日历
    private TextView monthText;// 日历月份文字
    /**
     * Receives a month of DayInfo cells from getMonthDays; cells outside the month are drawn
     * invisible.
     */
    BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;

    private long selectedDate = 0L;//被选中的日期（秒数），0表示未选中
    private int currentMonth = 0;  // 显示月份相对基准月份的偏移

    /**
     * Day status for the calendar, keyed by the day's start in seconds; filled month by month and
     * never cleared, so switching back to a month keeps its colours.
     */
    LongSparseArray<LogStampInfo> logStamps = new LongSparseArray<>();
    /**
     * Month starts in milliseconds whose stamps were fetched successfully; only the key matters,
     * and the value repeats it.
     */
    LongSparseArray<Long> loadedMonths = new LongSparseArray<>();

    //日志相关

    private ArrayList<DayLogInfo> dayLogs = new ArrayList<>();
    /**
     * Maps a "yyyyMMdd" day string to its group in dayLogs, so logs for one day that arrive on
     * different pages join the same group.
     */
    private Map<String, DayLogInfo<SiteLogInfo>> dayLogMap = new HashMap<>();
    private int page = 1;//加载点位日志的页数，从1开始
    private boolean expandPending = false;//刷新完是否展开前两组

    /** 是否展示巡检记录 */
    private boolean showLogs = true;

    private void initCalendar() {
        monthText = findView(R.id.tv_calendar);
        // 上月
        findView(R.id.iv_pre_month).setOnClickListener(view -> {
            currentMonth--;
            Calendar calendar = Calendar.getInstance();
            if (selectedDate == 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.setTimeInMillis(selectedDate * 1000);
            }
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // Setting day 1 before adding months gives the exact month start that is used as the
            // loadedMonths key elsewhere.
            calendar.add(Calendar.MONTH, currentMonth);
            final long monthStamp = calendar.getTimeInMillis();
            monthText.setText(DateUtils2.formatTime(monthStamp, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStamp, 0));
            if (loadedMonths.get(monthStamp) == null) {
                // Stamps are requested only for months not yet loaded, and the subscriber is given
                // this month's start.
                PatrolApiClient.getInstance().getSiteLogStamps(siteId, monthStamp / 1000).subscribe(new SiteLogStampSubscriber(this, monthStamp));
            }
        });
        // 下月
        findView(R.id.iv_next_month).setOnClickListener(view -> {
            // Mirrors the previous-month handler, with the offset going up.
            currentMonth++;
            Calendar calendar = Calendar.getInstance();
            if (selectedDate == 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            } else {
                calendar.setTimeInMillis(selectedDate * 1000);
            }
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, currentMonth);
            long monthStamp = calendar.getTimeInMillis();
            monthText.setText(DateUtils2.formatTime(monthStamp, "yyyy-MM"));
            calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStamp, 0));
            if (loadedMonths.get(monthStamp) == null) {
                PatrolApiClient.getInstance().getSiteLogStamps(siteId, monthStamp / 1000).subscribe(new SiteLogStampSubscriberAlt(this, monthStamp));
            }
        });
        // 帮助
        findView(R.id.tv_calendar_help).setOnClickListener(v -> {
            // Tapping the view registered as the click id dismisses the tips dialog.
            BaseDialog dialog = new BaseDialog(context);
            dialog.setContentView(R.layout.dialog_calendar_tips);
            dialog.setClickIds(R.id.iv_close);
            dialog.setOnClickListener((dialogInterface, view) -> {
                dialogInterface.dismiss();
            });
            dialog.show();
        });

        // 日历
        calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView day = helper.getView(R.id.tv_day);
                ImageView status = helper.getView(R.id.iv_status);
                // The dot is hidden first because cells are reused; only the default status branch
                // shows it again.
                status.setVisibility(View.GONE);
                if (item.isCurMonth) {
                    day.setVisibility(View.VISIBLE);
                    // item.date is in seconds, while DateUtils.isToday expects milliseconds.
                    if (DateUtils.isToday(item.date * 1000)) {
                        day.setText(context.getString(R.string.today));
                    } else {
                        day.setText(DateUtils2.formatTime2(item.date, "d"));
                    }
                    LogStampInfo stampInfo = logStamps.get(item.date);
                    com.flyco.roundview.RoundViewDelegate delegate = day.getDelegate();
                    // Selection wins over status colours; a day with no stamp is plain white with
                    // grey text.
                    if (selectedDate == item.date) {
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        day.setTextColor(Color.WHITE);
                    } else if (stampInfo == null) {
                        delegate.setBackgroundColor(Color.WHITE);
                        day.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                    } else {
                        // Any status other than 0, 2 or 3 takes the default branch and gets a dot
                        // under the day.
                        switch (stampInfo.status) {
                            case 0:
                                //漏检
                                delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_miss));
                                day.setTextColor(Color.WHITE);
                                break;
                            case 2:
                                // 未整改
                                delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_problem));
                                day.setTextColor(Color.WHITE);
                                break;
                            case 3:
                                // 已整改
                                delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_fixed));
                                day.setTextColor(Color.WHITE);
                                break;
                            default:
                                // 有点位正常
                                delegate.setBackgroundColor(Color.WHITE);
                                day.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                                status.setVisibility(View.VISIBLE);
                                status.setImageResource(R.color.top_bar_bg);
                                break;
                        }
                    }
                } else {
                    // INVISIBLE keeps the cell's space, so the days of the month stay under the
                    // right weekday column.
                    day.setVisibility(View.INVISIBLE);
                }

            }
        };
        calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo item = calendarAdapter.getItem(position);
            if (item == null || !item.isCurMonth) {
                return;
            }
            // Only days that started before now can be picked, so today can be chosen but future
            // days are ignored; tapping the selected day again sets selectedDate back to 0, the
            // unselected state.
            if (item.date < System.currentTimeMillis() / 1000) {
                selectedDate = selectedDate == item.date ? 0 : item.date;
                // A picked day lies in the month on screen, which becomes the base month, so the
                // offset returns to zero; after a deselect the base is today's month, so the
                // offset is measured from it to the month on screen.
                Calendar now = Calendar.getInstance();
                Calendar shown = Calendar.getInstance();
                shown.setTimeInMillis(item.date * 1000);
                currentMonth = selectedDate != 0 ? 0 : (shown.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12
                        + shown.get(Calendar.MONTH) - now.get(Calendar.MONTH);
                adapter.notifyDataSetChanged();
                // The loaded logs belong to the old filter, so they are dropped and paging
                // restarts from page 1 for the new selectedDate.
                dayLogs.clear();
                dayLogMap.clear();
                page = 1;
                siteAdapter.setHasMore(true);
            }
        });
        RecyclerView rvCalendar = findView(R.id.rv_calendar);
        // Seven columns make each row one week.
        rvCalendar.setLayoutManager(new GridLayoutManager(context, 7));
        rvCalendar.setAdapter(calendarAdapter);
    }

    /**
     * Fetches one page of logs for siteId, filtered by selectedDate, and merges it into dayLogs.
     * The page argument is captured so that the response, not the request, advances the page
     * field; a page 1 response replaces everything.
     */
    public void loadLogs(final int page) {
        final long requestDate = selectedDate;
        PatrolApiClient.getInstance().getSiteLogs(siteId, requestDate, page).compose(bindToLifecycle()).subscribe(new BaseSubscriber<HttpResult<ArrayList<SiteLogInfo>>>() {
            @Override
            public void onNext(HttpResult<ArrayList<SiteLogInfo>> result) {
                swipeRefresh.setRefreshing(false);
                // A response for a day that is no longer selected is dropped.
                if (requestDate != selectedDate) {
                    return;
                }
                // Advances only on success, so a failed page is requested again with the same
                // number.
                SiteDetailActivity.this.page = page + 1;
                // Page 1 clears again here, which also drops anything added between the reset of
                // page and this response.
                if (page <= 1) {
                    dayLogs.clear();
                    dayLogMap.clear();
                }
                for (SiteLogInfo info : result.data) {
                    // Groups logs by the local calendar day of date_stamp, and groups keep the
                    // order in which their first log arrived: days A, A, B on page 1 and B, C on
                    // page 2 give groups A, B, C, with B holding two logs.
                    String day = DateUtils2.formatTime2(info.date_stamp, "yyyyMMdd");
                    DayLogInfo<SiteLogInfo> dayLog = dayLogMap.get(day);
                    if (dayLog == null) {
                        dayLog = new DayLogInfo<>();
                        dayLog.daySecond = info.date_stamp;
                        dayLogMap.put(day, dayLog);
                        dayLogs.add(dayLog);
                    }
                    dayLog.infos.add(info);
                }
                // More pages are offered only if the server reports one and this page was not
                // empty, so an empty page that still claims a next page ends paging.
                siteAdapter.setHasMore(result.hasNextPage && !result.data.isEmpty());
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // Marks the load-more row as failed; page is left unchanged, so a retry asks for
                // the same page.
                siteAdapter.setLoadFailed();
            }
        });
    }


    /**
     * Lays out groups as 0 site details, 1 inspection items by department, 2 the log section
     * header, then one group per dayLogs entry, and last whatever getLoadMoreCount adds. Group
     * index minus 3 is the dayLogs index throughout.
     */
    private class SiteAdapter extends ELVBaseAdapter {
        private SiteInfo site;
        private ArrayList<DepartmentInfo> departments = new ArrayList<>();

        SiteAdapter(Context context) {
            super(context);
        }

        /**
         * Rebuilds departments from the site's inspections in the order each department first
         * appears, except that the user's department from SharedPrefs goes to the front:
         * department ids 5, 7, 5, 9 with user department 9 become 9, 5, 7. Each department keeps
         * its inspections in their original order.
         */
        public void setSite(SiteInfo site) {
            this.site = site;
            departments.clear();
            long userDeptId = SharedPrefs.getLong("user_department_id");
            LongSparseArray<DepartmentInfo> map = new LongSparseArray<>();
            for (InspectionInfo inspection : site.inspections) {
                DepartmentInfo columnGroupInfo = map.get(inspection.department_id);
                if (columnGroupInfo == null) {
                    columnGroupInfo = new DepartmentInfo();
                    columnGroupInfo.id = inspection.department_id;
                    columnGroupInfo.name = inspection.department_name;
                    map.put(columnGroupInfo.id, columnGroupInfo);
                    if (columnGroupInfo.id == userDeptId) {
                        departments.add(0, columnGroupInfo);
                    } else {
                        departments.add(columnGroupInfo);
                    }
                }
                columnGroupInfo.inspections.add(inspection);
            }
            super.notifyDataSetChanged();
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int type) {
            // Type 1 covers the three fixed headers; every other type gets the date header.
            if (type == 1) {
                return new SiteGroupHolder(View.inflate(context, R.layout.elv_group_site_detail, null));
            }
            return new DateGroupHolder(View.inflate(context, R.layout.elv_group_site_detail_log_date, null));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group 0 returns the site for each of its three rows; the holder picks the field by
            // child position.
            if (groupPosition == 0) {
                return site;
            }
            if (groupPosition == 1) {
                return departments.get(childPosition);
            }
            // Group 2 has no children, and positions past dayLogs return null.
            if (groupPosition == 2) {
                return null;
            }
            groupPosition -= 3;
            if (groupPosition >= dayLogs.size()) {
                return null;
            }
            return dayLogs.get(groupPosition).infos.get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Until a site is loaded nothing is shown, matching getGroupCount.
            if (site == null) {
                return 0;
            }
            if (groupPosition == 0) {
                // Three rows: group name, address and remark.
                return 3;
            }
            if (groupPosition == 1) {
                return departments.size();
            }
            if (groupPosition == 2) {
                return 0;
            }
            // The trailing group has no children; it is checked before the offset is applied.
            if (groupPosition == getGroupCount() - 1) {
                return 0;
            }
            groupPosition -= 3;
            if (groupPosition >= dayLogs.size()) {
                return 0;
            }
            return dayLogs.get(groupPosition).infos.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // All three fixed headers bind to the site; SiteGroupHolder picks the title from
            // groupPosition.
            if (groupPosition < 3) {
                return site;
            }
            if (groupPosition == getGroupCount() - 1) {
                return null;
            }
            groupPosition -= 3;
            if (groupPosition >= dayLogs.size()) {
                return null;
            }
            return dayLogs.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (site == null) {
                return 0;
            } else if (showLogs) {
                // With two days of logs and getLoadMoreCount returning 1, this gives 2 + 3 + 1 = 6
                // groups, with the days at indexes 3 and 4.
                return dayLogs.size() + 3 + getLoadMoreCount();
            } else {
                // Hiding logs leaves only the fixed groups, so date groups and the trailing group
                // disappear.
                return 3;
            }
        }

        @Override
        public int getGroupType(int groupPosition) {
            // Checked before the last-group test, so with showLogs false group 2 stays a header
            // even though it is last.
            if (groupPosition < 3) {
                return 1;
            }
            if (groupPosition == getGroupCount() - 1) {
                // getGroupTypeCount() - 1 is 2, the type reserved for the trailing group.
                return getGroupTypeCount() - 1;
            }
            return 0;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int type) {
            // Child type 1 is a site detail row, 2 a department section and 0 a log row, matching
            // getChildType.
            if (type == 1) {
                return new SiteInfoChildHolder(View.inflate(context, R.layout.elv_child_site_detail, null));
            }
            if (type == 2) {
                return new SectionChildHolder(View.inflate(context, R.layout.elv_child_site_inspection_detail, null));
            }
            return new LogChildHolder(View.inflate(context, R.layout.elv_child_site_log_detail, null));
        }

        @Override
        protected boolean canTriggerLoadMore(int groupPosition, int childPosition) {
            // While logs are hidden no load-more is triggered, so paging pauses until the section
            // is shown again.
            if (!showLogs) {
                return false;
            }
            return super.canTriggerLoadMore(groupPosition, childPosition);
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return 1;
            }
            if (groupPosition == 1) {
                return 2;
            }
            // Every group from 2 on uses log rows.
            return 0;
        }

        @Override
        public int getChildTypeCount() {
            return 3;
        }

        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    private class SiteInfoChildHolder extends ELVChildHolder<SiteInfo> {
        private View cardLayout = getView(R.id.layout_card_item);
        private TextView nameLabel = getView(R.id.tv_name_label);
        private TextView nameView = getView(R.id.tv_name);
        private View divider = getView(R.id.iv_divider);

        SiteInfoChildHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind() {
            int dp5 = ImageUtils.dpToPx(5);
            // Row 0 gets the top card background and the last row the bottom one, so the three
            // rows draw as one card; the divider is hidden under the last row.
            if (childPosition == 0) {
                cardLayout.setBackgroundResource(R.drawable.card_item_bg_top);
                cardLayout.setPadding(dp5, ImageUtils.dpToPx(3), dp5, 0);
                divider.setVisibility(View.VISIBLE);
            } else if (isLastChild) {
                cardLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                cardLayout.setPadding(dp5, 0, dp5, ImageUtils.dpToPx(7));
                divider.setVisibility(View.GONE);
            } else {
                cardLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                cardLayout.setPadding(dp5, 0, dp5, 0);
                divider.setVisibility(View.VISIBLE);
            }
            // The hint stands in when group name, address or remark is empty, since TextView shows
            // its hint for empty text.
            if (childPosition == 0) {
                nameLabel.setText(context.getString(R.string.grouping));
                nameView.setText(data.group_name);
                nameView.setHint(context.getString(R.string.default_group));
            } else if (childPosition == 1) {
                nameLabel.setText(context.getString(R.string.point_location));
                nameView.setText(data.address);
                nameView.setHint(context.getString(R.string.no));
            } else {
                nameLabel.setText(context.getString(R.string.remark_message));
                nameView.setText(data.remark);
                nameView.setHint(context.getString(R.string.no));
            }
        }
    }

    private class SectionChildHolder extends ELVChildHolder<DepartmentInfo> {
        private ImageView expandIcon;
        private TextView nameView;
        private BaseQuickAdapter<InspectionInfo, BaseViewHolder> inspectionAdapter;
        private RecyclerView recyclerView;

        SectionChildHolder(View itemView) {
            super(itemView);
            // The expand flag lives on the DepartmentInfo, so it follows the data when the holder
            // is reused for another department; bind redraws this row in place.
            getView(R.id.layout_section).setOnClickListener(view -> {
                data.isExpand = !data.isExpand;
                bind();
            });
            expandIcon = getView(R.id.iv_expand);
            nameView = getView(R.id.tv_name);
            recyclerView = getView(R.id.rv);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setNestedScrollingEnabled(false);
            inspectionAdapter = new BaseQuickAdapter<InspectionInfo, BaseViewHolder>(R.layout.rv_item_site_detail_inspection) {
                @Override
                protected void convert(BaseViewHolder helper, InspectionInfo item) {
                    ImageView divider = helper.getView(R.id.iv_divider);
                    TextView name = helper.getView(R.id.tv_name);
                    TextView tutorial = helper.getView(R.id.tv_tutorial);
                    // The click id is registered only once per item view, since convert runs again
                    // on every rebind.
                    if (!helper.getChildClickViewIds().contains(R.id.tv_tutorial)) {
                        helper.addOnClickListener(R.id.tv_tutorial);
                    }
                    if (helper.getAdapterPosition() == 0) {
                        divider.setVisibility(View.GONE);
                    } else {
                        divider.setVisibility(View.VISIBLE);
                    }
                    name.setText(item.name);
                    if (item.tutorial_id == 0) {
                        tutorial.setVisibility(View.GONE);
                    } else {
                        tutorial.setVisibility(View.VISIBLE);
                    }
                }
            };
            inspectionAdapter.setOnItemChildClickListener((adapter, view, position) -> {
                Intent intent = new Intent(context, TutorialDetailActivity.class);
                // position indexes data.inspections of the department bound at click time, the
                // same list bind gave to replaceData.
                intent.putExtra("tutorial_id", data.inspections.get(position).tutorial_id);
                startActivity(intent);
            });
            recyclerView.setAdapter(inspectionAdapter);
        }

        @Override
        public void bind() {
            // The header shows the department name followed by its inspection count, for example
            // Name(4).
            nameView.setText(String.format("%s(%d)", data.name, data.inspections.size()));
            if (data.isExpand) {
                expandIcon.setRotation(90);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                expandIcon.setRotation(0);
                recyclerView.setVisibility(View.GONE);
            }
            inspectionAdapter.replaceData(data.inspections);
        }
    }

    private class DateGroupHolder extends ELVGroupHolder<DayLogInfo> {

        private TextView dateView;

        DateGroupHolder(View itemView) {
            super(itemView);
            dateView = getView(R.id.tv_date);
        }

        @Override
        public void bind() {
            // Date groups are expanded again whenever they are bound, so a day's logs stay open.
            if (!expanded) {
                listView.expandGroup(groupPosition);
            }
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            long millis = data.daySecond * 1000;
            calendar.setTimeInMillis(millis);
            // The year is left out for days in the current year.
            if (year == calendar.get(Calendar.YEAR)) {
                dateView.setText(DateUtils2.formatTime(millis, "M/d"));
            } else {
                dateView.setText(DateUtils2.formatTime(millis, "yyyy/M/d"));
            }
        }
    }

    class SiteGroupHolder extends ELVGroupHolder<SiteInfo> implements View.OnClickListener {
        final SiteDetailActivity activity = SiteDetailActivity.this;
        private ImageView dividerView, expandIcon;
        private TextView nameView;
        private View deleteView, editView;

        SiteGroupHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            dividerView = getView(R.id.iv_divider);
            expandIcon = getView(R.id.iv_expand);
            nameView = getView(R.id.tv_name);
            deleteView = getView(R.id.tv_delete);
            deleteView.setOnClickListener(this);
            editView = getView(R.id.tv_edit);
            editView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            // Buttons are hidden first because the holder is reused for all three headers; only
            // group 0, for a site that is not deleted and when PatrolUtils.canEditSite is true,
            // shows them again.
            deleteView.setVisibility(View.GONE);
            editView.setVisibility(View.GONE);
            if (groupPosition == 0) {
                nameView.setText(context.getString(R.string.point_info));
                if (data.delete_time > 0) {
                    SpanTextBuilder builder = new SpanTextBuilder(context.getString(R.string.point_had_deleted));
                    builder.setTextSize(15);
                    builder.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                    nameView.append(builder);
                } else if (PatrolUtils.canEditSite()) {
                    deleteView.setVisibility(View.VISIBLE);
                    editView.setVisibility(View.VISIBLE);
                }
                if (expanded) {
                    dividerView.setVisibility(View.GONE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }
            } else if (groupPosition == 1) {
                nameView.setText(context.getString(R.string.inspection_project));
                if (expanded) {
                    dividerView.setVisibility(View.GONE);
                } else {
                    dividerView.setVisibility(View.VISIBLE);
                }
            } else {
                // For the log section, expanded mirrors showLogs rather than the list's state,
                // since this group has no children and its arrow shows whether logs are shown.
                expanded = showLogs;
                nameView.setText(context.getString(R.string.inspection_relate_info));
                dividerView.setVisibility(View.GONE);
            }
            if (expanded) {
                expandIcon.setRotation(90);
            } else {
                expandIcon.setRotation(0);
            }
        }

        @Override
        public void onClick(View view) {
            if (view == itemView) {
                // Group 2 flips showLogs and redraws, which changes the group count instead of
                // expanding anything.
                if (groupPosition == 2) {
                    showLogs = !showLogs;
                    siteAdapter.notifyDataSetChanged();
                } else {
                    // Assigns and tests in one step: the flipped flag decides whether to expand or
                    // collapse.
                    if (expanded = !expanded) {
                        listView.expandGroup(groupPosition);
                    } else {
                        listView.collapseGroup(groupPosition);
                    }
                }
            }
            // The repeat filter runs after the header toggle, so rapid header taps are not
            // filtered but the delete and edit buttons are.
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return;
            }
            if (view == deleteView) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.delete_point));
                dialog.setContent(context.getString(R.string.confirm_delete_point));
                dialog.setPositiveButton(context.getString(R.string.delete), () -> {
                    loadingDialog.show(context.getString(R.string.deleting));
                    // The delete request is tied to the activity lifecycle and is handed the
                    // loading dialog shown just before it.
                    PatrolApiClient.getInstance().deleteSite(data.id).compose(bindToLifecycle()).subscribe(new SiteDeleteSubscriber(this, loadingDialog));
                    return true;
                });
                dialog.show();
            } else if (view == editView) {
                Intent intent = new Intent(context, SiteEditActivity.class);
                intent.putExtra("info", data);
                // Request code 1 brings the edited site back through onActivityResult.
                startActivityForResult(intent, 1);
            }
        }
    }

    private class LogChildHolder extends ELVChildHolder<SiteLogInfo> implements View.OnClickListener {
        private ImageView expandIcon, avatarView;
        private TextView memberNameView, addressView;
        private RoundTextView statusView;
        private com.flyco.roundview.RoundViewDelegate statusDelegate;
        private RecyclerView logRecycler;
        private RVAdapter<InspectionLog> inspectionAdapter;
        private View skipLayout;
        private TextView reasonView;
        private TextView remarkView;
        RecyclerView photoRecycler;
        SitePhotoVideoAdapter photoAdapter;

        LogChildHolder(View itemView) {
            super(itemView);
            getView(R.id.layout_expand).setOnClickListener(view1 -> {
                // Only logs marked canExpand open; the flag is stored on the log, so it survives
                // reuse of the holder.
                if (data.canExpand) {
                    data.isExpand = !data.isExpand;
                    bind();
                }
            });
            expandIcon = getView(R.id.iv_expand);
            avatarView = getView(R.id.iv_avatar);
            memberNameView = getView(R.id.tv_member_name);
            addressView = getView(R.id.tv_address);
            addressView.setOnClickListener(this);
            statusView = getView(R.id.tv_status);
            statusDelegate = statusView.getDelegate();
            logRecycler = getView(R.id.rv);
            logRecycler.setLayoutManager(new LinearLayoutManager(context));
            logRecycler.setNestedScrollingEnabled(false);
            inspectionAdapter = new RVAdapter<InspectionLog>(context) {
                @NonNull
                @Override
                public RVHolder<InspectionLog> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new InspectionLogHolder(inflater.inflate(R.layout.elv_child_inspection_log_detail, parent, false));
                }
            };
            logRecycler.setAdapter(inspectionAdapter);
            skipLayout = getView(R.id.layout_skip);
            reasonView = getView(R.id.tv_reason);
            remarkView = getView(R.id.tv_remark);
            photoRecycler  = getView(R.id.rv_photo_video);
            photoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
            photoRecycler.addItemDecoration(PatrolUtils.createDivider(context, 10));
            photoRecycler.setNestedScrollingEnabled(false);
            photoAdapter = new SitePhotoVideoAdapter(context);
            photoRecycler.setAdapter(photoAdapter);
        }

        @Override
        public void bind() {
            if (data.canExpand) {
                expandIcon.setVisibility(View.VISIBLE);
                if (data.isExpand) {
                    expandIcon.setRotation(90);
                    logRecycler.setVisibility(View.VISIBLE);
                } else {
                    expandIcon.setRotation(0);
                    logRecycler.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space for logs that can't expand.
                expandIcon.setVisibility(View.INVISIBLE);
                logRecycler.setVisibility(View.GONE);
            }
            ImageUtils.loadRelativeImage(avatarView, data.patrol_member_avatar);
            memberNameView.setText(data.patrol_member_name);
            // An empty address hides the line and with it the tap target that opens the map.
            if (TextUtils.isEmpty(data.patrol_address)) {
                addressView.setVisibility(View.GONE);
            } else {
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(context.getString(R.string.position) + "：" + data.patrol_address);
            }

            // Reset on every bind; only an expanded skipped log shows it again.
            skipLayout.setVisibility(View.GONE);
            // A patrol time wins over skip data. Among problems, 0 means normal, a fix count equal
            // to the problem count (2 of 2) means fixed, and anything else, such as 1 of 2, is an
            // exception in red.
            if (data.patrol_stamp > 0) {
                if (data.inspection_problem_count == 0) {
                    statusView.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm " + context.getString(R.string.state_normal)));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                } else if (data.inspection_fix_count == data.inspection_problem_count) {
                    statusView.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm " + context.getString(R.string.state_fixed)));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                } else {
                    statusView.setText(DateUtils2.formatTime2(data.patrol_stamp, "HH:mm " + context.getString(R.string.exception)));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.red_ff));
                }
            } else if (data.skip != null) {
                statusView.setText(DateUtils2.formatTime2(data.skip.skip_stamp, "HH:mm " + context.getString(R.string.finish_point)));
                statusDelegate.setBackgroundColor(0xFFB2B2B2);
                if (data.isExpand) {
                    skipLayout.setVisibility(View.VISIBLE);
                    // Skip types 1, 2 and 3 have their own reason text; any other value falls back
                    // to the other-reasons text.
                    if (data.skip.type == 1) {
                        reasonView.setText(context.getString(R.string.missing_hardware));
                    } else if (data.skip.type == 2) {
                        reasonView.setText(context.getString(R.string.hardware_damaged));
                    } else if (data.skip.type == 3) {
                        reasonView.setText(R.string.assign_other_task);
                    } else {
                        reasonView.setText(context.getString(R.string.other_reasons));
                    }
                    remarkView.setText(data.skip.remark);
                    // Only the skip's photos are passed; the video and signature lists are empty.
                    photoAdapter.setData(data.skip.photoFiles, new ArrayList(), new ArrayList());
                    if (photoAdapter.getItemCount() == 0) {
                        photoRecycler.setVisibility(View.GONE);
                    } else {
                        photoRecycler.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // A log that was neither patrolled nor skipped counts as missed and shows no time.
                statusView.setText("--:--  " + context.getString(R.string.miss_inspection));
                statusDelegate.setBackgroundColor(0xFFB2B2B2);
            }

            // The inspection list is always filled; whether it is visible was decided above from
            // canExpand and isExpand.
            inspectionAdapter.setData(data.inspection_logs);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (v == addressView) {
                // A log with both coordinates at 0 has no usable location, so the tap is ignored.
                if (data.patrol_latitude == 0 && data.patrol_longitude == 0) {
                    return;
                }
                // The map screen receives the location as a LatLng plus the address text.
                LatLng location = new LatLng(data.patrol_latitude, data.patrol_longitude);
                Intent intent = new Intent(context, LocationShowActivity.class);
                intent.putExtra("location", location);
                intent.putExtra("address", data.patrol_address);
                startActivity(intent);
            }
        }

        private class InspectionLogHolder extends RVHolder<InspectionLog> {
            TextView nameView;
            RoundTextView statusView;
            TextView valueView;
            RecyclerView optionList;
            BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;
            View detailLayout;
            TextView remarkView;
            RecyclerView checkList;
            BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> checkAdapter;
            RecyclerView photoList;
            SitePhotoVideoAdapter photoAdapter;
            RecyclerView voiceList;
            VoiceEditAdapter voiceAdapter;

            InspectionLogHolder(View itemView) {
                super(itemView);
                nameView = getView(R.id.tv_name);
                statusView = getView(R.id.tv_status);
                valueView = getView(R.id.tv_value);
                optionList = getView(R.id.rv_option);
                optionList.setLayoutManager(new LinearLayoutManager(context));
                optionList.setNestedScrollingEnabled(false);
                optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_option) {
                    @Override
                    protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                        TextView nameView = helper.getView(R.id.tv_name);
                        nameView.setText(item.description);
                    }
                };
                optionList.setAdapter(optionAdapter);

                detailLayout = getView(R.id.layout_detail);
                remarkView = getView(R.id.tv_remark);
                checkList = getView(R.id.rv_check);
                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
                flexboxLayoutManager.setAlignItems(2);
                checkList.setLayoutManager(flexboxLayoutManager);
                checkList.setNestedScrollingEnabled(false);
                checkAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_check) {
                    @Override
                    protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                        TextView nameView = helper.getView(R.id.tv_name);
                        nameView.setText(item.description);
                    }
                };
                checkList.setAdapter(checkAdapter);
                photoList = getView(R.id.rv_photo_video);
                photoList.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
                photoList.addItemDecoration(PatrolUtils.createDivider(context, 10));
                photoList.setNestedScrollingEnabled(false);
                photoAdapter = new SitePhotoVideoAdapter(context);
                photoList.setAdapter(photoAdapter);

                voiceList = getView(R.id.rv_voice);
                voiceList.setLayoutManager(new LinearLayoutManager(context));
                voiceList.addItemDecoration(PatrolUtils.createSmallDivider(context));
                voiceList.setNestedScrollingEnabled(false);
                voiceAdapter = new VoiceEditAdapter(context);
                // Every voice adapter uses the activity's single player.
                voiceAdapter.setPlayer(audioPlayer);
                voiceList.setAdapter(voiceAdapter);
            }

            @Override
            public void bind() {
                nameView.setText(info.inspection_name);
                com.flyco.roundview.RoundViewDelegate statusDelegate = statusView.getDelegate();
                // normal == 1 is checked first, so an item marked normal shows normal whatever its
                // situation; otherwise situation 1 means fixed and anything else awaits repair.
                if (info.normal == 1) {
                    statusView.setText(context.getString(R.string.state_normal));
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_normal_bg_light));
                } else if (info.situation == 1) {
                    statusView.setText(context.getString(R.string.state_fixed));
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_normal_bg_light));
                } else {
                    statusView.setText(context.getString(R.string.to_be_repaired));
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
                    statusDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_exception_bg_light));
                }

                if (info.canExpand) {
                    // Tracks whether any part inside detailLayout has content; the value text and
                    // the option list never change it.
                    boolean hideDetailLayout = true;

                    // 问题类型及数值
                    if (info.isEditValue() && !TextUtils.isEmpty(info.value)) {
                        valueView.setVisibility(View.VISIBLE);
                        valueView.setText(info.value);
                    } else {
                        valueView.setVisibility(View.GONE);
                    }

                    // 单选多选
                    if (info.isSingleChoice() || info.isMultiChoice()) {
                        optionList.setVisibility(View.VISIBLE);
                        ArrayList<InspectionOptionLog> checkedOptions = new ArrayList<>();
                        // Only checked options are listed; unchecked choices are left out.
                        for (InspectionOptionLog optionLog : info.option_logs) {
                            if (optionLog.isChecked()) {
                                checkedOptions.add(optionLog);
                            }
                        }
                        optionAdapter.replaceData(checkedOptions);
                    } else {
                        optionList.setVisibility(View.GONE);
                    }

                    // 备注
                    if (TextUtils.isEmpty(info.remark)) {
                        remarkView.setVisibility(View.GONE);
                    } else {
                        hideDetailLayout = false;
                        remarkView.setVisibility(View.VISIBLE);
                        remarkView.setText(info.remark);
                    }

                    // 检查项
                    if (info.isDevice()) {
                        // Device items list their checked check items; an empty result hides the
                        // list and doesn't count as detail.
                        ArrayList<InspectionOptionLog> checkedItems = new ArrayList<>();
                        for (InspectionOptionLog itemLog : info.option_logs) {
                            if (itemLog.isChecked()) {
                                checkedItems.add(itemLog);
                            }
                        }
                        checkAdapter.replaceData(checkedItems);
                        if (checkedItems.isEmpty()) {
                            checkList.setVisibility(View.GONE);
                        } else {
                            hideDetailLayout = false;
                            checkList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        checkList.setVisibility(View.GONE);
                    }

                    // 图片视频
                    photoAdapter.setData(info.photoFiles, info.videoFiles, info.signatureFiles);
                    if (photoAdapter.getItemCount() == 0) {
                        photoList.setVisibility(View.GONE);
                    } else {
                        hideDetailLayout = false;
                        photoList.setVisibility(View.VISIBLE);
                    }

                    // 语音
                    voiceAdapter.setData(info.voiceFiles);
                    if (info.voiceFiles.isEmpty()) {
                        voiceList.setVisibility(View.GONE);
                    } else {
                        hideDetailLayout = false;
                        voiceList.setVisibility(View.VISIBLE);
                    }

                    // With no remark, no checked items, no media and no voice the flag stays true
                    // and the whole detail block is hidden.
                    if (hideDetailLayout) {
                        detailLayout.setVisibility(View.GONE);
                    } else {
                        detailLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Items that can't expand show only their name and status.
                    valueView.setVisibility(View.GONE);
                    optionList.setVisibility(View.GONE);
                    detailLayout.setVisibility(View.GONE);
                }
            }


        }
    }
}
