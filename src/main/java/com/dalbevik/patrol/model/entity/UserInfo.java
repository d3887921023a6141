/*
 * Serializable user profile holding a token, contact and role data, status codes for invites,
 * joins and applications, an optional WeChat link and the user's member records. Equality and
 * hashing both rest on id, so the object works as a key in hash-based collections.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo implements Serializable {
    public long id;
    public String token = "";
    public String mobile = "";
    public String name = "";
    public String avatar = "";
    public long role_id;
    public int invited; //1-已审核邀请 2-未审核邀请
    public int joined; //1-已审核加入 2-未审核加入
    public int applied; //1-已审核申请 2-未审核申请
    public int gender;
    public String unionid = "";
    /**
     * Left null by default, unlike members, which starts empty.
     */
    public WeChatInfo wechat;
    public ArrayList<MemberInfo> members = new ArrayList<MemberInfo>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof UserInfo)) return false;

        UserInfo v = (UserInfo) o;
        return id == v.id;
    }

    @Override
    public int hashCode() {
        // Same halves-XOR fold as Long.hashCode, so equal ids always give equal hashes.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
