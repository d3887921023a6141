/*
 * Handles one month's stamp response for SiteLogHistoryListActivity. It puts the month start in
 * milliseconds into marks as both key and value, stores each stamp under its date_stamp (replacing
 * any earlier stamp with that key) and tells the calendar adapter to redraw. A response for maps no
 * longer in use (the scope changed meanwhile) is dropped.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogHistoryStampLoader extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final SiteLogHistoryListActivity activity;
    final long timeMillis;
    final Object marksAtRequest;
    final Object stampsAtRequest;

    SiteLogHistoryStampLoader(SiteLogHistoryListActivity owner, long timeMillis) {
        this.activity = owner;
        this.timeMillis = timeMillis;
        this.marksAtRequest = owner.marks;
        this.stampsAtRequest = owner.stamps;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> result) {
        if (activity.marks != marksAtRequest || activity.stamps != stampsAtRequest) {
            return;
        }
        activity.marks.put(timeMillis, timeMillis);
        for (LogStampInfo info : result.data) {
            activity.stamps.put(info.date_stamp, info);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }

}
