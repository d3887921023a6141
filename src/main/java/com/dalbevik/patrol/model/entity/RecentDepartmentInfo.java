/*
 * Pairs a department id and name with the recent patrol entries of its members; with no equals
 * defined, instances compare by identity, and toString yields JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class RecentDepartmentInfo implements Serializable {
    public long id;
    public String name = "";
    public ArrayList<RecentMemberInfo> member_patrol = new ArrayList<>();

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
