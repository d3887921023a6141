/*
 * Merges the log stamps for one dateStamp into SiteDetailActivity's maps and redraws the calendar.
 * dateStamp is stored as both key and value in loadedMonths to mark it as fetched. Each
 * LogStampInfo goes into logStamps under its date_stamp, so a repeated date keeps the last entry.
 */
package com.dalbevik.patrol.ui.site;

import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.LogStampInfo;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

class SiteLogStampSubscriber extends ErrorToastSubscriber<HttpResult<ArrayList<LogStampInfo>>> {

    final SiteDetailActivity activity;
    final long dateStamp;

    SiteLogStampSubscriber(SiteDetailActivity activity, long dateStamp) {
        this.activity = activity;
        this.dateStamp = dateStamp;
    }

    @Override
    public void onNext(HttpResult<ArrayList<LogStampInfo>> result) {
        activity.loadedMonths.put(dateStamp, dateStamp);
        for (LogStampInfo info : result.data) {
            activity.logStamps.put(info.date_stamp, info);
        }
        activity.calendarAdapter.notifyDataSetChanged();
    }
}
