/*
 * Counter record for a daily report, covering task, site, site-log, member and problem counts,
 * plus a list of RankInfo entries that the constructor sets to an empty list. Every count is an
 * int that stays 0 until filled, and toString gives JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class DailyReportInfo implements Serializable {
    public int task_count;
    public int complete_task_count;
    public int site_count;

    public int patrol_site_count;
    public int omission_site_log_count;
    public int patrol_site_log_count;

    public int patrol_member_count;//新巡检人员数
    public int create_problem_count;//新问题数
    public int handle_problem_count;//处理问题数

    public ArrayList<RankInfo> rankInfos;
    public DailyReportItem today = new DailyReportItem();
    public DailyReportItem yesterday = new DailyReportItem();

    public DailyReportInfo() {
        rankInfos = new ArrayList<>();
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
