/*
 * Organization type with name, code and abbreviation. Equality depends on id only, so a type
 * fetched twice with changed text still compares equal, and toString returns JSON.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class OrgType implements Serializable{
    public long id;
    public String name = "";
    public String code = "";
    public String abbreviation = "";

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof OrgType)) return false;

        OrgType src = (OrgType) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
