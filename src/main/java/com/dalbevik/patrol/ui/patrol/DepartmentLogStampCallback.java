/*
 * Handles one month's stamp response from the department filter dialog. It records the month start
 * in the activity's marks, stores each stamp under its date_stamp and redraws the calendar. The
 * activity is reached through the owning DepartmentFilterSubscriber, and its stamps and marks maps
 * are noted when the request is made; a response for maps no longer in use is dropped.
 */
package com.dalbevik.patrol.ui.patrol;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class DepartmentLogStampCallback extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {
    final DepartmentFilterSubscriber owner;
    final long timeMillis;
    final Object marksAtRequest;
    final Object stampsAtRequest;

    DepartmentLogStampCallback(DepartmentFilterSubscriber owner, long timeMillis) {
        this.owner = owner;
        this.timeMillis = timeMillis;
        this.marksAtRequest = owner.activity.marks;
        this.stampsAtRequest = owner.activity.stamps;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> t) {
        if (owner.activity.marks != marksAtRequest || owner.activity.stamps != stampsAtRequest) {
            return;
        }
        owner.activity.marks.put(timeMillis, timeMillis);
        for (LogStampInfo info : t.data) {
            owner.activity.stamps.put(info.date_stamp, info);
        }
        owner.activity.calendarAdapter.notifyDataSetChanged();
    }
}
