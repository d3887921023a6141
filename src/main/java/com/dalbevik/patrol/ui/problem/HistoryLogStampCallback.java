/*
 * Takes one month's stamp response for ProblemHistoryListActivity and records the month key passed
 * at construction in loadedMonths. Each stamp goes into dayStamps under its date_stamp,
 * overwriting that day's earlier entry, and the calendar redraws. The activity's maps are read at
 * response time, so the stamps go to whichever maps are current then.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class HistoryLogStampCallback extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final ProblemHistoryListActivity activity;
    final long timestamp;

    HistoryLogStampCallback(ProblemHistoryListActivity activity, long time){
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
