/*
 * Names a group of ranking entries; the members list starts empty, and with no equals defined,
 * comparisons fall back to object identity.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class RankGroupInfo implements Serializable {
    public String name = "";
    public ArrayList<RankInfo> members = new ArrayList<>();

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
