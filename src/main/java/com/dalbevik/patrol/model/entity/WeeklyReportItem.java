/*
 * Serializable weekly tallies of patrolled and omitted site logs and of problems created and
 * handled, all zero by default.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class WeeklyReportItem implements Serializable {
    public int patrol_site_log_count;
    public int omission_site_log_count;
    public int create_problem_count;
    public int handle_problem_count;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
