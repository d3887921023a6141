/*
 * Identifies a partner by id with name and mobile strings that start empty; two partners are equal
 * when their ids match, and the partner id is also what OrgServiceInfo compares for its own
 * equality.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class PartnerInfo implements Serializable {

    public long id;
    public String name = "";
    public String mobile = "";

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof PartnerInfo == false)
            return false;

        PartnerInfo other = (PartnerInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
