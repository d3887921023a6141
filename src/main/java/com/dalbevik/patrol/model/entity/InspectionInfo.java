/*
 * Definition of one inspection item: name, type, category, tutorial, options and owning
 * department. The type code picks the answer form tested by isJudge through isDevice. convert2Log
 * turns the definition into a fresh InspectionLog with one option log per option, and update
 * copies another definition's content fields into this one.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionInfo implements Serializable {
    public long id;
    public String name;
    public int type;
    public long inspection_category_id;
    public long tutorial_id;
    public ArrayList<InspectionOption> options;
    public long department_id;
    public String department_name;
    public long category_id;
    public String category_name = "";
    public String default_value = "";
    public InspectionRule rule;
    public long organization_id;

    public InspectionInfo() {
        name = "";
        // type defaults to 1, the value isJudge tests for, matching InspectionLog's default.
        type = 1;
        options = new ArrayList<>();
        department_name = "默认部门";
    }

    public boolean isJudge() {
        return this.type == 1;
    }

    public boolean isSingleChoice() {
        return this.type == 2;
    }

    public boolean isMultiChoice() {
        return this.type == 3;
    }

    public boolean isEditValue() {
        return this.type == 4;
    }

    public boolean isDevice() {
        return this.type == 5;
    }

    /**
     * Copies ids, names, type and department into a new log, then builds a new option_logs list in
     * option order; for example, three options yield three option logs, and that list is separate
     * from options. Answer fields such as normal, value and remark keep InspectionLog's defaults.
     */
    public InspectionLog convert2Log() {
        InspectionLog log = new InspectionLog();
        log.inspection_id = this.id;
        log.inspection_name = this.name;
        log.type = this.type;
        log.tutorial_id = this.tutorial_id;
        log.department_id = this.department_id;
        log.department_name = this.department_name;
        log.option_logs = new ArrayList<>();
        for (InspectionOption inspectionOption : this.options) {
            log.option_logs.add(inspectionOption.convert2Log());
        }
        return log;
    }

    /**
     * Copies name, type, category, tutorial and options but leaves id and the department fields
     * alone; afterwards options is the same list object as info.options.
     */
    public void update(InspectionInfo info) {
        this.name = info.name;
        this.type = info.type;
        this.inspection_category_id = info.inspection_category_id;
        this.tutorial_id = info.tutorial_id;
        this.options = info.options;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof InspectionInfo)) return false;
        final InspectionInfo other = (InspectionInfo) obj;
        return id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
