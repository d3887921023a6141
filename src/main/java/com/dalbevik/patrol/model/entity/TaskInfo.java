/*
 * Serializable patrol task combining its schedule window, assigned and creating members, path,
 * location, status counts, planned sites and their site logs, plus position fields for list
 * display. Tasks are equal when task_id matches, and as a MultiItemEntity each task reports row
 * type 0.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskInfo implements Serializable, MultiItemEntity {
    /**
     * fastjson also fills task_id from an id key.
     */
    @JSONField(alternateNames = {"id"})
    public long task_id;
    public int type = 1; // 2:视频 1:图片
    public String name = "";
    @JSONField(alternateNames = {"photos"})
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();
    public long prescribed_start_stamp;
    public long prescribed_end_stamp;
    public int process;
    public int position;
    public int currentPatrolPosition;
    public int nextPatrolPosition = -1;
    /**
     * Member and path objects start non-null, so reading them needs no null check unless parsing
     * replaces them.
     */
    public MemberInfo patrol_member = new MemberInfo();
    public MemberInfo create_member = new MemberInfo();
    public String remark = "";
    public String address = "";
    public PathInfo path = new PathInfo();
    public double longitude;
    public double latitude;
    public int abnormal;
    public int omissive;
    public int order;
    public int in_order;
    public ArrayList<SiteLogInfo> site_logs = new ArrayList<>();
    public ArrayList<SiteInfo> sites = new ArrayList<>();
    public long path_id;

    public long patrol_org_id;
    public long patrol_member_id;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof TaskInfo)) return false;

        TaskInfo v = (TaskInfo) o;
        // Comparing by task_id alone lets a refreshed copy of a task match the older one in list
        // lookups.
        return task_id == v.task_id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
