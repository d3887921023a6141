/*
 * Serializable WeChat account link with union id, nickname and avatar URL; equals and hashCode
 * both use only id, so they stay consistent in sets and maps.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class WeChatInfo implements Serializable {
    public long id;
    public String unionid = "";
    public String nickname = "";
    public String headimgurl = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof WeChatInfo)) return false;

        WeChatInfo v = (WeChatInfo) o;
        return id == v.id;
    }

    @Override
    public int hashCode() {
        // For ids below 2^32 the high half is 0, so the hash is the id itself: 42 gives 42.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
