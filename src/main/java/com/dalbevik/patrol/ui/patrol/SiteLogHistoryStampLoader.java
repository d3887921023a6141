/*
 * Handles one month's stamp response for SiteLogHistoryListActivity. It puts the month start in
 * milliseconds into marks as both key and value, stores each stamp under its date_stamp (replacing
 * any earlier stamp with that key) and tells the calendar adapter to redraw.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogHistoryStampLoader extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final SiteLogHistoryListActivity activity;
    final long timeMillis;

    SiteLogHistoryStampLoader(SiteLogHistoryListActivity owner, long timeMillis) {
        this.activity = owner;
        this.timeMillis = timeMillis;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> result) {
        activity.marks.put(timeMillis, timeMillis);
        for (LogStampInfo info : result.data) {
            activity.stamps.put(info.date_stamp, info);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }

}
