/*
 * Handles one month's stamp response for SiteLogMissListActivity. It records the month start, in
 * milliseconds, in fetchedMonths as both key and value, puts each stamp into stampsByDate by its
 * date_stamp (a later stamp with the same date replaces an earlier one) and redraws the calendar.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogMissStampLoader extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {

    final SiteLogMissListActivity activity;
    final long timeMillis;

    SiteLogMissStampLoader(SiteLogMissListActivity activity, long timeMillis) {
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
