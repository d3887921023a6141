/*
 * A user's membership in one organization, with department, level, role, employee number and
 * points. Equality and hash use organization_id alone, so two memberships in the same organization
 * are equal even if department or role differ.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class UserOrgMember implements Serializable {
    public long organization_id;
    public UserOrgDetail organization;
    public long department_id;
    public DepartmentInfo department; // 部门信息
    public int level;
    public long role_id;
    public String employee_number = "";
    public int point; // 获取积分

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof UserOrgMember)) return false;

        UserOrgMember src = (UserOrgMember) obj;
        return organization_id == src.organization_id;
    }

    @Override
    public int hashCode() {
        // Uses the same high-bits fold as Long.hashCode, keeping the hash consistent with equals.
        return (int) (organization_id ^ (organization_id >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
