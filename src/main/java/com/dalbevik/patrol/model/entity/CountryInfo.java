/*
 * Country name and code pair, both defaulting to empty strings, with a JSON toString; it defines
 * no equals, so comparisons fall back to reference identity.
 */
package com.dalbevik.patrol.model.entity;

import com.dalbevik.libs.utils.SafeJsonObject;

import java.io.Serializable;

public class CountryInfo implements Serializable {
    public String name;
    public String code;

    public CountryInfo() {
        name = "";
        code = "";
    }

    @Override
    public String toString() {
        return SafeJsonObject.toJsonString(this);
    }
}
