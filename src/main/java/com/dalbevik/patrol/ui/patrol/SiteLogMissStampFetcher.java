/*
 * Stores a month's stamps for SiteLogMissListActivity. fetchedMonths gets the month-start
 * milliseconds, stampsByDate gets every returned stamp under its date_stamp, and calendarAdapter
 * is notified so the calendar shows them. Nothing changes unless onNext is called.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogMissStampFetcher extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {

    final SiteLogMissListActivity activity;
    final long timeMillis;

    SiteLogMissStampFetcher(SiteLogMissListActivity activity, long timeMillis) {
        this.activity = activity;
        this.timeMillis = timeMillis;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> t) {
        activity.fetchedMonths.put(timeMillis, timeMillis);
        for (LogStampInfo info : t.data) {
            activity.stampsByDate.put(info.date_stamp, info);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }
}
