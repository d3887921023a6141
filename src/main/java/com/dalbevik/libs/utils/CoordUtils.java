package com.dalbevik.libs.utils;

import android.text.TextUtils;

/**
 * Checks and parsers for coordinates and numbers kept as text. A coordinate pair of 0, 0 (or
 * empty text) means "no position set". Parsers give 0 for text that is no number.
 */
public class CoordUtils {

    /**
     * A position is usable when it is set and lies within the latitude and longitude ranges.
     */
    public static boolean isValid(double latitude, double longitude) {
        return isNotEmpty(latitude, longitude)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    public static boolean isNotEmpty(double latitude, double longitude) {
        return latitude != 0 || longitude != 0;
    }

    public static boolean isNotEmpty(String latitude, String longitude) {
        return !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude);
    }

    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNumeric(String first, String second) {
        return isNumeric(first) && isNumeric(second);
    }

    public static double parseDouble(String text) {
        return isNumeric(text) ? Double.parseDouble(text.trim()) : 0;
    }

    public static double toDouble(double value) {
        return value;
    }

    public static long parseId(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int parseInt(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
