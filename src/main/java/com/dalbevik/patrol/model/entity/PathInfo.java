/*
 * Describes a patrol path as an id, a name, a temporary flag and its list of sites in order;
 * equality compares ids only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class PathInfo implements Serializable {

    /**
     * id also accepts a path_id key when fastjson parses, so path data nested under prefixed names
     * maps onto the same field.
     */
    @JSONField(alternateNames = {"path_id"})
    public long id;
    public String name = "";
    public ArrayList<SiteInfo> sites = new ArrayList<>();
    public int temporary;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof PathInfo == false)
            return false;

        PathInfo other = (PathInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
