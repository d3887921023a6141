/*
 * Four chart series of dated counts, for patrols, omissions, problems and handled problems,
 * returned as JSON by toString.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 巡检报表 统计
 * */
public class ReportGraphInfo implements Serializable {

    public ArrayList<GraphItem> patrol = new ArrayList<>(); // 巡检点数统计
    public ArrayList<GraphItem> omission = new ArrayList<>(); // 漏检统计
    public ArrayList<GraphItem> problem = new ArrayList<>(); // 异常记录统计
    public ArrayList<GraphItem> handle = new ArrayList<>(); // 已处理异常统计


    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    /**
     * One point of a series: a count paired with the timestamp it belongs to.
     */
    public static class GraphItem {
        public int count;
        public long date_stamp;
    }
}
