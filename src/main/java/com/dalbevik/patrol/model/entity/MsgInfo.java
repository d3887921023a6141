/*
 * Holds one message with its module, sender name, type, title, content, an info string, a read
 * stamp and a code; equality uses id only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class MsgInfo implements Serializable {

    public long id;
    public String module = "";
    public String create_member_name = "";
    public int type;
    public String title = "";
    public String content = "";
    public long create_time;
    public String info = "";
    /**
     * read_stamp starts at 0 when the data omits it, and nothing in this class sets it.
     */
    public long read_stamp;
    public int code;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof MsgInfo == false)
            return false;

        MsgInfo other = (MsgInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
