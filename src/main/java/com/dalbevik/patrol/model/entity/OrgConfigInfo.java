package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * One organization setting as the server sends it: a key such as "patrol_choose_photo" and its
 * value as text ("1" = on).
 */
public class OrgConfigInfo implements Serializable {
    public String key = "";
    public String value = "";

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
