/*
 * Holds a patrol plan: its creator, a prescribed start and end given in minutes, a count, check-in
 * range and order rules, the weekdays it runs, its path, sites, members, a remark and photos.
 * Equality uses id only.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class PlanInfo implements Serializable {

    public long id;
    public String name = "";
    /**
     * create_member_name and create_member_avatar also accept user_name and avatar keys when
     * parsed, so either naming in the data fills them.
     */
    @JSONField(alternateNames = {"user_name"})
    public String create_member_name = "";
    @JSONField(alternateNames = {"avatar"})
    public String create_member_avatar = "";
    public int prescribed_start_minute;
    public int prescribed_end_minute;
    public int start_minute;
    public int end_minute;
    public int count;
    public int position; // 打卡范围
    public int in_order; // 是否按序打卡
    public ArrayList<Integer> week_days = new ArrayList<>(); // 周几
    /**
     * path starts as an empty PathInfo rather than null, so path.sites can be read even when the
     * data carries no path.
     */
    public PathInfo path = new PathInfo() ;
    public ArrayList<SiteInfo> sites = new ArrayList<>();
    public ArrayList<MemberInfo> members = new ArrayList<>();
    public ArrayList<MemberInfo> patrol_users = new ArrayList<>();
    public String remark = "";
    @JSONField(alternateNames = {"photos"})
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof PlanInfo == false)
            return false;

        PlanInfo other = (PlanInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
