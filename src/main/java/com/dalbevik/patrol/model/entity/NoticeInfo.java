/*
 * Holds a notice with an id, a title and content, the strings starting empty; two notices are
 * equal when their ids match, and toString gives the JSON form.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class NoticeInfo implements Serializable {

    public long id;
    public String title = "";
    public String content = "";

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof NoticeInfo == false)
            return false;

        NoticeInfo other = (NoticeInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
