/*
 * Records who liked something and when, as name, avatar and creation time. toString returns the
 * JSON form, and the strings default to empty rather than null.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class LikeInfo implements Serializable {
    public String name = "";
    public String avatar = "";
    public long create_time;

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
