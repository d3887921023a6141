/*
 * Serializable board record with counts, an order value, a prescribed start and end stamp, a path,
 * members and photo files, used as a list item whose item type is always 1. The constructor fills
 * every reference field, so a newly built board has no null strings, lists or path. Equality
 * depends on id alone.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class BoardInfo implements Serializable, MultiItemEntity {
    public long id;
    public String name;
    public String remark;
    public int count;
    public int drew_count;
    public int in_order;
    public int position;
    public long prescribed_start_stamp;
    public long prescribed_end_stamp;
    public PathInfo path;
    public ArrayList<MemberInfo> members;
    /**
     * alternateNames lets fastjson fill photoFiles from a "photos" key as well as from its own
     * name.
     */
    @JSONField(alternateNames = "photos")
    public ArrayList<SiteFile> photoFiles;

    public BoardInfo() {
        name = "";
        remark = "";
        members = new ArrayList<>();
        // path gets a fresh PathInfo so callers can read its fields without a null check.
        path = new PathInfo();
        photoFiles = new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof BoardInfo)) return false;
        final BoardInfo other = (BoardInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    @Override
    public int getItemType() {
        // DayLogInfo returns 0 here, so a multi-type adapter holding both kinds of entry can tell
        // them apart by this value.
        return 1;
    }
}
