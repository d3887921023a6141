/*
 * Serializable record of one member with a site name and a creation time; its only behavior is
 * toString, which hands the object to SafeJsonObject.toJsonString.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class RecentMemberInfo implements Serializable {
    public long member_id;
    public String member_name = "";
    public String member_avatar = "";
    public String site_name = "";
    public long create_time;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
