/*
 * Notification message with module, sender avatar, text, type, link and read time. Equality
 * compares id only, and toString returns JSON via SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

/**
 * 消息提醒
 * */
public class MessageInfo implements Serializable {
    public long id;
    /**
     * String fields start empty rather than null, so a newly built message can be displayed
     * without null checks.
     */
    public String module = "";
    public String create_user_avatar = "";
    public long create_time;
    public String title = "";
    public String content = "";
    public String info = "";
    public int type;
    public String url = "";
    public long read_stamp; // 已读时间戳
    public int code;

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof MessageInfo)) return false;

        MessageInfo src = (MessageInfo) obj;
        return id == src.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
