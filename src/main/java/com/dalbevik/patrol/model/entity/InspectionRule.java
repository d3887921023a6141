/*
 * Value rule holding a numeric flag and min/max bounds as strings. Equality compares all three
 * fields rather than an id, and toString gives JSON.
 */
package com.dalbevik.patrol.model.entity;

import android.text.TextUtils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class InspectionRule implements Serializable {
    public int numeric;
    public String normal_min = "";
    public String normal_max = "";

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof InspectionRule)) return false;

        InspectionRule src = (InspectionRule) obj;
        // TextUtils.equals treats two null bounds as equal, so rules with the same nulled bounds
        // still match.
        return numeric == src.numeric
                && TextUtils.equals(normal_min, src.normal_min)
                && TextUtils.equals(normal_max, src.normal_max);
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
