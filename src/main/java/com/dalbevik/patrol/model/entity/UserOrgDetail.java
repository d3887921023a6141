/*
 * Full organization profile: location, industry type, contact, service limits and configuration
 * entries. equals and hashCode both depend on id alone, so an instance can serve as a hash key,
 * and a refreshed copy with the same id matches the old one.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class UserOrgDetail implements Serializable {
    public long id;
    public String name = "";
    public long province_number;
    public String province_name = "";
    public long city_number;
    public String city_name = "";
    public long district_number;
    public String district_name = "";
    public String address = "";
    public String avatar = "";
    public long industrial_classification_id;
    public OrgType industrial_classification = new OrgType();
    public String contact = "";
    public String phone = "";
    public long create_time;
    public long service_expire;
    public int status;
    public int service_level; // 机构套餐
    public int site_limit; // 机构资源限制
    public int site_count; // 机构点数
    public ArrayList<OrgConfigInfo> configurations = new ArrayList<>();

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof UserOrgDetail)) return false;

        UserOrgDetail src = (UserOrgDetail) obj;
        return id == src.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low ones, as Long.hashCode does. For id
        // 0x100000005 the result is 5 ^ 1 = 4.
        return (int) (id ^ (id >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
