/*
 * Record of one inspection answer: it copies identity and type from an InspectionInfo and holds
 * option logs, a value, a remark, a situation, attachments and a signature, plus client flags for
 * checked, patrol and expand state. canExpand decides whether the entry carries anything beyond a
 * plain normal answer and stores the result in the canExpand field. Equality uses inspection_id
 * alone, so a list lookup finds the log for a given inspection.
 */
package com.dalbevik.patrol.model.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionLog implements Serializable {
    public long inspection_id;
    public String inspection_name;
    public int type;
    public long tutorial_id;
    public long department_id;
    public String department_name;
    public long trace_department_id;
    public String trace_department_name;
    public int normal;
    public ArrayList<InspectionOptionLog> option_logs;
    public String value;
    public String remark;
    public int situation;
    /**
     * The three attachment lists also accept the keys "photos", "voices" and "videos".
     */
    @JSONField(alternateNames = "photos")
    public ArrayList<SiteFile> photoFiles;
    @JSONField(alternateNames = "voices")
    public ArrayList<SiteFile> voiceFiles;
    @JSONField(alternateNames = "videos")
    public ArrayList<SiteFile> videoFiles;
    public ArrayList<SiteFile> signatureFiles;

    /**
     * signature holds one URL string; canExpand wraps it into signatureFiles.
     */
    public String signature;
    public boolean isChecked;
    public int optionPosition;//自定义添加检查选项position
    public boolean isPatrol;
    public boolean canExpand;

    /**
     * normal and situation start at 1, optionPosition at -1, and every string and list starts
     * empty, so a fresh log has no content and canExpand returns false for it.
     */
    public InspectionLog() {
        inspection_name = "";
        type = 1;
        department_name = "默认部门";
        normal = 1;
        situation = 1;
        optionPosition = -1;

        option_logs = new ArrayList<>();
        value = "";
        trace_department_name = "";
        remark = "";

        photoFiles = new ArrayList<>();
        voiceFiles = new ArrayList<>();
        videoFiles = new ArrayList<>();
        signatureFiles = new ArrayList<>();
        signature = "";

        isChecked = false;
        isPatrol = false;

        canExpand = false;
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

    public boolean canExpand() {
        // A non-empty signature replaces signatureFiles with exactly one SiteFile for that URL, so
        // repeated calls never add duplicates; an empty signature leaves signatureFiles as it was.
        if (!TextUtils.isEmpty(signature)) {
            signatureFiles.clear();
            SiteFile file = new SiteFile();
            file.url = signature;
            signatureFiles.add(file);
        }

        // normal equal to 0 always makes the entry expandable, without looking at its content.
        if (normal == 0) {
            canExpand = true;
        } else {
            // Otherwise any remark or any non-empty attachment list, including the signature just
            // wrapped, makes it expandable.
            canExpand = !TextUtils.isEmpty(remark)
                    || !photoFiles.isEmpty()
                    || !voiceFiles.isEmpty()
                    || !videoFiles.isEmpty()
                    || !signatureFiles.isEmpty();
            if (!canExpand) {
                // With no such content, choice and device types expand when at least one option
                // log is checked; for example, a multi-choice with three options and only the
                // second checked stops there and yields true.
                if (isSingleChoice() || isMultiChoice() || isDevice()) {
                    for (InspectionOptionLog inspectionOptionLog : option_logs) {
                        if (inspectionOptionLog.isChecked()) {
                            canExpand = true;
                            break;
                        }
                    }
                } else if (isEditValue()) {
                    if (!TextUtils.isEmpty(value)) {
                        canExpand = true;
                    }
                }
            }
        }
        return canExpand;
    }

    /**
     * Refreshes name, type, tutorial and department from the definition but keeps inspection_id,
     * option_logs and every answer field, so answers already entered survive the update.
     */
    public void update(InspectionInfo info) {
        this.inspection_name = info.name;
        this.type = info.type;
        this.tutorial_id = info.tutorial_id;
        this.department_id = info.department_id;
        this.department_name = info.department_name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof InspectionLog)) return false;
        final InspectionLog other = (InspectionLog) obj;
        return inspection_id == other.inspection_id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
