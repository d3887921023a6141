/*
 * Pairs a date stamp with a status code and prints itself as JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class LogStampInfo implements Serializable {
    public long date_stamp;
    public int status;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof LogStampInfo == false)
            return false;

        LogStampInfo other = (LogStampInfo) obj;
        // Identity is date_stamp alone; status takes no part, so a list searched with contains or
        // indexOf finds an entry for a stamp whatever its status.
        return this.date_stamp == other.date_stamp;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
