/*
 * Groups orderable functions under a named module: each module holds an id, a name and a list of
 * OrderFunctionInfo entries that starts empty. Two modules are equal when their ids match.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderModuleInfo implements Serializable {

    public long id;
    public String name = "";
    public ArrayList<OrderFunctionInfo> functions = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrderModuleInfo == false)
            return false;

        OrderModuleInfo other = (OrderModuleInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
