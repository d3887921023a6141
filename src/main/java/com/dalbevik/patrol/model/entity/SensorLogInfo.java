/*
 * Serializable record of one sensor's log entry, identified by id alone, carrying a name and a
 * state code and printed through SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class SensorLogInfo implements Serializable {
    public long id;
    public String sensor_name = "";
    public int state = 2; // 1:巡更过期 2:漏巡 3:正常

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SensorLogInfo)) return false;

        SensorLogInfo v = (SensorLogInfo) o;
        // Only id decides equality, so two entries with the same id but different states count as
        // equal in list lookups such as contains or remove.
        return id == v.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

}
