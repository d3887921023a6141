/*
 * Plain counters for sharing a task summary: site count, patrol duration and days; unlike most
 * entities here, it is not Serializable.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

public class TaskShareInfo {

    public int site_count;
    public int patrol_duration;
    public int patrol_days;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
