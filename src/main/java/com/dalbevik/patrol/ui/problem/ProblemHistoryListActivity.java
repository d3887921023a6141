/*
 * Shows handled problems in a paged list beneath a month calendar. The list is filtered by scope,
 * by an optional selected day (daySecond, in seconds) and by a time sort order. onCreate picks the
 * scope, points dayStamps and loadedMonths at that scope's caches, fetches log stamps for the
 * anchor month and starts the first page load. The calendar arrows shift monthOffset and fetch
 * stamps only for months not yet cached. Tapping a past day toggles daySecond and reloads the list
 * from page 1, and loadProblems appends further pages through the adapter's load-more. Problems
 * returned from the detail screen are replaced in place or removed, depending on their status and
 * the scope.
 */
package com.dalbevik.patrol.ui.problem;

import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.store.DepartmentDao;
import com.dalbevik.patrol.model.entity.DayInfo;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;
import com.dalbevik.patrol.model.entity.ProblemInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

/** @Description: 问题历史记录列表 */
public class ProblemHistoryListActivity extends SwipeBackActivity
    implements BaseQuickAdapter.OnItemClickListener {

  /**
   * Selected day as epoch seconds. A value of 0 means no day filter, and the calendar then anchors
   * on the current month.
   */
  long daySecond = 0;
  // day左移的月份
  int monthOffset = 0;
  /**
   * Scope label above the list. Tapping it opens the department filter, and it is hidden in the
   * personal-record scope.
   */
  TextView tvFilter;
  // 签到的记录
  LongSparseArray<LogStampInfo> dayStamps = new LongSparseArray<>();
  // 已经加载过的月份（利用第一天时间戳代表月份）
  LongSparseArray<Long> loadedMonths = new LongSparseArray<>();

  // 项目日历签到 和 人员签到 分别进行缓存
  LongSparseArray<LogStampInfo> projectStamps = new LongSparseArray<>();
  /**
   * Stamp cache and loaded-month set for the project scope. onCreate points dayStamps and
   * loadedMonths at these when the scope is 2.
   */
  LongSparseArray<Long> projectLoadedMonths = new LongSparseArray<>();

  LongSparseArray<LogStampInfo> mineStamps = new LongSparseArray<>();
  LongSparseArray<Long> mineLoadedMonths = new LongSparseArray<>();

  /**
   * Caches for the department scope, keyed by departmentId. onCreate registers the active
   * dayStamps and loadedMonths maps under that id.
   */
  LongSparseArray<LongSparseArray<LogStampInfo>> stampsByScope = new LongSparseArray<>();
  LongSparseArray<LongSparseArray<Long>> loadedByScope = new LongSparseArray<>();

  private TextView tvTitle; // 顶部标题
  BaseQuickAdapter<DayInfo, BaseViewHolder> calendarAdapter;
  private TextView tvCalendar; // 日历
  /**
   * Backing list of calendarAdapter. replaceData swaps its contents, and day clicks read from it
   * by position.
   */
  private ArrayList<DayInfo> days = new ArrayList<>();
  private AppBarLayout appBarLayout; // app bar
  protected RefreshView refreshView; // 显示没数据和出错的视图
  protected SwipeRefreshLayout refreshLayout;
  protected RecyclerView rvList; // 问题列表
  private TextView tvFilterOrder; // 排序
  protected ArrayList<ProblemInfo> problems = new ArrayList<>();
  protected BaseQuickAdapter problemAdapter;
  /**
   * Next page to request on load-more. loadProblems sets it to page + 1 after each successful
   * reply.
   */
  protected int pageIndex = 1; // 分页

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) {
      return;
    }
    if (requestCode == 1) {
      ProblemInfo uInfo = (ProblemInfo) data.getSerializableExtra("info");
      // 问题详情中，处理了问题需要返回
      if (uInfo.status == 1 || uInfo.status == 3) {
        // indexOf and remove match through ProblemInfo's equals. A returned problem that is not in
        // the list is ignored.
        int newPosition = problems.indexOf(uInfo);
        if (newPosition == -1) {
          return;
        }
        // 按查询范围更新列表
        if (scope == 2) {
          problems.set(newPosition, uInfo);
        } else if (scope == 1) { // 只判断部门
          // In department scope, a problem now traced by a different department no longer belongs
          // in this list, so it is dropped.
          if (uInfo.trace_department_id == departmentId) {
            problems.set(newPosition, uInfo);
          } else {
            problems.remove(uInfo);
          }
        } else {
          problems.set(newPosition, uInfo);
        }
      }
      // 其他状态从列表移除
      else {
        // Any status other than 1 or 3 takes the entry out of the list.
        problems.remove(uInfo);
      }
      // A full refresh is used because an entry may have been removed rather than changed.
      problemAdapter.notifyDataSetChanged();
    }
  }

  /** 查询范围: 1 部门 2 项目 其他 我的记录 */
  int scope = 2;
  /** 部门 id（项目范围为机构 id，我的记录为成员 id） */
  long departmentId;
  private int queryType = 1;
  /** 时间排序 */
  private String sortOrder = "DESC";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_problem_history_list);

    Intent intent = getIntent();
    // A missing extra keeps the default of 0, meaning no day is selected.
    daySecond = intent.getLongExtra("daySecond", daySecond);
    int scopeType = intent.getIntExtra("scope", 2);
    scope = scopeType;

    // Views must exist before the scope branch below writes to tvFilter and the calendar.
    initView();
    initCalendar();

    // 确定日历数据、筛选栏文字、id
    if (scopeType == 2) {
      tvFilter.setText(context.getString(R.string.project_problem));
      // Points the active caches at this scope's maps, so later puts fill projectStamps and
      // projectLoadedMonths.
      dayStamps = projectStamps;
      loadedMonths = projectLoadedMonths;
      departmentId = SharedPrefs.getLong("user_org_id");
    } else if (scopeType == 1) {
      departmentId = SharedPrefs.getLong("user_department_id");
      String tip = DepartmentDao.findNameById(departmentId);
      if (TextUtils.isEmpty(tip)) {
        tvFilter.setText(SharedPrefs.getString("user_department_name"));
      } else {
        tvFilter.setText(tip);
      }
      // Registers the active maps under the current departmentId.
      stampsByScope.put(departmentId, dayStamps);
      loadedByScope.put(departmentId, loadedMonths);
    } else {
      tvFilter.setText(R.string.my_record);
      tvFilter.setVisibility(View.GONE);
      // Falls back to the member id when no id has been set.
      if (departmentId == 0) {
        departmentId = SharedPrefs.getLong("user_member_id");
      }
      dayStamps = mineStamps;
      loadedMonths = mineLoadedMonths;
    }

    monthOffset = 0;
    Calendar c = Calendar.getInstance();
    if (daySecond == 0) {
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
    } else {
      c.setTimeInMillis(daySecond * 1000);
    }
    // Moves to the first day of the month; when daySecond is set, its time of day is kept. For
    // example, a daySecond on the 17th yields the 1st of that month. This millisecond value is the
    // cache key for the month.
    c.set(Calendar.DAY_OF_MONTH, 1);

    final long monthStart = c.getTimeInMillis();
    tvCalendar.setText(DateUtils2.formatTime(monthStart, "yyyy-MM"));
    // monthOffset is 0 here, so the grid shows the anchor month itself.
    calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStart, monthOffset));

    // 没有加载过此月数据
    if (loadedMonths.get(monthStart) == null) {
      PatrolApiClient.getInstance()
          .getProblemLogStamps(scopeType, departmentId, monthStart / 1000)
          .subscribe(
              new ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>>() {

                @Override
                public void onNext(HttpResult<ArrayList<LogStampInfo>> result) {
                  // The month is marked loaded only on success, so a failed fetch is retried the
                  // next time that month is shown. Stamps are stored by their day value, which the
                  // calendar cells look up by item.date.
                  loadedMonths.put(monthStart, monthStart);
                  for (LogStampInfo info : result.data) {
                    dayStamps.put(info.date_stamp, info);
                  }
                  calendarAdapter.notifyDataSetChanged();
                }
              });
    }

    if (daySecond == 0) {
      tvTitle.setText(context.getString(R.string.processed));
      tvCalendar.setText(DateUtils2.formatNow("yyyy-MM"));
    } else {
      // When a day is selected, the title names that day and the month label follows it.
      tvTitle.setText(
          DateUtils2.formatSeconds(daySecond, context.getString(R.string.processed_mm_dd)));
      tvCalendar.setText(DateUtils2.formatSeconds(daySecond, "yyyy-MM"));
    }

    problemAdapter =
        new BaseQuickAdapter<ProblemInfo, BaseViewHolder>(R.layout.rv_item_problem, problems) {

          @Override
          protected void convert(BaseViewHolder baseViewHolder, ProblemInfo info) {
            // 头像、姓名、巡检点(巡检)、时间、状态
            ImageView ivAvatar = baseViewHolder.getView(R.id.iv_avatar);
            TextView tvMemberName = baseViewHolder.getView(R.id.tv_member_name);
            TextView tvInspectionName = baseViewHolder.getView(R.id.tv_inspection_name);
            TextView tvSiteName = baseViewHolder.getView(R.id.tv_site_name);
            TextView tvTime = baseViewHolder.getView(R.id.tv_time);
            TextView tvStatus = baseViewHolder.getView(R.id.tv_status);

            ImageUtils.loadRelativeImage(ivAvatar, info.create_member_avatar);
            tvMemberName.setText(info.create_member_name);
            // inspection_id == 0 显示：临时任务
            if (info.inspection_id == 0) {
              // inspection_id 0 is shown as a temporary task: the inspection name is hidden, and
              // the site slot shows the label in the bar colour.
              tvInspectionName.setVisibility(View.GONE);
              tvSiteName.setTextColor(
                  ContextCompat.getColor(
                      ProblemHistoryListActivity.this.context, R.color.top_bar_bg));
              tvSiteName.setText(
                  ProblemHistoryListActivity.this.context.getString(R.string.temporary_task));
            } else {
              tvInspectionName.setVisibility(View.VISIBLE);
              tvInspectionName.setText(info.inspection_name);

              tvSiteName.setTextColor(
                  ContextCompat.getColor(
                      ProblemHistoryListActivity.this.context, R.color.text_enable));
              tvSiteName.setText(info.site_name);
            }
            tvTime.setText(DateUtils2.formatSeconds(info.create_time, "yyyy-MM-dd HH:mm"));
            // Status 0 or 20 is shown as in progress, with the red style. Every other status is
            // shown as processed.
            if (info.status == 0 || info.status == 20) {
              tvStatus.setText(
                  ProblemHistoryListActivity.this.context.getString(R.string.processing));
              tvStatus.setTextColor(
                  ContextCompat.getColor(ProblemHistoryListActivity.this.context, R.color.red_ff));
              tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                  R.drawable.problem_status_fix_member_empty, 0, 0, 0);
            } else {
              tvStatus.setText(
                  ProblemHistoryListActivity.this.context.getString(R.string.processed));
              tvStatus.setTextColor(
                  ContextCompat.getColor(
                      ProblemHistoryListActivity.this.context, R.color.top_bar_bg));
              tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                  R.drawable.problem_status_fix, 0, 0, 0);
            }
          }
        };
    problemAdapter.setOnItemClickListener(this);
    // Load-more asks for pageIndex, the page after the last one that loaded.
    problemAdapter.setOnLoadMoreListener(() -> loadProblems(pageIndex), rvList);
    rvList.setAdapter(problemAdapter);
    // Starts the first page load through the refresh view, whose listener is set in initView.
    refreshView.onRefresh();
  }

  @Override
  public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
    // Ignores repeated taps so one row does not open the detail screen twice.
    if (RepeatCallFilter.isRepeatedCall(view)) return;

    ProblemInfo problem = problems.get(position);
    Intent intent = new Intent(context, ProblemDetailActivity.class);
    // Only the id is passed here. The full problem comes back as "info" under request code 1.
    intent.putExtra("problem_id", problem.id);
    startActivityForResult(intent, 1);
  }

  private void initCalendar() {
    tvCalendar = (TextView) findView(R.id.tv_calendar);
    findView(R.id.iv_pre_month)
        .setOnClickListener(
            view -> {
              // monthOffset counts months from the anchor month, not from the month on screen. For
              // example, two taps from the anchor give -2 and show the month two before it.
              monthOffset--;
              final Calendar c = Calendar.getInstance();
              if (daySecond == 0) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
              } else {
                c.setTimeInMillis(daySecond * 1000);
              }
              c.set(Calendar.DAY_OF_MONTH, 1);
              // The offset is added after pinning day 1, so a 31st never rolls over when stepping
              // into a shorter month.
              c.add(Calendar.MONTH, monthOffset);

              final long monthStart = c.getTimeInMillis();
              tvCalendar.setText(DateUtils2.formatTime(monthStart, "yyyy-MM"));
              // The offset is already applied to monthStart, so 0 is passed.
              calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStart, 0));

              // Only months without a cache entry are fetched, and the callback is given this
              // monthStart.
              if (loadedMonths.get(monthStart) == null) {
                PatrolApiClient.getInstance()
                    .getProblemLogStamps(scope, departmentId, monthStart / 1000)
                    .subscribe(new HistoryStampLoadCallback(this, monthStart));
              }
            });
    findView(R.id.iv_next_month)
        .setOnClickListener(
            view -> {
              // Same steps as the previous-month arrow, with the offset moved forward instead.
              monthOffset++;
              final Calendar c = Calendar.getInstance();
              if (daySecond == 0) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
              } else {
                c.setTimeInMillis(daySecond * 1000);
              }
              c.set(Calendar.DAY_OF_MONTH, 1);
              c.add(Calendar.MONTH, monthOffset);

              final long monthStart = c.getTimeInMillis();
              tvCalendar.setText(DateUtils2.formatTime(monthStart, "yyyy-MM"));
              calendarAdapter.replaceData(PatrolUtils.getMonthDays(monthStart, 0));
              if (loadedMonths.get(monthStart) == null) {
                PatrolApiClient.getInstance()
                    .getProblemLogStamps(scope, departmentId, monthStart / 1000)
                    .subscribe(new HistoryLogStampCallback(this, monthStart));
              }
            });

    calendarAdapter =
        new BaseQuickAdapter<DayInfo, BaseViewHolder>(R.layout.rv_item_calendar, days) {
          @Override
          protected void convert(BaseViewHolder helper, DayInfo item) {
            RoundTextView textView = helper.getView(R.id.tv_day);
            ImageView ivStatus = helper.getView(R.id.iv_status);

            // The status icon is reset first because cells are recycled.
            ivStatus.setVisibility(View.GONE);
            if (item.isCurMonth) {
              textView.setVisibility(View.VISIBLE);
              // isToday takes milliseconds, while DayInfo dates are in seconds.
              if (DateUtils.isToday(item.date * 1000)) {
                textView.setText(context.getString(R.string.today));
              } else {
                textView.setText(DateUtils2.formatSeconds(item.date, "d"));
              }
              LogStampInfo logStamp = dayStamps.get(item.date);
              com.flyco.roundview.RoundViewDelegate roundDrawable = textView.getDelegate();
              // The selected day's colouring takes priority. Otherwise, days without a stamp are
              // plain white with grey text, and days with a stamp are filled.
              if (daySecond == item.date) {
                roundDrawable.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                textView.setTextColor(0xffffffff);
              } else if (logStamp == null) {
                roundDrawable.setBackgroundColor(0xffffffff);
                textView.setTextColor(ContextCompat.getColor(context, R.color.text_99));
              } else {
                roundDrawable.setBackgroundColor(ContextCompat.getColor(context, R.color.calendar_status_miss));
                textView.setTextColor(0xffffffff);
              }
            } else {
              // Padding days from neighbouring months keep their grid cell but are not drawn.
              textView.setVisibility(View.INVISIBLE);
            }
          }
        };
    calendarAdapter.setOnItemClickListener(
        (baseQuickAdapter, view, i) -> {
          DayInfo info = days.get(i);
          if (info.isCurMonth) {
            // 不选择今天之后的日期
            if (info.date < System.currentTimeMillis() / 1000) {
              // Tapping the selected day again clears the day filter.
              if (daySecond == info.date) {
                daySecond = 0;
                tvTitle.setText(context.getString(R.string.processed));
              } else {
                daySecond = info.date;
                tvTitle.setText(
                    DateUtils2.formatSeconds(
                        info.date, context.getString(R.string.processed_mm_dd)));
              }
              // The chosen day becomes the new anchor, so the month offset restarts at 0.
              monthOffset = 0;
              baseQuickAdapter.notifyDataSetChanged();
              refreshView.onRefresh();
            }
          }
        });
    RecyclerView rv = (RecyclerView) findView(R.id.rv_calendar);
    // Seven columns, one per weekday.
    rv.setLayoutManager(new GridLayoutManager(context, 7));
    rv.setAdapter(calendarAdapter);
  }

  protected void initView() {
    findView(R.id.iv_top_back).setOnClickListener(view -> onBackPressed());
    tvTitle = (TextView) findView(R.id.tv_top_title);
    ImageView ivOption = (ImageView) findView(R.id.iv_top_option);
    ivOption.setImageResource(R.drawable.top_bar_calendar);
    ivOption.setOnClickListener(view -> appBarLayout.setExpanded(true));

    appBarLayout = (AppBarLayout) findView(R.id.appBarLayout);

    // 部门过滤
    tvFilter = (TextView) findView(R.id.tv_filter);
    tvFilter.setOnClickListener(
        v -> {
          // Departments are fetched only while departmentDialog is null. Once it has been set, the
          // same dialog is shown again.
          if (departmentDialog == null) {
            loadingDialog.show(context.getString(R.string.getting_department_information));
            PatrolApiClient.getInstance()
                .getDepartments()
                .compose(loadingTransformer())
                .subscribe(new ProblemHistoryDepartmentCallback(this, loadingDialog));
          } else {
            departmentDialog.show();
          }
        });

    // 排序
    tvFilterOrder = (TextView) findView(R.id.tv_filter_order);
    tvFilterOrder.setOnClickListener(
        v -> {
          // Toggles between ASC and DESC, flips the arrow icon, and reloads from page 1.
          if ("ASC".equals(sortOrder)) {
            sortOrder = "DESC";
            tvFilterOrder.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.arrow_down_sort_order, 0);
          } else {
            sortOrder = "ASC";
            tvFilterOrder.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.arrow_up_sort_order, 0);
          }
          refreshView.onRefresh();
        });

    // 刷新
    refreshView = (RefreshView) findView(R.id.refreshView);
    // Both the empty or error view and pull-to-refresh restart the list from page 1.
    refreshView.setOnRefreshListener(() -> loadProblems(1));
    refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
    refreshLayout.setOnRefreshListener(() -> loadProblems(1));
    rvList = (RecyclerView) findView(R.id.rv);
    rvList.setLayoutManager(new LinearLayoutManager(context));
    RVDivider divider = new RVDivider(context, R.color.gray_light_bg, 4.0F);
    divider.setIncludeEdge(true);
    rvList.addItemDecoration(divider);
    int dp10 = ImageUtils.dpToPx(10);
    rvList.setPadding(dp10, 0, dp10, 0);
  }

  // 筛选部门
  MultiChoiceDialog<DepartmentInfo> departmentDialog;

  /**
   * Fetches one page using the current scope, id, query type, day and sort order. Page 1 replaces
   * the list and later pages append to it. Each subscriber keeps its own page number, so replies
   * for different pages are handled separately.
   */
  private void loadProblems(int page) {
    PatrolApiClient.getInstance()
        .getProblems(scope, departmentId, queryType, daySecond, page, sortOrder)
        .subscribe(
            new BaseSubscriber<HttpResult<ArrayList<ProblemInfo>>>() {

              @Override
              public void onNext(HttpResult<ArrayList<ProblemInfo>> result) {
                refreshLayout.setRefreshing(false);
                // Any page number of 1 or less counts as a fresh load and clears old rows.
                if (page <= 1) {
                  problems.clear();
                }
                problems.addAll(result.data);
                problemAdapter.notifyDataSetChanged();
                // 显示没问题
                if (problems.isEmpty()) {
                  refreshView.showEmpty();
                } else {
                  refreshView.hide();
                }
                // 加载更多
                if (result.hasNextPage) {
                  // If the server reports a next page but returns no rows, load-more is ended
                  // anyway, so the list stops asking for empty pages.
                  if (result.data.isEmpty()) {
                    problemAdapter.loadMoreEnd();
                  } else {
                    problemAdapter.loadMoreComplete();
                  }
                } else {
                  problemAdapter.loadMoreEnd();
                }
                // Advanced only on success, so a failed load-more retries the same page.
                pageIndex = page + 1;
              }

              @Override
              public void onError(Throwable e) {
                super.onError(e);
                refreshLayout.setRefreshing(false);
                // On a first-page failure with nothing listed, the error fills the screen. If old
                // rows are still listed, they are kept and a toast is shown instead.
                if (page <= 1) {
                  if (problems.isEmpty()) {
                    refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                  } else {
                    refreshView.hide();
                    ToastUtils.showToast(ApiException.getErrorMessage(e));
                  }
                } else {
                  // Failures on later pages are reported in the load-more footer, leaving the rows
                  // already shown in place.
                  problemAdapter.loadMoreFail();
                }
              }
            });
  }
}
