/*
 * Groups items of type T under one day value, daySecond, and serves as an expandable entry in a
 * multi-type list. getSubItems exposes the infos list, getItemType and getLevel both return 0, and
 * the expanded flag starts true. Two groups are equal when their daySecond values match, whatever
 * items they hold.
 */
package com.dalbevik.patrol.model.entity;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DayLogInfo<T> implements Serializable, MultiItemEntity, IExpandable<T> {
    public long daySecond;
    public ArrayList<T> infos;
    /**
     * Starts true, so a new group shows its items until setExpanded(false) is called.
     */
    private boolean isExpanded = true;

    public DayLogInfo() {
        infos = new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DayLogInfo)) return false;
        final DayLogInfo other = (DayLogInfo) obj;
        return daySecond == other.daySecond;

    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public List<T> getSubItems() {
        // Returns the live list, not a copy, so changes made through it alter this group.
        return infos;
    }

    @Override
    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
