/*
 * Handles one month's stamp response from the department filter dialog. It records the month start
 * in the activity's marks, stores each stamp under its date_stamp and redraws the calendar. The
 * activity is reached through the owning DepartmentFilterSubscriber, and its stamps and marks maps
 * are read when the response arrives.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class DepartmentLogStampCallback extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final DepartmentFilterSubscriber owner;
    final long timeMillis;

    DepartmentLogStampCallback(DepartmentFilterSubscriber owner, long timeMillis) {
        this.owner = owner;
        this.timeMillis = timeMillis;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> t) {
        owner.activity.marks.put(timeMillis, timeMillis);
        for (LogStampInfo info : t.data) {
            owner.activity.stamps.put(info.date_stamp, info);
        }
        owner.activity.calendarAdapter.notifyDataSetChanged();
    }
}
