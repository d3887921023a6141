/*
 * Collects organizations under a named group; the list starts empty and equality compares the
 * group id only, so membership in a list of groups is decided by id.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OrgGroupInfo implements Serializable {

    public long id;
    public String name = "";
    public ArrayList<OrgInfo> organizations = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrgGroupInfo == false)
            return false;

        OrgGroupInfo other = (OrgGroupInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
