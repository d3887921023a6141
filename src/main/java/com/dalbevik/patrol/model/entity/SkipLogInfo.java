/*
 * Serializable record of a skipped site visit with its time, type code, remark and photos;
 * equality uses id only.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class SkipLogInfo implements Serializable {
    public long id;
    /**
     * fastjson also reads skip_stamp from a create_time key.
     */
    @JSONField(alternateNames = {"create_time"})
    public long skip_stamp;
    public int type = 4;
    public String remark = "";
    /**
     * fastjson also reads this list from a photos key.
     */
    @JSONField(alternateNames = {"photos"})
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SkipLogInfo)) return false;

        SkipLogInfo v = (SkipLogInfo) o;
        return id == v.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

}
