/*
 * Handles the day stamps returned for one month on the problem history screen. The month key given
 * at construction is marked in the activity's loadedMonths, and each stamp is stored in dayStamps
 * under its date_stamp, replacing any earlier entry for that day. The calendar adapter then
 * redraws; nothing is recorded unless a response arrives.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class HistoryStampLoadCallback extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final ProblemHistoryListActivity activity;
    final long timestamp;

    HistoryStampLoadCallback(ProblemHistoryListActivity activity, long time){
        this.activity = activity;
        this.timestamp = time;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> stampResult) {
        activity.loadedMonths.put(timestamp,timestamp);
        for(LogStampInfo stamp :stampResult.data){
            activity.dayStamps.put(stamp.date_stamp,stamp);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }
}
