/*
 * One log entry for a device, holding the creating member, a type, a creation time, a state and
 * sensor logs. state defaults to 1 and sensor_logs to an empty list, and equality uses id alone.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceLogInfo implements Serializable {
    public long id;
    /**
     * create_member is not set by the constructor and stays null until filled.
     */
    public MemberInfo create_member;
    public int type;
    public long create_time;
    public int state;
    public ArrayList<SensorLogInfo> sensor_logs;

    public DeviceLogInfo() {
        state = 1;
        sensor_logs = new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DeviceLogInfo)) return false;
        final DeviceLogInfo other = (DeviceLogInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
