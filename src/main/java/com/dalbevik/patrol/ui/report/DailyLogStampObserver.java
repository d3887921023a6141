/*
 * Handles a stamp response for one month. It first records `dateStamp` in the activity's
 * `monthFetchedMap` as both key and value. It then merges every stamp into `logStampMap` by
 * `date_stamp`, where a later stamp with the same key replaces the earlier one, and redraws the
 * calendar.
 */
package com.dalbevik.patrol.ui.report;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class DailyLogStampObserver extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final ReportDailyActivity activity;
    final long dateStamp;

    DailyLogStampObserver(ReportDailyActivity activity, long dateStamp) {
        // No loading dialog is passed to the superclass here.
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
