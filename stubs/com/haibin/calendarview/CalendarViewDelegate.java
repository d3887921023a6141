// Stand-in for haibin CalendarView (com.haibin.calendarview): the state shared by a CalendarView and its pages,
// written from the app's callers (range, sizes, colours, the selected day, scheme days, listeners, date maths).
package com.haibin.calendarview;

import android.content.Context;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CalendarViewDelegate {

    static final int MIN_YEAR = 1971;
    static final int MAX_YEAR = 2055;

    final int itemHeight;
    final float dayTextSize;
    int curMonthTextColor = 0xFF111111;
    int otherMonthTextColor = 0xFFCCCCCC;
    int curDayTextColor = 0xFFFF4040;
    int selectedTextColor = 0xFFFFFFFF;
    int selectedThemeColor = 0xFF3F9CF5;
    int schemeTextColor = 0xFF111111;
    int schemeThemeColor = 0xFF3F9CF5;

    Class<?> monthViewClass;
    Class<?> weekViewClass;

    /** Today, fixed when the view is made. */
    final Calendar today;
    /** The day picked by the user or by a page change. */
    Calendar selected;
    /** Scheme days by yyyyMMdd. */
    Map<String, Calendar> schemeDates;

    CalendarView.OnCalendarSelectListener selectListener;
    CalendarView.OnMonthChangeListener monthChangeListener;

    CalendarViewDelegate(Context context) {
        itemHeight = dp(context, 56);
        dayTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics());
        java.util.Calendar now = java.util.Calendar.getInstance();
        today = create(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        selected = create(today.getYear(), today.getMonth(), today.getDay());
    }

    static int dp(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    Calendar create(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        if (today != null) {
            calendar.setCurrentDay(calendar.isSameDay(today));
        } else {
            calendar.setCurrentDay(true);
        }
        mergeScheme(calendar);
        return calendar;
    }

    void mergeScheme(Calendar calendar) {
        calendar.mergeScheme(schemeDates == null ? null : schemeDates.get(calendar.toString()));
    }

    private static java.util.Calendar toJava(int year, int month, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 12, 0, 0);
        return c;
    }

    private Calendar fromJava(java.util.Calendar c) {
        return create(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    // ------------------------------------------------------------ months

    int monthCount() {
        return (MAX_YEAR - MIN_YEAR + 1) * 12;
    }

    int monthIndex(int year, int month) {
        return (year - MIN_YEAR) * 12 + month - 1;
    }

    int yearOfMonthIndex(int index) {
        return MIN_YEAR + index / 12;
    }

    int monthOfMonthIndex(int index) {
        return index % 12 + 1;
    }

    static int daysInMonth(int year, int month) {
        return toJava(year, month, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** The 42 days (6 Sunday-first weeks) drawn on the page of a month. */
    List<Calendar> monthItems(int year, int month) {
        java.util.Calendar c = toJava(year, month, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -(c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY));
        List<Calendar> items = new ArrayList<>(42);
        for (int i = 0; i < 42; i++) {
            Calendar day = fromJava(c);
            day.setCurrentMonth(day.getYear() == year && day.getMonth() == month);
            items.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return items;
    }

    // ------------------------------------------------------------ weeks

    /** Milliseconds of the Sunday that starts week 0 (the week of 1 January MIN_YEAR). */
    private long firstWeekStart() {
        java.util.Calendar c = toJava(MIN_YEAR, 1, 1);
        c.add(java.util.Calendar.DAY_OF_MONTH, -(c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY));
        return c.getTimeInMillis();
    }

    int weekIndex(Calendar day) {
        long ms = toJava(day.getYear(), day.getMonth(), day.getDay()).getTimeInMillis() - firstWeekStart();
        // Days are taken at noon, so a daylight-saving hour never moves a day across a boundary.
        return (int) (Math.round(ms / 86400000.0) / 7);
    }

    int weekCount() {
        return weekIndex(create(MAX_YEAR, 12, 31)) + 1;
    }

    /** The 7 days of a week page; isCurrentMonth follows the selected day's month. */
    List<Calendar> weekItems(int weekIndex) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(firstWeekStart());
        c.add(java.util.Calendar.DAY_OF_MONTH, weekIndex * 7);
        List<Calendar> items = new ArrayList<>(7);
        for (int i = 0; i < 7; i++) {
            Calendar day = fromJava(c);
            day.setCurrentMonth(day.getYear() == selected.getYear() && day.getMonth() == selected.getMonth());
            items.add(day);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return items;
    }
}
