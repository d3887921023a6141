/*
 * Named group of organizations. Equality is by id only, ignoring the name and the organizations
 * list, and toString returns the JSON form.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OrgDemoGroupInfo implements Serializable {

    public long id;
    public String name = "";

    /**
     * Starts as an empty list, so a new group can be iterated without a null check.
     */
    public ArrayList<OrgInfo> organizations = new ArrayList<>();

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof OrgDemoGroupInfo)) return false;

        OrgDemoGroupInfo src = (OrgDemoGroupInfo) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
