/*
 * Merges the log stamps fetched for one stamp into the activity reached through owner, then
 * redraws that activity's stamp adapter.
 */
package com.dalbevik.patrol.ui.report;

import android.support.v4.util.LongSparseArray;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class LogStampSubscriber extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {

    final DailyDepartmentFilterObserver owner;
    final long stamp;

    LogStampSubscriber(DailyDepartmentFilterObserver owner, long stamp) {
        this.owner = owner;
        this.stamp = stamp;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> res) {
        LongSparseArray loadedStamps = owner.activity.monthFetchedMap;
        // The stamp is marked as loaded, stored as both key and value. Each LogStampInfo is then
        // keyed by its own date_stamp, so a repeated load overwrites entries instead of
        // duplicating them.
        loadedStamps.put(stamp, stamp);
        for (LogStampInfo item : res.data) {
            owner.activity.logStampMap.put(item.date_stamp, item);
        }
        owner.activity.calendarAdapter.notifyDataSetChanged();
    }
}
