/*
 * Pairs a day with a period value and serializes to JSON in toString.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class PlanPeriodInfo implements Serializable {
    public int day;
    public int period;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof PlanPeriodInfo)) return false;

        PlanPeriodInfo src = (PlanPeriodInfo) obj;
        // Only day is compared: day 3 with period 1 equals day 3 with period 2.
        return day == src.day;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
