/*
 * Shows the task list for one day, with a collapsible calendar that switches between a week strip
 * and a month grid, and two pages: tasks and plans. The day to show is kept as local-midnight
 * seconds in daySecond, taken from the "daySecond" extra or else set to today. onCreate builds the
 * views first, because the pager, calendar and expand button are used right after. Picking a day
 * in the calendar updates the title and passes the new day to both pages. Each month shown by the
 * calendar asks the server for its task dates once, with loadedMonths as the skip check.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.haibin.calendarview.CalendarView;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RadioLayout;
import com.dalbevik.patrol.tab.TaskListFragment;
import com.dalbevik.patrol.tab.PlanListFragment;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.TaskListMonthView;
import com.dalbevik.patrol.widget.TaskListWeekView;
import com.umeng.analytics.MobclickAgent;
import photo.picker.adapter.FragmentListPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskListActivity extends SwipeBackActivity {

    private TextView titleView;
    CalendarView calendarView;
    private View expandButton;
    private View dateLayout;
    private TextView monthText;
    private ViewPager viewPager;
    /**
     * Seconds since the epoch at local midnight of the day shown; 0 means no day was given.
     */
    private long daySecond = 0;

    /**
     * Keyed by a month's start time in milliseconds; a month whose key is present is not requested
     * again.
     */
    LongSparseArray<Long> loadedMonths = new LongSparseArray<Long>();
    Map<String, com.haibin.calendarview.Calendar> schemes = new HashMap<>();

    private TaskListFragment firstPageFragment;
    private PlanListFragment secondPageFragment;
    private boolean expanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        // The current value, 0, is the default, so a missing extra falls through to the today
        // branch below.
        daySecond = getIntent().getLongExtra("daySecond", daySecond);
        if (daySecond == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // Milliseconds were not cleared, but dividing by 1000 drops them, so the result is
            // exactly midnight in seconds.
            daySecond = calendar.getTimeInMillis() / 1000;
        }
        initViews();
        // Despite its name this is the page index to open, where 0 is tasks and 1 is plans.
        int finalHour = getIntent().getIntExtra("position", 0);
        List<Fragment> fragmentList = new ArrayList<>();
        firstPageFragment = new TaskListFragment();
        // Each fragment gets its own Bundle, so one page's arguments never change the other's.
        Bundle bundle = new Bundle();
        bundle.putLong("daySecond", daySecond);
        firstPageFragment.setArguments(bundle);
        fragmentList.add(firstPageFragment);

        secondPageFragment = new PlanListFragment();
        bundle = new Bundle();
        bundle.putLong("daySecond", daySecond);
        secondPageFragment.setArguments(bundle);
        fragmentList.add(secondPageFragment);
        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(finalHour);
        // Applies the collapsed state at start, so the week strip shows and the month grid and its
        // header stay hidden.
        setExpanded(expanded);
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(view -> onBackPressed());
        titleView = (TextView) findCachedView(R.id.tv_top_title);
        titleView.setText(DateUtils2.formatTime2(daySecond, context.getString(R.string.task_m_d)));
        //加载添加按钮
        ImageView imageView = (ImageView) findCachedView(R.id.iv_top_option);
        imageView.setImageResource(R.drawable.task_add);
        imageView.setOnClickListener(v -> {
            // Drops repeat taps on the same view so quick double taps cannot open the add screen
            // twice.
            if (RepeatCallFilter.isRepeatedCall(v))
                return;

            Intent intent;
            // The service expiry is stored in seconds, so the current time is changed to seconds
            // before comparing.
            long expireTime = SharedPrefs.getLong("org_service_expire");
            long currentTime = System.currentTimeMillis() / 1000;

            // Once the service has expired the add screen is not opened; a toast shows the
            // organisation and the expiry date instead.
            if (currentTime > expireTime) {
                String reminderHint = String.format(context.getString(R.string.toast_renewal_reminder),
                        PatrolUtils.getOrgDescription(context), DateUtils2.formatTime2(expireTime, "yyyy-MM-dd"));
                ToastUtils.showToast(reminderHint);
            } else {
                MobclickAgent.onEvent(context, "home_add_task");
                intent = new Intent(context, TaskAddActivity.class);
                startActivity(intent);
            }
        });
        dateLayout = findCachedView(R.id.layout_date);
        monthText = (TextView) findCachedView(R.id.tv_calendar);
        findCachedView(R.id.iv_pre_month).setOnClickListener(view -> calendarView.scrollToPre());
        findCachedView(R.id.iv_next_month).setOnClickListener(view -> calendarView.scrollToNext());
        expandButton = findCachedView(R.id.iv_expand);
        expandButton.setOnClickListener(v -> setExpanded(!expanded));
        calendarView = (CalendarView) findCachedView(R.id.calendarView);
        calendarView.setMonthView(TaskListMonthView.class);
        calendarView.setWeekView(TaskListWeekView.class);
        // The calendar gives a 1-based month, so month 3 means index 2 for java.util.Calendar
        // below and prints as "yyyy-03" in the header.
        CalendarView.OnMonthChangeListener loadMonth = (year, month) -> {
            //月份修改时
            monthText.setText(String.format("%d-%02d", year, month));
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long monthStart = calendar.getTimeInMillis();
            // The header text is updated before this check, so moving back to a month already
            // loaded still shows the right label without a new request.
            if (loadedMonths.containsKey(monthStart))
                return;
            PatrolApiClient.getInstance().getTaskDates(monthStart / 1000).subscribe(new TaskListDateCallback(TaskListActivity.this, monthStart, year, month));
        };
        calendarView.setOnMonthChangeListener(loadMonth);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(daySecond * 1000);
        // Called directly so the header and task dates for the starting month are set without
        // waiting for the calendar to move.
        loadMonth.onMonthChange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        calendarView.setOnCalendarSelectListener(new CalendarView.OnCalendarSelectListener() {
            @Override
            public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
                Calendar date = Calendar.getInstance();
                // Converts the picked day to local midnight, then to seconds, the same form as the
                // initial daySecond.
                date.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay(), 0, 0, 0);
                daySecond = date.getTimeInMillis() / 1000;
                titleView.setText(DateUtils2.formatTime2(daySecond, context.getString(R.string.task_m_d)));
                if (null != firstPageFragment)
                    firstPageFragment.setDay(daySecond);
                if (null != secondPageFragment)
                    secondPageFragment.setDayStartSecond(daySecond);
            }

            @Override
            public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {
            }
        });

        RadioLayout firstRadio = (RadioLayout) findCachedView(R.id.rl_1);
        RadioLayout secondRadio = (RadioLayout) findCachedView(R.id.rl_2);
        // Each radio moves the pager when checked, and the pager listener below checks the
        // matching radio back. This keeps the two in sync whichever one the user touches.
        firstRadio.setOnCheckedChangeListener((layout, checked) -> {
            if (checked)
                viewPager.setCurrentItem(0, true);
        });
        secondRadio.setOnCheckedChangeListener((layout, checked) -> {
            if (checked)
                viewPager.setCurrentItem(1, true);
        });
        // viewPager is only assigned here, after the radio listeners that use it; those lambdas
        // run later, on a click, when it is already set.
        viewPager = (ViewPager) findCachedView(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    firstRadio.setChecked(true);
                else
                    secondRadio.setChecked(true);
            }
        });
    }

    /**
     * Expanded shows the month grid with its prev/next header and turns the arrow 180 degrees;
     * collapsed shows only the week strip. It needs calendarView, expandButton and dateLayout, so
     * it works only after initViews.
     */
    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        ViewGroup monthLayout = calendarView.getMonthViewPager();
        ViewGroup weekLayout = calendarView.getWeekViewPager();
        if (expanded) {
            expandButton.setRotation(180);
            dateLayout.setVisibility(View.VISIBLE);
            monthLayout.setVisibility(View.VISIBLE);
            weekLayout.setVisibility(View.GONE);
        } else {
            expandButton.setRotation(0);
            dateLayout.setVisibility(View.GONE);
            monthLayout.setVisibility(View.GONE);
            weekLayout.setVisibility(View.VISIBLE);
        }
    }
}
