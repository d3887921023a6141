package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * A member role offered in the role picker: role id, its name and a line describing it.
 */
public class RoleInfo implements Serializable {
    public long id;
    public String name = "";
    public String remark = "";

    public RoleInfo(long id, String name, String remark) {
        this.id = id;
        this.name = name;
        this.remark = remark;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
