/*
 * Carries invoice details: a title type and title, a tax number, a type code, a required flag and
 * an email, with every string starting empty so reads need no null checks; equality compares id
 * only and toString emits JSON.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class InvoiceInfo implements Serializable {

    public long id;
    public int title_type;
    public String title = "";
    public String tax_number = "";
    public int type;
    public int required;
    public String email = "";

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof InvoiceInfo == false)
            return false;

        InvoiceInfo other = (InvoiceInfo) obj;
        return this.id == other.id;
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
