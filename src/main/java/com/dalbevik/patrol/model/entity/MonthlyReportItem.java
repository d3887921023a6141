/*
 * Monthly patrol counts serialized to JSON by toString. There is no equals override, so instances
 * compare by identity.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * 月报
 * */
public class MonthlyReportItem implements Serializable {

    /**
     * Starts at -1 rather than 0, so an unset index can be told apart from the first position.
     */
    public int index = -1;

    public int site_count; // 巡检点数
    public int cover_site_count; // 覆盖点数
    public int problem_count; // 异常记录数
    public int handled_problem_count; // 已处理异常数
    public int patrol_count; // 巡检记录数
    public int prescribed_omission_count; // 漏检点数
    public int task_count; // 创建任务数
    public int complete_task_count; // 已完成任务数

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
