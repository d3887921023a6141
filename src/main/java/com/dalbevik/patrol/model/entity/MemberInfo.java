/*
 * Describes a member with personal, organization, score and location fields, filled by fastjson;
 * equality compares id only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class MemberInfo implements Serializable {

    /**
     * alternateNames lets fastjson also fill id from a member_id key, so payloads that carry
     * member fields under prefixed names still map here; name and avatar follow the same pattern
     * with member_name and member_avatar.
     */
    @JSONField(alternateNames = {"member_id"})
    public long id;
    @JSONField(alternateNames = {"member_name"})
    public String name = "";
    public String mobile = "";
    @JSONField(alternateNames = {"member_avatar"})
    public String avatar = "";
    public int sex;
    public long department_id;
    public long organization_id;
    public long role_id;
    public long create_time;
    public long update_time;
    public int point;
    public int level;
    /**
     * department and organization have no default and stay null unless the data supplies them,
     * unlike the string fields that start empty.
     */
    public DepartmentInfo department;
    public OrgInfo organization;
    public String employee_number = "";
    public double longitude;
    public double latitude;
    public String department_name = "";
    public long user_id;
    public int gender;
    public long last_patrol_stamp;
    public SiteInfo last_patrol_site;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof MemberInfo == false)
            return false;

        MemberInfo other = (MemberInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
