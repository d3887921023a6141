/*
 * Lists sites from a monthly danger report for one selected month, either by problem count or by
 * patrol count, switched by tapping the filter label. Each fetched `MonthlyReportDangerInfo` is
 * cached by its month's start in seconds. Switching the list type or returning to a month
 * therefore reuses the cache instead of calling the API. A year grid of months lets the user move
 * between years and pick a past month. Picking one changes `daySecond`, and `onRefresh` then loads
 * or reuses that month's info.
 */
package com.dalbevik.patrol.ui.report.monthly;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportDangerInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 该页面用于展示隐患巡查点
 */
public class DangerSiteActivity extends SwipeBackActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Only 0 and 1 occur; the filter toggle flips between them.
     */
    private int reportType;// 0巡查 1隐患
    /**
     * Start of the selected month in seconds; also the key into `infoCache`.
     */
    private long daySecond;// 日期
    /**
     * Despite the name, the arrow handlers add this to the year, counting years away from
     * `daySecond`'s year. It is reset to 0 when a month is picked.
     */
    private int monthOffset;// 选择日历时将当前选中的设置为0
    /**
     * The same list instance is given to `calendarAdapter`, and the click handler reads positions
     * from it.
     */
    private ArrayList<DayInfo> days;
    /**
     * Keyed by `daySecond`; holds both the problem and patrol lists for that month.
     */
    private LongSparseArray<MonthlyReportDangerInfo> infoCache;
    private TextView calendarText;
    private BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;
    private TextView filterText;
    private RefreshView refreshView;
    private View emptyView;
    private RecyclerView siteRecycler;
    private BaseQuickAdapter<MonthlyReportDangerInfo.Item,
            BaseViewHolder> siteAdapter;

    public DangerSiteActivity() {
        this.daySecond = 0;
        this.monthOffset = 0;
        this.days = new ArrayList<>();
        this.infoCache = new LongSparseArray<>();
        this.reportType = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_monthly_danger_site);
        this.reportType = this.getIntent().getIntExtra("type", reportType);
        this.daySecond = this.getIntent().getLongExtra("daySecond", daySecond);
        MonthlyReportDangerInfo intentInfo = (MonthlyReportDangerInfo)
                this.getIntent().getSerializableExtra("info");
        // The passed-in info is cached only with a nonzero `daySecond`, because that value is its
        // key.
        if (intentInfo != null && daySecond != 0) {
            this.infoCache.put(daySecond, intentInfo);
        }
        this.initViews();
        this.initCalendar();
        if (this.reportType == 1) {
            this.filterText.setText(getString(R.string.exception_count_more));
        } else {
            this.filterText.setText(getString(R.string.patrol_count_less));
        }
        // Without a date from the intent, this defaults to the first of the current month at
        // midnight. Milliseconds are not cleared, but the division by 1000 drops them.
        if (this.daySecond == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long millis = calendar.getTimeInMillis();
            this.daySecond = millis / 1000L;
        }
        this.calendarText.setText(DateUtils2
                .formatTime2(this.daySecond, "yyyy"));
        // `calendarAdapter` already wraps `days` at this point, so filling it here fills the grid.
        this.days
                .addAll(PatrolUtils.getYearMonths(this.daySecond
                        * 1000L, 0));
        this.refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Captured so the cache write inside the async `map` uses the month requested, even if
        // `daySecond` changes meanwhile.
        final long daySecondTemp = this.daySecond;
        MonthlyReportDangerInfo info = this.infoCache.get(daySecondTemp);
        // On a cache hit no request is made; on a miss the response's data is stored in the cache
        // before being emitted.
        Observable<MonthlyReportDangerInfo> observable = info == null ?
                PatrolApiClient.getInstance()
                        .getMonthlyDangerInfo(daySecondTemp)
                        .map(result -> {
                            infoCache.put(daySecondTemp, result.data);
                            return result.data;
                        }) :
                Observable.just(info);
        observable.subscribe(new BaseSubscriber<MonthlyReportDangerInfo>() {

            @Override
            public void onNext(MonthlyReportDangerInfo data) {
                refreshView.hide();
                // Both lists come from the same info, so toggling the type needs no new fetch once
                // the month is cached.
                if (reportType == 1) {
                    siteAdapter.replaceData(data.problem);
                } else {
                    siteAdapter.replaceData(data.patrol);
                }
                if (siteAdapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The superclass handles the error first, then the refresh view shows the
                // extracted message.
                super.onError(e);
                refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
            }
        });
    }


    private void initViews() {
        this.findView(R.id.iv_top_back).setOnClickListener(view -> onBackPressed());
        ((TextView) this.findView(R.id.tv_top_title)).setText(R.string.exception_site);
        this.filterText = this.findView(R.id.tv_filter);
        this.filterText.setOnClickListener(view -> {
            MobclickAgent.onEvent(context, "check_point_filter");
            // Flips 0 and 1, updates the label and reloads from the cache or the network.
            reportType = reportType == 1 ? 0 : 1;
            if (reportType == 1) {
                filterText.setText(getString(R.string.exception_count_more));
            } else {
                filterText.setText(getString(R.string.patrol_count_less));
            }
            refreshView.onRefresh();
        });
        this.refreshView = this.findView(R.id.refreshView);
        this.refreshView.setOnRefreshListener(this);
        this.emptyView = this.findView(R.id.tv_empty);
        this.siteRecycler = this.findView(R.id.rv_site);
        this.siteRecycler.setLayoutManager(new LinearLayoutManager(context));
        this.siteAdapter = new BaseQuickAdapter<MonthlyReportDangerInfo.Item,
                BaseViewHolder>(
                R.layout.rv_item_report_monthly_exception_site) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder,
                                   MonthlyReportDangerInfo.Item item) {
                ImageView divider = (ImageView) holder.getView(R.id
                        .iv_divider);
                TextView name = (TextView) holder.getView(R.id.tv_name);
                TextView count = (TextView) holder.getView(R.id.tv_count);
                ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                // The first row's divider is indented 13dp and every other row 38dp.
                if (holder.getAdapterPosition() == 0) {
                    marginLayoutParams.leftMargin = ImageUtils.dpToPx(13);
                } else {
                    marginLayoutParams.leftMargin = ImageUtils.dpToPx(38);
                }
                divider.setLayoutParams(marginLayoutParams);
                name.setText(item.name);
                // The count wording follows the current `reportType`, so a toggle relabels every
                // row.
                if (reportType == 1) {
                    count.setText(
                            getString(R.string.report_monthly_exception_site_problem_count, item.count));
                } else {
                    count.setText(
                            getString(R.string.report_monthly_exception_site_patrol_count, item.count));
                }
            }
        };
        this.siteRecycler.setAdapter(this.siteAdapter);
    }

    private void initCalendar() {
        this.calendarText = this.findView(R.id.tv_calendar);
        this.findView(R.id.iv_pre_month).setOnClickListener(view -> {
            // Moves the shown year back by one relative to `daySecond`'s year. `daySecond` itself
            // is unchanged, so no new data is loaded until a month is picked.
            monthOffset--;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(daySecond * 1000L);
            // Jumps to day 1 of the year before shifting. For example, with `monthOffset` -2 the
            // grid shows January 1st two years before `daySecond`'s year.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.YEAR, monthOffset);
            long timeInMillis = calendar.getTimeInMillis();
            calendarText.setText(DateUtils2.formatTime(timeInMillis, "yyyy"));
            calendarAdapter.replaceData(PatrolUtils
                    .getYearMonths(timeInMillis, 0));
        });
        this.findView(R.id.iv_next_month).setOnClickListener(view -> {
            monthOffset++;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(daySecond * 1000L);
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.add(Calendar.YEAR, monthOffset);
            long timeInMillis = calendar.getTimeInMillis();
            calendarText.setText(DateUtils2.formatTime(timeInMillis, "yyyy"));
            calendarAdapter.replaceData(PatrolUtils
                    .getYearMonths(timeInMillis, 0));
        });
        this.calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>
                (R
                        .layout.rv_item_calendar, days) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView dayText = helper.getView(R.id.tv_day);
                ImageView logStamp = helper.getView(R.id.iv_status);
                logStamp.setVisibility(View.GONE);
                // A month name is taken from the resource array by adapter position; entries
                // without `isCurMonth` are kept invisible so the layout does not collapse.
                if (item.isCurMonth) {
                    dayText.setVisibility(View.VISIBLE);
                    dayText.setText(getResources().getStringArray(R.array
                            .month_string_array)[helper.getAdapterPosition()]);
                    /* 设置日历选中状态 */
                    RoundViewDelegate delegate = dayText.getDelegate();
                    // Highlighted only when the cell's date equals `daySecond` exactly, so the
                    // selection shows only in its own year's grid.
                    if (daySecond == item.date) {
                        delegate.setBackgroundColor(ContextCompat.getColor(context,
                                R.color.top_bar_bg));
                        dayText.setTextColor(Color.WHITE);
                    } else {
                        delegate.setBackgroundColor(Color.WHITE);
                        dayText.setTextColor(ContextCompat.getColor(context,
                                R.color.text_99));
                    }
                } else {
                    dayText.setVisibility(View.INVISIBLE);
                }
            }
        };
        this.calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo item = days.get(position);
            // Requires a shown month that differs from the selection and starts before the current
            // time in seconds.
            if (item.isCurMonth && item.date != daySecond
                    && item.date < System.currentTimeMillis() / 1000) {// 仅可选择已过去且未选中的月份
                daySecond = item.date;
                // Offsets count from `daySecond`'s year, so a new selection restarts them at 0.
                monthOffset = 0;
                calendarText
                        .setText(DateUtils2
                                .formatTime2(daySecond, "yyyy"));
                adapter.notifyDataSetChanged();
                refreshView.onRefresh();
            }
        });
        RecyclerView calendarRecycler = this.findView(R.id.rv_calendar);
        // Six columns, so twelve months fill two rows.
        calendarRecycler.setLayoutManager(new GridLayoutManager(context, 6));
        calendarRecycler.setAdapter(this.calendarAdapter);
    }

}
