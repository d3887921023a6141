/*
 * Records one option as part of an inspection result, keyed by option_id, with selected holding
 * whether it was chosen; equality compares option_id only.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class InspectionOptionLog implements Serializable {

    public long option_id;
    public String description = "";
    public int normal;
    public int selected;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof InspectionOptionLog == false)
            return false;

        InspectionOptionLog other = (InspectionOptionLog) obj;
        return this.option_id == other.option_id;
    }

    /**
     * Only the value 1 counts as checked; 0 or any other number reads as unchecked.
     */
    public boolean isChecked() {
        return selected == 1;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }

    /**
     * Any value other than 1, including unexpected ones such as 2, becomes 1, and 1 becomes 0, so
     * two calls in a row restore a 0 or 1 value.
     */
    public void toggle() {
        if (selected == 1) {
            selected = 0;
        } else {
            selected = 1;
        }
    }
}
