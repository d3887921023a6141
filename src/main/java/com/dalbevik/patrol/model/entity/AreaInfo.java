/*
 * Named area node identified by number, holding child areas in infos so areas can form a tree.
 * Equality compares number only, and toString gives JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class AreaInfo implements Serializable {
    public String name;
    public long number;
    /**
     * infos starts as an empty list rather than null, so callers can iterate or add children
     * without a null check.
     */
    public ArrayList<AreaInfo> infos = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof AreaInfo)) return false;
        final AreaInfo other = (AreaInfo) obj;
        return number == other.number;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
