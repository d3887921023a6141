/*
 * Holds one member's ranking line with a count, likes received and today_like; with no equals
 * defined, two entries with the same id remain distinct objects.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class RankInfo implements Serializable {
    /**
     * id, name and avatar also read member_id, member_name and member_avatar keys, the same
     * mapping MemberInfo uses.
     */
    @JSONField(alternateNames = {"member_id"})
    public long id;
    @JSONField(alternateNames = {"member_name"})
    public String name = "";
    @JSONField(alternateNames = {"member_avatar"})
    public String avatar = "";
    public int count;
    public int liked_count;
    public int today_like;

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
