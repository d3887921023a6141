/*
 * Builds one address string from an AMap location. Province, city and district are joined first.
 * The detailed address then replaces that prefix if it already contains it, or is appended if it
 * adds anything. When the detailed address is empty, street and street number are appended
 * instead. Literal "null" text and empty parentheses are stripped from the result.
 */
package com.dalbevik.patrol.auth;

import android.text.TextUtils;

import com.amap.api.location.AMapLocation;

/**
 * Assemble a readable address from AMap location.
 */
public class AddressFormatter {

    public static String buildAddress(AMapLocation location) {
        String base = location.getProvince() + location.getCity() + location.getDistrict();
        String detail = location.getAddress();
        if (TextUtils.isEmpty(detail)) {
            if (!TextUtils.isEmpty(location.getStreet())) {
                base += location.getStreet();
            }
            if (!TextUtils.isEmpty(location.getStreetNum())) {
                base += location.getStreetNum();
            }
            return cleanAddress(base);
        }
        if (detail.contains(base)) {
            base = detail;
        } else if (!base.contains(detail)) {
            base += detail;
        }
        return cleanAddress(base);
    }

    public static String getAddress(AMapLocation location) {
        return buildAddress(location);
    }

    private static String cleanAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value.replaceAll("null", "").replaceAll("\\(\\)", "");
    }
}
