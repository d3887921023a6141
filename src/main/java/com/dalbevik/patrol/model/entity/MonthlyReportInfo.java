/*
 * Gathers the monthly counters for one report, covering members, sites, patrol logs, tasks and
 * problems, plus a ranking list and a danger breakdown; it only holds values and computes nothing.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

// 安保工作月报
public class MonthlyReportInfo implements Serializable {
    public int security_index;
    public ArrayList<RankInfo> rankInfos = new ArrayList<>();
    public int active_member_count;
    public int patrol_site_count;
    public int site_count;
    public int patrol_site_log_count;
    public int omission_site_log_count;
    public int create_problem_count;
    public int task_count;
    public int complete_task_count;
    public int unhandle_problem_count;
    public int handle_problem_count;
    /**
     * dangerInfo has no default, so it is null until assigned and must be checked before use.
     */
    public MonthlyReportDangerInfo dangerInfo;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
