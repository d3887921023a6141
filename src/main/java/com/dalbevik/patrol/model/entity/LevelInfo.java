/*
 * Holds a level, a point value and a type with a nested list of LevelInfo entries of the same
 * shape, so one instance can carry a series of such records.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class LevelInfo implements Serializable {
    public int level;
    public int point;
    public int type;
    public long create_time;
    public ArrayList<LevelInfo> list = new ArrayList<>();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof LevelInfo == false) return false;

        LevelInfo other = (LevelInfo) obj;
        // Two records are equal when their create_time matches, whatever their level or point, so
        // entries with the same time are treated as one by list lookups.
        return this.create_time == other.create_time;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
