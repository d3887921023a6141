/*
 * Receives the day stamps for one calendar month requested by the history department filter and
 * records that month in the activity's current loadedMonths. It then stores each stamp in
 * dayStamps under its date_stamp and redraws the calendar, reaching the activity through the
 * filter callback that created it.
 */
package com.dalbevik.patrol.ui.problem;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class HistoryFilterStampCallback extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final long timestamp;
    final ProblemHistoryDepartmentCallback filterCallback;

    HistoryFilterStampCallback(ProblemHistoryDepartmentCallback callback,long time){
        filterCallback = callback;
        timestamp = time;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> stampResult) {
        filterCallback.activity.loadedMonths.put(timestamp,timestamp);
        for(LogStampInfo stamp :stampResult.data){
            filterCallback.activity.dayStamps.put(stamp.date_stamp,stamp);
        }
        filterCallback.activity.calendarAdapter.notifyDataSetChanged();
    }

}
