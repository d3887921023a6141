/*
 * Plain, non-Serializable counters for sharing a member's work: rank, tasks and sites patrolled,
 * and problems handled.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

public class WorkShareInfo {
    public int patrol_rank;
    public int patrol_task_count;
    public int patrol_site_count;
    public int problem_handled_count;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
