/*
 * Weekly report bundle holding this week's and last week's counts, the member ranking and the
 * graph series, serialized to JSON in toString.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 巡检周报数量 统计
 * */
public class WeeklyReportInfo implements Serializable {

    /**
     * All fields start as empty objects, so a newly constructed report holds no nulls here.
     */
    public WeeklyReportItem this_week = new WeeklyReportItem();
    public WeeklyReportItem last_week = new WeeklyReportItem();

    public ArrayList<RankInfo> rankInfos = new ArrayList<>(); // 成员排行榜

    public ReportGraphInfo graphInfo = new ReportGraphInfo();


    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
