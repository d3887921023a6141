package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * Daily report counts; toString gives its JSON form through SafeJsonObject.
 */
public class DailyReportItem implements Serializable {
    public int prescribed_count; // 应巡点数

    public int prescribed_patrol_count; // 已巡点数
    public int prescribed_skip_count; // 跳过点数
    public int prescribed_omission_count; // 漏检点数
    public int site_count; // 巡检点数
    public int cover_site_count; // 覆盖点数
    public int problem_count; // 异常记录数
    public int handled_problem_count; // 已处理异常数
    public int patrol_count; // 巡检记录数
    public int task_count; // 创建任务数
    public int complete_task_count; // 已完成任务数

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
