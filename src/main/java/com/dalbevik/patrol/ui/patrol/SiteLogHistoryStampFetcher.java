/*
 * Fills SiteLogHistoryListActivity's calendar for one month. The month-start milliseconds go into
 * marks, each returned stamp goes into stamps keyed by date_stamp, and the adapter is notified.
 * The maps are the ones the activity pointed to when the request was made; a response for maps no
 * longer in use is dropped.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogHistoryStampFetcher extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {

    final SiteLogHistoryListActivity activity;
    final long timeMillis;
    final Object marksAtRequest;
    final Object stampsAtRequest;

    SiteLogHistoryStampFetcher(SiteLogHistoryListActivity activity, long timeMillis) {
        this.activity = activity;
        this.timeMillis = timeMillis;
        this.marksAtRequest = activity.marks;
        this.stampsAtRequest = activity.stamps;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> t) {
        if (activity.marks != marksAtRequest || activity.stamps != stampsAtRequest) {
            return;
        }
        activity.marks.put(timeMillis, timeMillis);
        for (LogStampInfo info : t.data) {
            activity.stamps.put(info.date_stamp, info);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }
}
