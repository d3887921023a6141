/*
 * Device record holding a category, name, serial number, coordinates, address text, deletion and
 * alarm timestamps, the members in charge and a state. Strings start empty, the member list starts
 * empty and state starts at 1. Equality is by id, and toString returns JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable {

    public long id;

    public DeviceTypeInfo alarm_category;
    public String name;
    public String serial_number;

    /**
     * Coordinates are primitive doubles, so an unset location reads as 0.0, 0.0 rather than null.
     */
    public double latitude;
    public double longitude;
    public String address;
    public String address_remark;

    public long delete_time;
    public long alarm_stamp;
    public ArrayList<MemberInfo> in_charge_members;
    public int state;

    public DeviceInfo() {
        name = "";
        serial_number = "";
        address = "";
        address_remark = "";
        in_charge_members = new ArrayList<>();
        // state starts at 1, the same default DeviceLogInfo uses.
        state = 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DeviceInfo)) return false;
        final DeviceInfo other = (DeviceInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
