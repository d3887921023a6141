// Stand-in for haibin CalendarView's CalendarView (com.haibin.calendarview), written from the app's callers: a week-day
// bar over a pager of month pages and a pager of one-week strips (the app shows one or the other), drawn through the
// MonthView / WeekView subclasses it is given. A tap picks a day; turning a page picks that page's first day (or
// today, when it is on the page). It reports picked days and month changes, and marks the days of setSchemeDate.
package com.haibin.calendarview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Map;

public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        /** A day outside the calendar's range was tapped. */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day was picked; isClick is true when the user tapped it, false when a page turn picked it. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        /** month is 1-12. */
        void onMonthChange(int year, int month);
    }

    private final CalendarViewDelegate mDelegate;
    private final MonthViewPager mMonthPager;
    private final WeekViewPager mWeekPager;
    private int mShownYear;
    private int mShownMonth;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDelegate = new CalendarViewDelegate(context);
        mShownYear = mDelegate.selected.getYear();
        mShownMonth = mDelegate.selected.getMonth();
        addView(createWeekBar(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMonthPager = new MonthViewPager(context, mDelegate, this);
        addView(mMonthPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mWeekPager = new WeekViewPager(context, mDelegate, this);
        mWeekPager.setVisibility(GONE);
        addView(mWeekPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Sunday-first short week-day names. */
    private View createWeekBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        int pad = CalendarViewDelegate.dp(context, 8);
        bar.setPadding(0, pad, 0, pad);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = java.util.Calendar.SUNDAY; i <= java.util.Calendar.SATURDAY; i++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(mDelegate.curMonthTextColor);
            label.setText(names[i]);
            bar.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        return bar;
    }

    /** The class of the month pages; it needs a public (Context) constructor. */
    public void setMonthView(Class<?> cls) {
        mDelegate.monthViewClass = cls;
        mMonthPager.recreatePages();
    }

    /** The class of the week strips; it needs a public (Context) constructor. */
    public void setWeekView(Class<?> cls) {
        mDelegate.weekViewClass = cls;
        mWeekPager.recreatePages();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mDelegate.selectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mDelegate.monthChangeListener = listener;
    }

    /** Marks days: the keys are yyyyMMdd (Calendar.toString()), the values carry the scheme. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        mDelegate.schemeDates = schemeDates;
        mDelegate.mergeScheme(mDelegate.selected);
        mMonthPager.refreshPages(false);
        mWeekPager.refreshPages(false);
    }

    public MonthViewPager getMonthViewPager() {
        return mMonthPager;
    }

    public WeekViewPager getWeekViewPager() {
        return mWeekPager;
    }

    private boolean isWeekShown() {
        return mWeekPager.getVisibility() == VISIBLE && mMonthPager.getVisibility() != VISIBLE;
    }

    /** Goes back one month (or one week when only the week strip shows). */
    public void scrollToPre() {
        move(isWeekShown() ? mWeekPager : mMonthPager, -1);
    }

    /** Goes on one month (or one week when only the week strip shows). */
    public void scrollToNext() {
        move(isWeekShown() ? mWeekPager : mMonthPager, 1);
    }

    private static void move(ViewPager pager, int by) {
        int target = pager.getCurrentItem() + by;
        if (pager.getAdapter() != null && target >= 0 && target < pager.getAdapter().getCount()) {
            pager.setCurrentItem(target, true);
        }
    }

    // ------------------------------------------------------------ called by the pages and pagers

    void onDayClicked(Calendar day) {
        if (day.getYear() < CalendarViewDelegate.MIN_YEAR || day.getYear() > CalendarViewDelegate.MAX_YEAR) {
            if (mDelegate.selectListener != null) {
                mDelegate.selectListener.onCalendarOutOfRange(day);
            }
            return;
        }
        select(day, true);
    }

    /** Makes day the selected one, brings both pagers to it and tells the listener. */
    private void select(Calendar day, boolean isClick) {
        mDelegate.selected = mDelegate.create(day.getYear(), day.getMonth(), day.getDay());
        int monthIndex = mDelegate.monthIndex(day.getYear(), day.getMonth());
        if (mMonthPager.getCurrentItem() != monthIndex) {
            mMonthPager.setCurrentItem(monthIndex, isClick && mMonthPager.getVisibility() == VISIBLE);
        }
        int weekIndex = mDelegate.weekIndex(day);
        if (mWeekPager.getCurrentItem() != weekIndex) {
            mWeekPager.setCurrentItem(weekIndex, isClick && mWeekPager.getVisibility() == VISIBLE);
        }
        mMonthPager.refreshPages(false);
        mWeekPager.refreshPages(true);
        notifyMonth(day.getYear(), day.getMonth());
        if (mDelegate.selectListener != null) {
            mDelegate.selectListener.onCalendarSelect(mDelegate.selected, isClick);
        }
    }

    private void notifyMonth(int year, int month) {
        if (year != mShownYear || month != mShownMonth) {
            mShownYear = year;
            mShownMonth = month;
            if (mDelegate.monthChangeListener != null) {
                mDelegate.monthChangeListener.onMonthChange(year, month);
            }
        }
    }

    void onMonthPageSelected(int position) {
        int year = mDelegate.yearOfMonthIndex(position);
        int month = mDelegate.monthOfMonthIndex(position);
        Calendar selected = mDelegate.selected;
        if (selected.getYear() == year && selected.getMonth() == month) {
            return;
        }
        Calendar today = mDelegate.today;
        if (today.getYear() == year && today.getMonth() == month) {
            select(today, false);
        } else {
            select(mDelegate.create(year, month, 1), false);
        }
    }

    void onWeekPageSelected(int position) {
        if (mDelegate.weekIndex(mDelegate.selected) == position) {
            return;
        }
        if (mDelegate.weekIndex(mDelegate.today) == position) {
            select(mDelegate.today, false);
        } else {
            select(mDelegate.weekItems(position).get(0), false);
        }
    }
}
