/*
 * Holds one selectable answer of an inspection item and can turn itself into a log record carrying
 * the same id, description and normal value, so a choice can be recorded against it; toString
 * renders the fields as JSON through SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class InspectionOption implements Serializable {

    public long id;
    public String description = "";
    public int normal;
    public int default_selected;

    /**
     * Builds a fresh log whose option_id is this id; selected is left at its default 0, so the new
     * log always starts unchecked.
     */
    public InspectionOptionLog convert2Log() {
        InspectionOptionLog log = new InspectionOptionLog();
        log.option_id = id;
        log.description = description;
        log.normal = normal;
        return log;
    }

    /**
     * Flips the default mark: 1 becomes 0, anything else becomes 1.
     */
    public void reverseDefault() {
        default_selected = default_selected == 1 ? 0 : 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof InspectionOption == false)
            return false;

        InspectionOption other = (InspectionOption) obj;
        // Only id decides equality, so two options with different descriptions but the same id are
        // equal.
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
