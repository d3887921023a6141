/*
 * Serializable group of sites with a name, its site list, and selection and expansion fields; two
 * groups are equal when their ids match.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class SiteGroupInfo implements Serializable {
    /**
     * When parsing, fastjson also fills id from a group_id key.
     */
    @JSONField(alternateNames = {"group_id"})
    public long id;
    public String name = "默认分组";
    public ArrayList<SiteInfo> sites = new ArrayList<>();
    /**
     * selectCount, count and needExpand only hold state; nothing in this class derives them from
     * sites.
     */
    public int selectCount = 0;
    public int count = 0;
    public boolean needExpand = false;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SiteGroupInfo)) return false;

        SiteGroupInfo v = (SiteGroupInfo) o;
        return id == v.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

}
