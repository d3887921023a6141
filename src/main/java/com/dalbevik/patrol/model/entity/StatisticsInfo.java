/*
 * Serializable set of integer counters for sites, tasks, patrol logs, omissions and problems.
 * Every count defaults to 0, and the class has no logic beyond printing itself through
 * SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class StatisticsInfo implements Serializable {

    public int site_count;
    public int task_count;
    public int site_patrol_count;
    public int task_patrol_count;
    public int site_log_patrol_count;
    public int task_patrol_site_count;
    public int site_log_omission_count;
    public int problem_unhandled_count;
    public int problem_handle_count;
    public int task_site_count;
    public int task_site_log_count;
    public int task_site_log_patrol_count;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
