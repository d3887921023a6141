/*
 * Serializable patrol site with its name, group, position order, tag serial numbers, coordinates,
 * address and inspection items. convertLog turns it into a fresh SiteLogInfo that can record a
 * patrol, and equality rests on id alone.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class SiteInfo implements Serializable {
    /**
     * fastjson also reads id from a site_id key.
     */
    @JSONField(alternateNames = {"site_id"})
    public long id;
    public String name = "";
    public String remark = "";
    public long group_id;
    public String group_name = "默认分组";
    public int order;
    public String label_serial_number = "";
    public String qrcode_serial_number = ""; // 二维码 序列号
    public String bluetooth_serial_number = "";
    public double longitude;
    public double latitude;
    public String address = "";
    public long delete_time;
    public ArrayList<InspectionInfo> inspections = new ArrayList<>();

    /**
     * Copies the site's descriptive fields into a new log, mapping order to site_index, and
     * converts each inspection in list order through convert2Log into a new list, so later changes
     * to that list leave inspections alone. inspections must be non-null. Patrol fields keep their
     * defaults, so patrol_stamp stays 0 until a result is applied.
     */
    public SiteLogInfo convertLog() {
        SiteLogInfo log = new SiteLogInfo();
        log.site_id = id;
        log.site_name = name;
        log.site_index = order;
        log.site_label_serial_number = label_serial_number;
        log.site_qrcode_serial_number = qrcode_serial_number;
        log.site_bluetooth_serial_number = bluetooth_serial_number;
        log.site_longitude = longitude;
        log.site_latitude = latitude;
        log.site_remark = remark;
        log.inspection_logs = new ArrayList<>();
        for (InspectionInfo info : inspections) {
            log.inspection_logs.add(info.convert2Log());
        }
        return log;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SiteInfo)) return false;

        SiteInfo v = (SiteInfo) o;
        return id == v.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

}
