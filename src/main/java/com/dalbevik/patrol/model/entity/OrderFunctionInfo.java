/*
 * Names one function that can be ordered, identified by id; equality compares ids only, so lists
 * of these are searched or deduplicated by id, and toString prints JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class OrderFunctionInfo implements Serializable {

    public long id;
    public String name = "";

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrderFunctionInfo == false)
            return false;

        OrderFunctionInfo other = (OrderFunctionInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
