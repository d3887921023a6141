/*
 * Marks calendar days that have tasks once a month query for TaskListActivity returns. It records
 * the queried stamp in activity.loadedMonths. It then builds one scheme per returned day, with the
 * given year and month (passed in as schemeColor/schemeTextColor) and the day of month, stores it in activity.schemes under a yyyyMMdd key, and
 * pushes the map to the calendar view.
 */
package com.dalbevik.patrol.ui.task;

import com.dalbevik.libs.utils.DateUtils2;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;
import java.util.Calendar;

class TaskListDateCallback extends ErrorToastSubscriber<ArrayList<Long>> {

    final TaskListActivity activity;
    final long dayStamp;
    final int schemeColor;
    final int schemeTextColor;

    TaskListDateCallback(TaskListActivity activity,
                         long dayStamp,
                         int schemeColor,
                         int schemeTextColor) {
        super();
        this.activity = activity;
        this.dayStamp = dayStamp;
        this.schemeColor = schemeColor;
        this.schemeTextColor = schemeTextColor;
    }

    @Override
    public void onNext(ArrayList<Long> dateStamps) {
        // 标识该时间点已执行过查询
        activity.loadedMonths.put(dayStamp, dayStamp);
        for (long day : dateStamps) {
            Calendar calendar = Calendar.getInstance();
            // The server stamps are in seconds, so they are multiplied by 1000 for Calendar and
            // passed unchanged to formatTime2.
            calendar.setTimeInMillis(day * 1000L);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            com.haibin.calendarview.Calendar scheme = new com.haibin.calendarview.Calendar();
            scheme.setYear(schemeColor);
            scheme.setMonth(schemeTextColor);
            scheme.setDay(dayOfMonth);
            // Keys are per day, so a repeated stamp for the same day just replaces its scheme. The
            // map keeps entries from earlier months.
            activity.schemes.put(DateUtils2.formatTime2(day, "yyyyMMdd"), scheme);
            activity.calendarView.setSchemeDate(activity.schemes);
        }
    }
}
