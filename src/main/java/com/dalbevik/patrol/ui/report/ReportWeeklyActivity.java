/*
 * Shows the weekly report screen: a week-picker calendar, a seven-column bar chart of one chosen
 * metric per day, and a top-three rank list. Picking a week or starting a refresh goes through
 * refreshView.onRefresh(), which ends in onRefresh. onRefresh first gets the week's rank list,
 * from rankCache or from the server, and then chains the weekly statistics request for the current
 * scope and targetId. Its subscriber pads the statistics to seven items, computes maxCount for the
 * checked metric and fills both lists. maxCount is shared by the refresh, the metric listener and
 * the bar adapter, which scales every bar against it.
 */
package com.dalbevik.patrol.ui.report;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.CheckLayout;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.RankInfo;
import com.dalbevik.patrol.model.entity.WeeklyReportItem;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.share.ReportShareActivity;
import com.dalbevik.patrol.widget.WeekPickAdapter;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportWeeklyActivity extends SwipeBackActivity implements SwipeRefreshLayout.OnRefreshListener {

    /*
    * 日期日历
    * */
    private TextView calendarTitle;
    /**
     * weekPicker alone holds the selected week. Its start millis drive the request stamp, the
     * weekday labels under the bars and the extras of both screens launched from here.
     */
    private WeekPickAdapter weekPicker;

    /*
    * 每周数据柱形图
    * */
    private RadioLayout patrolCountLayout;
    private RadioLayout omissionCountLayout;
    private RadioLayout createProblemLayout;
    private RadioLayout handleProblemLayout;
    private RecyclerView barChartView;
    /**
     * Largest value of the checked metric over the seven days. It is recomputed on every load and
     * every metric switch before the bar adapter redraws, because convert divides by it; 0 means
     * no bars are drawn.
     */
    private int maxCount;
    private BaseQuickAdapter<WeeklyReportItem, BaseViewHolder> barChartAdapter;

    /*
    * 排行榜
    * */
    private View rankEmptyView;
    private RecyclerView rankView;
    private RankTop3Adapter rankAdapter;
    /**
     * Assigned nowhere else in this class, so it is always 1. It is forwarded to the rank request
     * and to the share and detail screens.
     */
    private int period = 1;

    /*
    * 数据筛选
    * */
    TextView filterText;
    MultiChoiceDialog<DepartmentInfo> departmentDialog;

    /*
    * 0我的，1部门，2全部
    * */
    int scope = 2; // 默认全部
    /**
     * Meaning depends on scope: onCreate sets it to the organization id for scope 2 and to the
     * member id for scope 0, and leaves it unchanged for scope 1. It goes with the weekly request
     * and both launched screens, but not with the rank request.
     */
    long targetId; // 0则表示未设置

    /**
     * Rank lists keyed by week start in seconds. Entries live as long as the activity, so going
     * back to a week already viewed skips the rank request.
     */
    private LongSparseArray<ArrayList<RankInfo>> rankCache = new LongSparseArray<ArrayList<RankInfo>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_weekly);

        // initTopBar assigns filterText and refreshView, which the code below dereferences, so
        // these calls must stay ahead of the role check and the first refresh.
        initTopBar();
        initBarChart();
        initCalendar();

        // Guests get no filter: the label is hidden and scope drops to 0, their own records.
        if (PatrolUtils.isGuestRole()) {
            filterText.setVisibility(View.GONE);
            scope = 0;
        }

        // Example: a non-guest keeps scope 2 and gets user_org_id as targetId; a guest has scope 0
        // and gets user_member_id unless targetId is already nonzero.
        if (scope == 2) {
            filterText.setText(this.context.getString(R.string.all_data_filter));
            targetId = SharedPrefs.getLong("user_org_id"); // 设置targetId为所在组织
        } else if (scope == 1) {
            filterText.setText(SharedPrefs.getString("user_department_name"));
        } else {
            filterText.setText(R.string.my_record);
            if (targetId == 0) {
                targetId = SharedPrefs.getLong("user_member_id"); // 设置targetId为我自己
            }
        }

        // Starts the first load through refreshView, which initTopBar gave this activity as its
        // refresh listener.
        refreshView.onRefresh();
    }

    RefreshView refreshView;

    @Override
    public void onRefresh() {

        /**
         * 每周第一日时间戳（精确到秒）
         * */
        long dayStamp = weekPicker.getPickWeekStartMillis() / 1000;

        /*
        * 第一步，优先加载排行榜，因为有缓存，可以快速加载
        * */
        ArrayList<RankInfo> cacheRankList = rankCache.get(dayStamp);
        Observable<ArrayList<RankInfo>> o;

        // On a miss the rank list is always requested with the fixed arguments 2 and 0 instead of
        // scope and targetId, so one cached entry per week serves every filter. The lambda stores
        // res.data in rankCache before passing it on. On a hit, Observable.just wraps the cached list so the
        // chain below is the same in both cases.
        if (cacheRankList == null) {
            o = PatrolApiClient.getInstance().getRankList(period, 2, 0, dayStamp)
                    .map(res -> {
                        rankCache.put(dayStamp, res.data);
                        return res.data;
                    })
                    .compose(this.bindLifecycle());
        } else {
            o = Observable.just(cacheRankList);
        }

        /*
        * 第二步，加载每周统计数据
        * */
        o.flatMap((Function<ArrayList<RankInfo>, ObservableSource<HttpResult<ArrayList<WeeklyReportItem>>>>) cacheData -> PatrolApiClient.getInstance().getWeeklyReport(dayStamp, scope, targetId).compose(this.bindLifecycle()))
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<WeeklyReportItem>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<WeeklyReportItem>> res) {

                        // A response for a week that is no longer picked is dropped.
                        if (dayStamp != weekPicker.getPickWeekStartMillis() / 1000) {
                            return;
                        }

                        refreshView.hide();

                        // Reset before the scan, because the new week may have smaller values than
                        // the previous one.
                        maxCount = 0;
                        int itemCount = res.data.size();

                        // Always walks seven days. Missing days are appended as empty
                        // WeeklyReportItem objects so that the seven-column grid is full and each
                        // position maps to a weekday; padded days contribute 0. Example: 5 items
                        // from the server means indices 5 and 6 are appended.
                        for (int i = 0; i < 7; i++) {

                            int count = 0;
                            if (i >= itemCount) {
                                // 补齐7天数据规则
                                res.data.add(new WeeklyReportItem());
                            } else {
                                WeeklyReportItem item = res.data.get(i);
                                // Reads the field of the checked metric; if no layout is checked,
                                // count stays 0.
                                if (patrolCountLayout.isChecked()) {
                                    count = item.patrol_site_log_count;
                                } else if (omissionCountLayout.isChecked()) {
                                    count = item.omission_site_log_count;
                                } else if (createProblemLayout.isChecked()) {
                                    count = item.create_problem_count;
                                } else if (handleProblemLayout.isChecked()) {
                                    count = item.handle_problem_count;
                                }
                            }

                            if (count > maxCount) {
                                maxCount = count;
                            }
                        }

                        // convert reads maxCount while binding, so maxCount must be final before
                        // this call.
                        barChartAdapter.replaceData(res.data);

                        /**
                         * 显示排行榜数据
                         * */
                        ArrayList<RankInfo> rankList = rankCache.get(dayStamp);
                        if (rankList == null) {
                            rankList = new ArrayList<>();
                        }
                        if (rankList.isEmpty()) {
                            rankEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            rankEmptyView.setVisibility(View.GONE);
                        }
                        rankAdapter.setRankList(rankList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On failure only the message is shown; the chart and the ranks keep what
                        // they showed before.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });

    }

    /*
    * 初始化顶部区域
    * */
    private void initTopBar() {
        // 返回
        findCachedView(R.id.iv_top_back)
                .setOnClickListener((View v) -> {
                    ReportWeeklyActivity.this.finish();
                });

        // 标题
        (((TextView) findCachedView(R.id.tv_top_title))).setText(context.getString(R.string.weekly_report));

        // 右上角分享图标
        ImageView rightIcon = (ImageView) findCachedView(R.id.iv_top_option);
        rightIcon.setImageResource(R.drawable.top_bar_share);
        rightIcon.setOnClickListener((View view) -> {
            if (RepeatCallFilter.isRepeatedCall(view)) {
                return; // 防止重复点击
            }

            MobclickAgent.onEvent(context, "share_at_weekly"); // 友盟
            Intent i = new Intent(context, ReportShareActivity.class);
            i.putExtra("scope", scope);
            i.putExtra("period", period);
            i.putExtra("targetId", targetId);
            // The share screen gets the week start in seconds under "date_stamp", while the detail
            // screen gets the same value under "daySecond".
            i.putExtra("date_stamp", weekPicker.getPickWeekStartMillis() / 1000);
            startActivity(i);
        });

        /*
        * 选择区域
        * */
        (filterText = (TextView) findCachedView(R.id.tv_filter)).setOnClickListener((View view) -> {
            MobclickAgent.onEvent(context, "check_point_filter"); // 友盟
            // While departmentDialog is null, every tap shows the loading dialog and fetches
            // departments again, passing them to WeeklyDepartmentFilterObserver with
            // loadingDialog. Once the dialog exists, it is reshown without a request.
            if (departmentDialog == null) {
                loadingDialog.showLoading(context.getString(R.string.getting_department_information));
                PatrolApiClient.getInstance().getDepartments().compose(this.bindLifecycle())
                        .subscribe(new WeeklyDepartmentFilterObserver(this, loadingDialog));
            } else {
                departmentDialog.show();
            }
        });


        // Assigned here, before onCreate and the week listener call refreshView.onRefresh().
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);

        // 详情按钮点击事件
        findCachedView(R.id.tv_rank_detail).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }

            MobclickAgent.onEvent(context, "home_point"); // 友盟

            // Opens the full ranking with the same period, scope, targetId and week start as this
            // screen.
            Intent intent = new Intent(context, RankDetailActivity.class);
            intent.putExtra("period", period);
            intent.putExtra("scope", scope);
            intent.putExtra("targetId", targetId);
            intent.putExtra("daySecond", weekPicker.getPickWeekStartMillis() / 1000);
            startActivity(intent);
        });

        rankEmptyView = findCachedView(R.id.tv_rank_empty);
        rankView = (RecyclerView) findCachedView(R.id.rv_rank);
        // Three columns, one cell per top-three member.
        rankView.setLayoutManager(new GridLayoutManager(context, 3));
        rankAdapter = new RankTop3Adapter(context);
        rankView.setAdapter(rankAdapter);
    }

    /*
    * 初始化数据柱形图
    * */
    private void initBarChart() {
        patrolCountLayout = (RadioLayout) findCachedView(R.id.rl_barchart_1);
        omissionCountLayout = (RadioLayout) findCachedView(R.id.rl_barchart_2);
        createProblemLayout = (RadioLayout) findCachedView(R.id.rl_barchart_3);
        handleProblemLayout = (RadioLayout) findCachedView(R.id.rl_barchart_4);

        // One listener serves all four metric layouts. It acts only for the layout that became
        // checked: it recomputes maxCount from that layout's field over the current adapter data,
        // then redraws every bar.
        CheckLayout.OnCheckedChangeWidgetListener listener = (CheckLayout radioButton, boolean isChecked) -> {
            if (isChecked) {
                int count;

                maxCount = 0;
                for (WeeklyReportItem item : barChartAdapter.getData()) {
                    count = 0;

                    if (radioButton == patrolCountLayout) {
                        count = item.patrol_site_log_count;
                    } else if (radioButton == omissionCountLayout) {
                        count = item.omission_site_log_count;
                    } else if (radioButton == createProblemLayout) {
                        count = item.create_problem_count;
                    } else if (radioButton == handleProblemLayout) {
                        count = item.handle_problem_count;
                    }

                    if (count > maxCount) {
                        maxCount = count;
                    }
                }

                barChartAdapter.notifyDataSetChanged();
            }
        };

        patrolCountLayout.setOnCheckedChangeListener(listener);
        omissionCountLayout.setOnCheckedChangeListener(listener);
        createProblemLayout.setOnCheckedChangeListener(listener);
        handleProblemLayout.setOnCheckedChangeListener(listener);

        barChartView = (RecyclerView) findCachedView(R.id.rv_barchart);
        // Seven columns, one per item of the padded week.
        barChartView.setLayoutManager(new GridLayoutManager(context, 7));
        barChartView.setNestedScrollingEnabled(false);

        barChartAdapter = new BaseQuickAdapter<WeeklyReportItem, BaseViewHolder>(R.layout.rv_item_report_weekly_barchart) {
            @Override
            protected void convert(BaseViewHolder holder, WeeklyReportItem item) {
                TextView textView = (TextView) holder.getView(R.id.tv_progress);
                ImageView imageView = (ImageView) holder.getView(R.id.iv_progress);
                TextView dayTextView = (TextView) holder.getView(R.id.tv_week_day);
                int count = 0;

                // Same metric order as in onRefresh. Each metric sets its own count text color and
                // a bottom-to-top gradient for the bar.
                if (patrolCountLayout.isChecked()) {
                    count = item.patrol_site_log_count;
                    textView.setTextColor(0xFF3081F3);
                    imageView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF3081F3, 0xFF77AFFF}));
                } else if (omissionCountLayout.isChecked()) {
                    count = item.omission_site_log_count;
                    textView.setTextColor(0xFFFF6F18);
                    imageView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFFFF6F18, 0xFFFFC8A6}));
                } else if (createProblemLayout.isChecked()) {
                    count = item.create_problem_count;
                    textView.setTextColor(0xFF8A9FFA);
                    imageView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF8A9FFA, 0xFFACBCFF}));
                } else if (handleProblemLayout.isChecked()) {
                    count = item.handle_problem_count;
                    textView.setTextColor(0xFF999999);
                    imageView.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF999999, 0xFFD5D5D5}));
                }

                textView.setText(String.valueOf(count));

                // This guard also keeps the division below from running when maxCount is 0.
                if (maxCount == 0 || count == 0) {
                    // 没有数据时不显示柱形
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

                    // 按最大值的比例计算柱形高度，最高135dp
                    int h = ImageUtils.dpToPx(135);
                    // Multiplying before dividing keeps small ratios from truncating early.
                    // Example: h = 405 px, count 3 and maxCount 9 give 405*3/9 = 135 px; the
                    // busiest day always gets the full h.
                    h = (h * count / maxCount);
                    layoutParams.height = h;
                    imageView.setLayoutParams(layoutParams);
                }

                Calendar dayC = Calendar.getInstance();
                // 从所选周的首日开始计算
                dayC.setTimeInMillis(weekPicker.getPickWeekStartMillis());
                // 此时这里的position范围是0-6，0代入Calendar.add相当于没加
                dayC.add(Calendar.DATE, holder.getAdapterPosition());
                dayTextView.setText(DateUtils2.formatTime(dayC.getTimeInMillis(), "EE"));
            }
        };

        barChartView.setAdapter(barChartAdapter);
    }

    /*
    * 初始化日历
    * */
    private void initCalendar() {
        calendarTitle = (TextView) findCachedView(R.id.tv_calendar);
        // The title starts at the current month and later follows weekPicker's month offset.
        calendarTitle.setText(DateUtils2.formatTime(System.currentTimeMillis(), "yyyy-MM"));

        RecyclerView calendarView = (RecyclerView) findCachedView(R.id.rv_calendar);
        calendarView.setLayoutManager(new GridLayoutManager(context, 7));
        calendarView.setNestedScrollingEnabled(false);
        weekPicker = new WeekPickAdapter();
        // Any week change reloads through refreshView. The millis in the callback are not used,
        // because onRefresh reads the week from weekPicker itself.
        weekPicker.setOnWeekChangeListener((WeekPickAdapter adapter, long oldDayMillis, long newDayMillis) -> {
            /**
             * 加载选中周的数据
             * */
            refreshView.onRefresh();

            return true;
        });
        calendarView.setAdapter(weekPicker);

        ImageView preMonth = (ImageView) findCachedView(R.id.iv_pre_month);
        ImageView nextMonth = (ImageView) findCachedView(R.id.iv_next_month);

        // The title is rebuilt from today plus getMonthOffset rather than from the previous title;
        // e.g. an offset of -2 shows the month two before the current one as yyyy-MM.
        preMonth.setOnClickListener((View v) -> {
            weekPicker.preMonth();
            Calendar dayC = Calendar.getInstance();
            dayC.add(Calendar.MONTH, weekPicker.getMonthOffset());
            calendarTitle.setText(DateUtils2.formatTime(dayC.getTimeInMillis(), "yyyy-MM"));
        });
        nextMonth.setOnClickListener((View v) -> {
            weekPicker.nextMonth();
            Calendar dayC = Calendar.getInstance();
            dayC.add(Calendar.MONTH, weekPicker.getMonthOffset());
            calendarTitle.setText(DateUtils2.formatTime(dayC.getTimeInMillis(), "yyyy-MM"));
        });
    }
}
