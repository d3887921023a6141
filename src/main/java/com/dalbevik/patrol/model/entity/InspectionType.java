/*
 * Groups inspection items under a named type with a list of InspectionInfo entries that starts
 * empty; equality uses id only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionType implements Serializable {

    public long id;
    public String name = "";
    public ArrayList<InspectionInfo> inspections = new ArrayList<>();
    /**
     * needExpand and selectCount start at false and 0, and nothing in this class changes them, so
     * their values come from whoever fills or uses the object.
     */
    public boolean needExpand = false;
    public int selectCount;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof InspectionType == false)
            return false;

        InspectionType other = (InspectionType) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
