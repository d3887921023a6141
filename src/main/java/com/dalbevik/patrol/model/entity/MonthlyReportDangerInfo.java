/*
 * Splits monthly report figures into two lists of named counts, each Item carrying a name, a count
 * and an itemType code.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

// 安保工作月报
public class MonthlyReportDangerInfo implements Serializable {
    public ArrayList<Item> patrol = new ArrayList<>();   // 巡更检测
    public ArrayList<Item> problem = new ArrayList<>();   // 问题检测

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    /**
     * Item is an inner, non-static class, so each instance holds a reference to an enclosing
     * report and cannot be created without one.
     */
    public class Item implements Serializable {
        public String name = "";
        public int count;
        public int itemType;
    }
}
