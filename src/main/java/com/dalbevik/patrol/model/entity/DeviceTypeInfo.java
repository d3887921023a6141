/*
 * Device category made of an id and a name that defaults to empty. Two categories are equal when
 * their ids match, and toString yields JSON; DeviceInfo holds one in alarm_category.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class DeviceTypeInfo implements Serializable {

    public long id;
    public String name;

    public DeviceTypeInfo() {
        name = "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DeviceTypeInfo)) return false;
        final DeviceTypeInfo other = (DeviceTypeInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
