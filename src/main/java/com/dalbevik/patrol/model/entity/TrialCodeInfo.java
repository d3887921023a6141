/*
 * Serializable terms tied to a trial code: a month count, a site limit, and a partner name and
 * mobile, printed through SafeJsonObject.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class TrialCodeInfo implements Serializable {
    public int month;
    public int site_limit;
    public String partner_name = "";
    public String partner_mobile = "";

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
