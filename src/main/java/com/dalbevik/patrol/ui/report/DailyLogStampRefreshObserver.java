/*
 * Behaves the same as `DailyLogStampObserver`. It marks `dateStamp` as fetched in
 * `monthFetchedMap` and stores each returned stamp in `logStampMap` by `date_stamp`, where
 * duplicates overwrite. It then calls `notifyDataSetChanged` so the calendar redraws with the
 * merged stamps.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class DailyLogStampRefreshObserver extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final ReportDailyActivity activity;
    final long dateStamp;

    DailyLogStampRefreshObserver(ReportDailyActivity activity, long dateStamp) {
        this.activity = activity;
        this.dateStamp = dateStamp;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> data) {
        activity.monthFetchedMap.put(dateStamp, dateStamp);
        for (final LogStampInfo logStamp : data.data) {
            activity.logStampMap.put(logStamp.date_stamp, logStamp);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }
}
