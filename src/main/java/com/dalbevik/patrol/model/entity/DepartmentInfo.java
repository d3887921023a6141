/*
 * Department record with members, inspections and inspection logs, plus client-side selection and
 * expansion state. The constructor gives the name a default department label and fills the lists
 * with empty ones. Equality compares id alone.
 */
package com.dalbevik.patrol.model.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class DepartmentInfo implements Serializable {
    /**
     * id also accepts a "department_id" key.
     */
    @JSONField(alternateNames = "department_id")
    public long id;
    public String name;

    public ArrayList<MemberInfo> members;
    public int selectCount = 0;//巡检任务巡检组选择的数量
    public int count = 0;//成员选择页已选成员数量
    public boolean isExpand = false;//巡检任务巡检组专用展开
    public boolean needExpand = false;//整改问题需要将巡检组成员转换成部门，成员数量会展开
    public ArrayList<InspectionInfo> inspections;
    public ArrayList<InspectionLog> inspection_logs;

    public DepartmentInfo() {
        // This default label is the same text InspectionInfo and InspectionLog use for
        // department_name, so records without a department show one consistent name.
        name = "默认部门";
        members = new ArrayList<>();
        inspections = new ArrayList<>();
        inspection_logs = new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof DepartmentInfo)) return false;
        final DepartmentInfo other = (DepartmentInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }


}
