/*
 * One organization operation log entry with time, type and remark. Two entries are equal when
 * their ids match, and toString returns JSON.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * 机构操作日志
 * */
public class OrgOperationLog implements Serializable {
    public long id;
    public long create_time;
    public int type;
    /**
     * Defaults to an empty string rather than null.
     */
    public String remark = "";

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof OrgOperationLog)) return false;

        OrgOperationLog src = (OrgOperationLog) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
