package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * One cell of a calendar grid: date is local midnight in seconds; isCurMonth is false for the
 * padding days of the months before and after. Days are equal when their dates match.
 */
public class DayInfo implements Serializable {
    public long date;
    public boolean isCurMonth;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DayInfo)) return false;

        DayInfo other = (DayInfo) obj;
        return date == other.date;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
