/*
 * Serializable tutorial step with text content, identified and hashed by id alone.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class TutorialInfo implements Serializable {
    /**
     * fastjson also reads id from a process_number key.
     */
    @JSONField(alternateNames = {"process_number"})
    public long id;
    public String content = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof TutorialInfo)) return false;

        TutorialInfo v = (TutorialInfo) o;
        return id == v.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its halves. For example, id 2^32+1 XORs to
        // 2^32, which truncates to 0.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
