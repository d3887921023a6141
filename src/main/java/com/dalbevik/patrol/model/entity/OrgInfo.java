/*
 * Describes one organization: status and joined flags, address parts, service expiry, site usage
 * next to site_limit, counts of each device kind, contact details, departments, configurations,
 * functions and a trial flag. Equality uses id only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class OrgInfo implements Serializable {

    public long id;
    public int status;
    public int joined;
    public String name = "";
    public String province_name = "";
    public String city_name = "";
    public String district_name = "";
    public String address = "";
    public long service_expire;
    public int site_count;
    /**
     * site_count and site_limit are independent fields; nothing here checks that the count stays
     * within the limit.
     */
    public int site_limit;
    public String avatar = "";
    public int member_count;
    public int label_count;
    public int bluetooth_count;
    public int nfc_reader_count;
    public int vibration_alarm_count;
    public int position_tracking_alarm_count;
    public int smoke_alarm_count;
    /**
     * The three lists start empty rather than null, so callers can iterate them even when the data
     * omits them.
     */
    public ArrayList<DepartmentInfo> departments = new ArrayList<>();
    public String contact = "";
    public String phone = "";
    public ArrayList<OrgConfigInfo> configurations = new ArrayList<>();
    public ArrayList<FunctionInfo> functions = new ArrayList<>();
    public int trial;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof OrgInfo == false)
            return false;

        OrgInfo other = (OrgInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
