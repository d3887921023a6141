/*
 * Serializable record of one application that links a department, a user, an organization and an
 * inviting member, with a status. Two instances are equal when their mjid values match, and
 * toString renders the record as JSON through SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class ApplyInfo implements Serializable {
    public long mjid;
    public int status;
    public long department_id;
    public DepartmentInfo department;
    public UserInfo user;
    public OrgInfo organization;
    public MemberInfo invite_member;
    public long id;
    public long invite_user_id;
    public UserInfo invite_user;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof ApplyInfo)) return false;
        final ApplyInfo other = (ApplyInfo) obj;
        // Equality ignores status and all linked objects, so list lookups treat records with the
        // same mjid as one record.
        return mjid == other.mjid;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

}
