/*
 * Tracks a reported problem: its creator, the linked inspection, status, site, the department and
 * member it is traced to, the inspection log it came from, and its history of operations and
 * comments. convert passes on to the nested log after the object is filled; equality uses id only.
 */
package com.dalbevik.patrol.model.entity;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class ProblemInfo implements Serializable {

    @JSONField(alternateNames = {"problem_id"})
    public long id;
    public String create_member_name = "";
    public String create_member_avatar = "";
    public long inspection_id;
    public String inspection_name = "";
    public int operate_type;
    public int status;
    public long create_time;    // 毫秒
    public String site_name = "";
    public long trace_department_id;
    /**
     * trace_department_name starts as a fixed department label rather than empty, so it shows text
     * even when the data omits it.
     */
    public String trace_department_name = "默认部门";
    public long trace_member_id;
    public String trace_member_name = "";
    public InspectionLog inspection_log;
    public ArrayList<OperateInfo> operate_logs = new ArrayList<>();
    public ArrayList<CommentInfo> comments = new ArrayList<>();

    /**
     * Does nothing when inspection_log is null; otherwise it calls canExpand on the log and
     * nothing else.
     */
    public void convert() {
        if (inspection_log != null) {
            inspection_log.canExpand();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof ProblemInfo == false)
            return false;

        ProblemInfo other = (ProblemInfo) obj;
        return this.id == other.id;
    }

    @NonNull
    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
