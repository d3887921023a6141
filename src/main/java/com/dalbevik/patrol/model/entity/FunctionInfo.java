/*
 * Function entry tied to a goods_id and a module_id, with name and description defaulting to empty
 * strings. Equality checks id only, so two entries with the same id but different goods_id are
 * equal. toString returns JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class FunctionInfo implements Serializable {

    public long goods_id;
    public long id;
    public String name;
    public String description;
    public long module_id;

    public FunctionInfo() {
        name = "";
        description = "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof FunctionInfo)) return false;
        final FunctionInfo other = (FunctionInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
