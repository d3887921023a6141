/*
 * Serializable record of one site's visit within a task, holding a snapshot of the site, the
 * prescribed window, the patrol result or skip, and the inspection logs, along with counters and
 * flags for a list row. Each update method copies in either site data or patrol data. The patrol
 * path ends in canExpand, which recomputes the problem counts, summary_situation and both
 * expansion flags.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class SiteLogInfo implements Serializable, MultiItemEntity {
    public long site_id;
    public String site_name = "";
    public String site_label_serial_number = "";
    public String site_qrcode_serial_number = "";
    public String site_bluetooth_serial_number = "";
    /**
     * fastjson also fills site_index from an order key.
     */
    @JSONField(alternateNames = {"order"})
    public int site_index;
    public double site_longitude;
    public double site_latitude;
    public String site_remark;
    public String site_address;
    public long date_stamp;
    public long prescribed_start_stamp;
    public long prescribed_end_stamp;
    public long patrol_stamp;
    public double patrol_longitude;
    public double patrol_latitude;
    public String patrol_address = "";
    public int way;
    public int skipped;
    public SkipLogInfo skip;
    public int summary_situation;
    public ArrayList<InspectionLog> inspection_logs = new ArrayList<>();

    public long task_id;
    public long patrol_org_id;
    public long patrol_member_id;
    public String patrol_member_name = "";
    public String patrol_member_avatar = "";
    public String patrol_user_name = "";
    public String patrol_user_avatar = "";
    public String latitude = "";
    public String longitude = "";
    public String address = "";
    public int situation;
    public long prescribed_date_stamp;
    /**
     * fastjson also reads this list from a photos key.
     */
    @JSONField(alternateNames = {"photos"})
    public ArrayList<SiteFile> photoFiles = new ArrayList<>();

    public int inspection_problem_count;
    public int inspection_fix_count;

    public boolean canExpand = false;
    public boolean isExpand = true; // 默认全部展开

    /**
     * With patrol_stamp above 0 the row can expand. With no inspection logs, it counts one problem
     * when summary_situation is 0. Otherwise it counts logs with normal 0 as problems and those
     * with situation 1 as fixed, then sets summary_situation to 1 only when no problem was found.
     * Example: three logs, two with normal 0 and one of those with situation 1, give 2 problems, 1
     * fix, summary 0 and isExpand true. Without a stamp, only a non-null skip enables expansion,
     * and isExpand keeps its value.
     */
    public void canExpand() {
        // A null list becomes empty so the loop below cannot fail.
        if(inspection_logs == null) inspection_logs = new ArrayList<>();
        canExpand = false;
        inspection_fix_count = inspection_problem_count = 0;
        if (patrol_stamp > 0) {
            canExpand = true;
            if (inspection_logs.isEmpty()) {
                inspection_problem_count = summary_situation == 0 ? 1 : 0;
            } else {
                for (InspectionLog log : inspection_logs) {
                    if (log.canExpand()) canExpand = true;
                    if (log.normal == 0) {
                        inspection_problem_count++;
                        if (log.situation == 1) inspection_fix_count++;
                    }
                }
                summary_situation = inspection_problem_count == 0 ? 1 : 0;
            }
            isExpand = inspection_problem_count > 0;
        } else if (skip != null) canExpand = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof SiteLogInfo)) return false;

        SiteLogInfo v = (SiteLogInfo) o;
        // Equality uses site_id only, so logs for the same site from different tasks compare
        // equal.
        return site_id == v.site_id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    @Override
    public int getItemType() {
        // Row type 1 in the multi-type list; TaskInfo rows use 0.
        return 1;
    }

    /**
     * Copies the patrol outcome and shares the caller's inspection_logs list instead of copying
     * it, then reruns canExpand so counts and flags match the new logs.
     */
    public void update(SiteLogInfo originLog) {
        patrol_stamp = originLog.patrol_stamp;
        way = originLog.way;
        summary_situation = originLog.summary_situation;
        patrol_longitude = originLog.patrol_longitude;
        patrol_latitude = originLog.patrol_latitude;
        patrol_address = originLog.patrol_address;
        this.inspection_logs = originLog.inspection_logs;
        skip = originLog.skip;
        canExpand();
    }

    /**
     * Refreshes only the site snapshot fields; site_id and all patrol results stay unchanged.
     */
    public void update(SiteInfo site) {
        site_name = site.name;
        site_index = site.order;
        site_label_serial_number = site.label_serial_number;
        site_qrcode_serial_number = site.qrcode_serial_number;
        site_bluetooth_serial_number = site.bluetooth_serial_number;
        site_longitude = site.longitude;
        site_latitude = site.latitude;
        site_address = site.address;
        site_remark = site.remark;
    }
}
