/*
 * Shows a monthly patrol report for the month held in dateStamp: task and patrol counts, a
 * security grade, up to two exception sites and a top-three ranking. A year grid of months lets
 * the user pick another month. onCreate wires the views through d() and c(), sets scope and
 * targetId from the user's role and stored prefs, sets dateStamp to the first of the current month
 * and starts a refresh. onRefresh zips the monthly report with a rank list and danger info, taking
 * those two from per-month caches when present, and fills the views only if that month is still
 * the picked one. dateStamp is in seconds and is the shared key for both caches, the calendar
 * highlight and the extras sent to detail screens.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Context;
import android.content.Intent;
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
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MonthlyReportDangerInfo;
import com.dalbevik.patrol.model.entity.MonthlyReportInfo;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.report.monthly.DangerSiteActivity;
import com.dalbevik.patrol.ui.share.ReportShareActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnRefreshListener so that the RefreshView, whether pulled or triggered with
 * onRefresh(), reloads the report for the current dateStamp.
 */
public class ReportMonthlyActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    RefreshView refreshView;
    TextView filterView;
    private TextView calendarView;
    private TextView taskCountView;
    private TextView patrolCountView;
    private TextView patrolSiteCountView;
    private TextView missCountView;
    private TextView newProblemCountView;
    private TextView problemHandleCountView;
    private TextView patrolMemberCountView;
    private TextView problemUnhandleCountView;
    private TextView securityIndexView;
    private RecyclerView exceptionRecyclerView;
    private View exceptionEmptyView;
    private DangerAdapter dangerAdapter;
    private View rankEmptyView;
    private RecyclerView rankRecyclerView;
    private RankTop3Adapter rankAdapter;
    private BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;

    /**
     * period and scope both start at 2 in the constructor; period is passed unchanged to the rank
     * request and the detail screens, while onCreate sets scope to 0 for guests.
     */
    private int period;
    int scope;
    long targetId;
    /**
     * Start of the picked month in epoch seconds; 0 means unset until onCreate fills it, and it is
     * multiplied by 1000 before being given to Calendar.
     */
    private long dateStamp = 0;
    /**
     * Although named for months, this counts whole years moved away from dateStamp's year by the
     * arrow buttons, because it is added to Calendar.YEAR; picking a month resets it to 0.
     */
    private int monthOffset = 0;
    /**
     * Backing list of the calendar adapter, so the item click listener reads the tapped month from
     * here by position.
     */
    private ArrayList<DayInfo> days = new ArrayList<>();
    MultiChoiceDialog<DepartmentInfo> departmentDialog;
    /**
     * Both caches are keyed by dateStamp seconds and keep results for each month visited, so
     * returning to a month skips the rank and danger requests; the monthly report itself is
     * fetched on every refresh.
     */
    private LongSparseArray<MonthlyReportDangerInfo> dangerCache = new LongSparseArray<>();
    private LongSparseArray<ArrayList<RankInfo>> rankCache = new LongSparseArray<>();

    public ReportMonthlyActivity() {
        period = 2;
        scope = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_monthly);

        // d() must run before the role check below, because filterView is only assigned there.
        d();
        c();

        // Guests get only their own record: the filter is hidden and scope drops to 0, so the else
        // branch below fills targetId with the member id.
        if (PatrolUtils.isGuestRole()) {
            filterView.setVisibility(View.GONE);
            scope = 0;
        }

        // With the constructor default of 2 and no guest role this branch is taken, and targetId
        // becomes the organisation id.
        if (scope == 2) {
            filterView.setText(context.getString(R.string.all_data_filter));
            targetId = SharedPrefs.getLong("user_org_id");
        } else if (scope == 1) {
            filterView.setText(SharedPrefs.getString("user_department_name"));
        } else {
            filterView.setText(R.string.my_record);
            if (targetId == 0) {
                targetId = SharedPrefs.getLong("user_member_id");
            }
        }

        // Worked example: at 17:42:10.500 on the 19th this gives the 1st at 00:00:00.500;
        // milliseconds are not cleared, but integer division by 1000 drops them, so the stamp is
        // the exact start of the month in seconds.
        if (dateStamp == 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            dateStamp = cal.getTimeInMillis() / 1000L;
        }
        calendarView.setText(DateUtils2.formatTime2(dateStamp, "yyyy"));
        // Seeds the calendar with the months of dateStamp's year; days is the adapter's list, and
        // refreshView.onRefresh() then loads the report.
        days.addAll(PatrolUtils.getYearMonths(dateStamp * 1000L, 0));

        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // Snapshot of the month this refresh is for; the lambdas cache under it and onNext
        // compares it with dateStamp, which a later tap may change while requests are in flight.
        final long curDate = dateStamp;
        ArrayList<RankInfo> rankCacheInfos = rankCache.get(curDate);
        Observable<ArrayList<RankInfo>> rankObs;
        // The rank request always uses 2 and 0L rather than scope and targetId, so its result
        // depends only on period and the date, and caching it by date alone is enough.
        if (rankCacheInfos == null) {
            rankObs = PatrolApiClient.getInstance()
                                     .getRankList(period, 2, 0L,
                                                  curDate).map(result -> {
                        rankCache.put(curDate, result.data);
                        return (ArrayList<RankInfo>) result.data;
                    }).compose(bindLifecycle());
        } else {
            rankObs = Observable.just(rankCacheInfos);
        }

        // Same cache-or-fetch choice for the danger info; a fetched result is stored under curDate
        // before being passed on.
        MonthlyReportDangerInfo dangerInfo = dangerCache.get(curDate);
        Observable<MonthlyReportDangerInfo> dangerObs;
        if (dangerInfo == null) {
            dangerObs = PatrolApiClient.getInstance()
                                       .getDangerInfo(curDate)
                                       .map(result -> {
                                           dangerCache.put(curDate, result.data);
                                           return result.data;
                                       });
        } else {
            dangerObs = Observable.just(dangerInfo);
        }

        // Attach the rank list and danger info to the monthly report result
        PatrolApiClient.getInstance()
                       .getMonthlyReport(curDate, scope, targetId)
                       .zipWith(rankObs, (result, rankInfos) -> {
                           // zipWith emits only once both sources have emitted, so the report
                           // waits for the rank list and the danger info; an error from any of the
                           // three sources goes to onError.
                           result.data.rankInfos = rankInfos;
                           return result;
                       })
                       .zipWith(dangerObs, (result, danger) -> {
                           result.data.dangerInfo = danger;
                           return result;
                       })
                       .subscribe(new BaseSubscriber<HttpResult<MonthlyReportInfo>>() {
                           @Override
                           public void onNext(HttpResult<MonthlyReportInfo> result) {
                               // A response for a month that is no longer picked is dropped.
                               if (curDate != dateStamp) {
                                   return;
                               }
                               // Reached only for the still-picked month, so the loading state is
                               // cleared and the views are filled; a stale response leaves the
                               // newer refresh's state untouched.
                               refreshView.hide();
                               MonthlyReportInfo info = result.data;
                               taskCountView.setText(info.complete_task_count + "/" + info.task_count);
                               patrolCountView.setText(info.patrol_site_log_count + "");
                               // Coverage is patrol_site_count divided by site_count as a
                               // percentage with one decimal, so 3 of 8 sites gives "37.5%"; a
                               // zero on either side shows "0%" and avoids dividing by zero.
                               if (info.site_count == 0 || info.patrol_site_count == 0) {
                                   patrolSiteCountView.setText("0%");
                               } else {
                                   patrolSiteCountView.setText(String.format("%.1f%%", info.patrol_site_count * 100f / info.site_count));
                               }
                               missCountView.setText(info.omission_site_log_count + "");
                               newProblemCountView.setText(info.create_problem_count + "");
                               problemHandleCountView.setText(info.handle_problem_count + "");
                               patrolMemberCountView.setText(info.active_member_count + "");
                               problemUnhandleCountView.setText(info.unhandle_problem_count + "");
                               // security_index values 1 to 4 map to the grade strings a to d; any
                               // other value, including 0, shows "-".
                               if (info.security_index == 4) {
                                   securityIndexView.setText(getString(R.string.security_index_d));
                               } else if (info.security_index == 3) {
                                   securityIndexView.setText(getString(R.string.security_index_c));
                               } else if (info.security_index == 2) {
                                   securityIndexView.setText(getString(R.string.security_index_b));
                               } else if (info.security_index == 1) {
                                   securityIndexView.setText(getString(R.string.security_index_a));
                               } else {
                                   securityIndexView.setText("-");
                               }
                               // The adapter is filled before the empty check, because
                               // getItemCount reflects the newly set list.
                               dangerAdapter.fillDangerItems(result.data.dangerInfo);
                               if (dangerAdapter.getItemCount() == 0) {
                                   exceptionEmptyView.setVisibility(View.VISIBLE);
                               } else {
                                   exceptionEmptyView.setVisibility(View.GONE);
                               }
                               // info.rankInfos is the list zipped in above, from the cache or the
                               // network; the empty view and the adapter are updated from that
                               // same list.
                               if (info.rankInfos.isEmpty()) {
                                   rankEmptyView.setVisibility(View.VISIBLE);
                               } else {
                                   rankEmptyView.setVisibility(View.GONE);
                               }
                               rankAdapter.setRankList(info.rankInfos);
                           }

                           @Override
                           public void onError(Throwable e) {
                               super.onError(e);
                               // The failure message is shown in the refresh view, whichever month
                               // the request was for.
                               refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                           }
                       });
    }

    /** Same step as the first zip in onRefresh: puts the rank list on the monthly report. */
    static void cacheDayList(HttpResult result, ArrayList rankInfos) {
        ((MonthlyReportInfo) result.data).rankInfos = rankInfos;
    }

    /** Same step as the second zip in onRefresh: puts the danger info on the monthly report. */
    static void cacheDangerInfo(HttpResult result, MonthlyReportDangerInfo danger) {
        ((MonthlyReportInfo) result.data).dangerInfo = danger;
    }

    /**
     * Binds the top bar, filter, refresh view, count views and the two lists; onCreate relies on
     * filterView, refreshView and the adapters being set here.
     */
    private void d() {
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> onBackPressed());
        TextView titleView = (TextView) findCachedView(R.id.tv_top_title);
        titleView.setText(R.string.monthly_report);
        ImageView shareView = (ImageView) findCachedView(R.id.iv_top_option);
        shareView.setImageResource(R.drawable.top_bar_share);
        // The share and rank-detail taps pass the current scope, period, targetId and dateStamp,
        // so the next screen shows the same selection; RepeatCallFilter drops rapid repeat taps on
        // the same view.
        shareView.setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            MobclickAgent.onEvent(context, "share_at_weekly");
            Intent shareIntent = new Intent(context, ReportShareActivity.class);
            shareIntent.putExtra("scope", scope);
            shareIntent.putExtra("period", period);
            shareIntent.putExtra("targetId", targetId);
            shareIntent.putExtra("date_stamp", dateStamp);
            startActivity(shareIntent);
        });

        filterView = (TextView) findCachedView(R.id.tv_filter);
        filterView.setOnClickListener(v -> {
            MobclickAgent.onEvent(context, "check_point_filter");
            // The department list is fetched only while no dialog exists; the request is tied to
            // the activity lifecycle, and its result goes to MonthlyDepartmentFilterObserver along
            // with the loading dialog.
            if (departmentDialog == null) {
                loadingDialog.show(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance()
                               .getDepartmentList()
                               .compose(bindLifecycle())
                               .subscribe(new MonthlyDepartmentFilterObserver(this, loadingDialog));
            } else {
                departmentDialog.show();
            }
        });

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        taskCountView = (TextView) findCachedView(R.id.tv_task_count);
        patrolCountView = (TextView) findCachedView(R.id.tv_patrol_count);
        patrolSiteCountView = (TextView) findCachedView(R.id.tv_patrol_site_count);
        missCountView = (TextView) findCachedView(R.id.tv_miss_count);
        newProblemCountView = (TextView) findCachedView(R.id.tv_new_problem_count);
        problemHandleCountView = (TextView) findCachedView(R.id.tv_problem_handle_count);
        patrolMemberCountView = (TextView) findCachedView(R.id.tv_patrol_member_count);
        problemUnhandleCountView = (TextView) findCachedView(R.id.tv_problem_unhandle_count);
        securityIndexView = (TextView) findCachedView(R.id.tv_security_index);
        exceptionEmptyView = findCachedView(R.id.tv_exception_site_empty);
        exceptionRecyclerView = (RecyclerView) findCachedView(R.id.rv_exception_site);
        exceptionRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        dangerAdapter = new DangerAdapter(context);
        exceptionRecyclerView.setAdapter(dangerAdapter);

        findCachedView(R.id.tv_rank_detail).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            MobclickAgent.onEvent(context, "home_point");
            Intent intent = new Intent(context, RankDetailActivity.class);
            intent.putExtra("period", period);
            intent.putExtra("scope", scope);
            intent.putExtra("targetId", targetId);
            // The same dateStamp seconds are sent under the key daySecond here and under
            // date_stamp to the share screen.
            intent.putExtra("daySecond", dateStamp);
            startActivity(intent);
        });
        rankEmptyView = findCachedView(R.id.tv_rank_empty);
        rankRecyclerView = (RecyclerView) findCachedView(R.id.rv_rank);
        // Three columns, one for each entry of the top-three ranking.
        rankRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        rankAdapter = new RankTop3Adapter(context);
        rankRecyclerView.setAdapter(rankAdapter);
    }

    /**
     * Builds the months picker: the arrow buttons change the year shown, and tapping a month makes
     * it the report month.
     */
    private void c() {
        calendarView = (TextView) findCachedView(R.id.tv_calendar);
        findCachedView(R.id.iv_pre_month).setOnClickListener(v -> {
            // The offset is applied to dateStamp's year, reset to its first day, so from year Y an
            // offset of -1 shows the months of Y-1. dateStamp itself does not move, so the report
            // stays the same until a month is tapped.
            monthOffset--;
            Calendar baseCal = Calendar.getInstance();
            baseCal.setTimeInMillis(dateStamp * 1000L);
            baseCal.set(Calendar.DAY_OF_YEAR, 1);
            baseCal.add(Calendar.YEAR, monthOffset);
            long stamp = baseCal.getTimeInMillis();
            // stamp here is in milliseconds, while onCreate and the item click pass seconds to
            // formatTime2.
            calendarView.setText(DateUtils2.formatTime(stamp, "yyyy"));
            calendarAdapter.replaceData(PatrolUtils.getYearMonths(stamp, 0));
        });
        findCachedView(R.id.iv_next_month).setOnClickListener(v -> {
            monthOffset++;
            Calendar baseCal = Calendar.getInstance();
            baseCal.setTimeInMillis(dateStamp * 1000L);
            baseCal.set(Calendar.DAY_OF_YEAR, 1);
            baseCal.add(Calendar.YEAR, monthOffset);
            long stamp = baseCal.getTimeInMillis();
            calendarView.setText(DateUtils2.formatTime(stamp, "yyyy"));
            calendarAdapter.replaceData(PatrolUtils.getYearMonths(stamp, 0));
        });

        calendarAdapter = new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar, days) {
            @Override
            protected void convert(BaseViewHolder helper, DayInfo item) {
                RoundTextView dayView = helper.getView(R.id.tv_day);
                ImageView statusView = helper.getView(R.id.iv_status);
                statusView.setVisibility(View.GONE);
                if (item.isCurMonth) {
                    dayView.setVisibility(View.VISIBLE);
                    // The label is taken from month_string_array at the item's adapter position,
                    // so position 0 shows the first entry; the item whose date equals dateStamp is
                    // drawn highlighted.
                    dayView.setText(getResources().getStringArray(R.array.month_string_array)[helper.getAdapterPosition()]);
                    RoundViewDelegate delegate = dayView.getDelegate();
                    if (dateStamp == item.date) {
                        delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        dayView.setTextColor(Color.WHITE);
                    } else {
                        delegate.setBackgroundColor(Color.WHITE);
                        dayView.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                    }
                } else {
                    dayView.setVisibility(View.INVISIBLE);
                }
            }
        };
        calendarAdapter.setOnItemClickListener((adapter, view, position) -> {
            DayInfo item = days.get(position);
            // A month is accepted only if it belongs to the shown grid, is not already picked and
            // starts before now, so taps on future months are ignored; in the current year, the
            // next month starts after now and is skipped.
            if (item.isCurMonth && item.date != dateStamp && item.date < System.currentTimeMillis() / 1000) {
                dateStamp = item.date;
                // The new dateStamp becomes the base for the arrows, so the year offset restarts
                // at 0; notifyDataSetChanged redraws the highlight before the refresh starts.
                monthOffset = 0;
                calendarView.setText(DateUtils2.formatTime2(dateStamp, "yyyy"));
                adapter.notifyDataSetChanged();
                refreshView.onRefresh();
            }
        });

        RecyclerView rvCalendar = (RecyclerView) findCachedView(R.id.rv_calendar);
        // Six months per row of the grid.
        rvCalendar.setLayoutManager(new GridLayoutManager(context, 6));
        rvCalendar.setAdapter(calendarAdapter);
    }

    /**
     * Lists the exception sites built from a MonthlyReportDangerInfo; tapping a row opens
     * DangerSiteActivity with that row's type.
     */
    private class DangerAdapter extends RVAdapter<MonthlyReportDangerInfo.Item> {

        public DangerAdapter(Context context) {
            super(context);
        }

        // Shows at most two sites: the top problem site and patrol sites filling the rest
        public void fillDangerItems(MonthlyReportDangerInfo dangerInfo) {
            ArrayList<MonthlyReportDangerInfo.Item> items = new ArrayList<>();
            if (dangerInfo != null) {
                if (dangerInfo.problem != null && !dangerInfo.problem.isEmpty()) {
                    MonthlyReportDangerInfo.Item item = dangerInfo.problem.get(0);
                    // The problem item is marked with type 1, which bind and onClick use to pick
                    // its count text and DangerSiteActivity type; this writes into the object held
                    // in dangerCache.
                    item.itemType = 1;
                    items.add(item);
                }
                // Two rows at most: with a problem site, one patrol site is added, otherwise up to
                // two. Patrol items are inserted at index i from the front, so they come before
                // the problem item, which ends up last.
                int needCount = 2 - items.size();
                if (dangerInfo.patrol != null && !dangerInfo.patrol.isEmpty()) {
                    int count = Math.min(needCount, dangerInfo.patrol.size());
                    for (int i = 0; i < count; i++) {
                        items.add(i, dangerInfo.patrol.get(i));
                    }
                }
            }
            // setData runs even when dangerInfo is null, which leaves the list empty so that
            // onNext shows the empty view.
            setData(items);
        }

        @NonNull
        @Override
        public RVHolder<MonthlyReportDangerInfo.Item> onCreateViewHolder(@NonNull ViewGroup parent,
                        int viewType) {
            return new DangerHolder(
                            inflater.inflate(R.layout.rv_item_report_monthly_exception_site, parent, false));
        }

        private class DangerHolder extends RVHolder<MonthlyReportDangerInfo.Item> implements View.OnClickListener {
            private ImageView dividerView;
            private TextView nameView;
            private TextView countView;

            public DangerHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                dividerView = (ImageView) getView(R.id.iv_divider);
                nameView = (TextView) getView(R.id.tv_name);
                countView = (TextView) getView(R.id.tv_count);
            }

            @Override
            public void bind() {
                ViewGroup.LayoutParams layoutParams = dividerView.getLayoutParams();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;
                // The first row's divider starts 13dp from the left, and every later row's starts
                // at 38dp.
                if (getAdapterPosition() == 0) {
                    mlp.leftMargin = ImageUtils.dpToPx(13);
                } else {
                    mlp.leftMargin = ImageUtils.dpToPx(38);
                }
                dividerView.setLayoutParams(mlp);
                nameView.setText(info.name);
                if (info.itemType == 1) {
                    countView.setText(getString(R.string.report_monthly_exception_site_problem_count, info.count));
                } else {
                    countView.setText(getString(R.string.report_monthly_exception_site_patrol_count, info.count));
                }
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }
                Intent intent = new Intent(DangerAdapter.this.context, DangerSiteActivity.class);
                intent.putExtra("type", info.itemType);
                intent.putExtra("daySecond", dateStamp);
                // Sends the whole cached danger info for the current dateStamp, not only this row,
                // cast to Serializable for the intent.
                intent.putExtra("info", (Serializable) dangerCache.get(dateStamp));
                startActivity(intent);
            }
        }
    }
}
