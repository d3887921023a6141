package com.dalbevik.libs.utils;

import d.k.a.f_2;

public class Logger {

    /**
     * Serialises the object with fastjson before logging it.
     */
    public static void logAsJson(Object object) {
        f_2.a(SafeJsonObject.toJsonString(object));
    }

    public static void logObject(Object object) {
        f_2.a(object);
    }

    public static void logText(String text) {
        f_2.a(text, new Object[0]);
    }

    public static void logMessage(String msg) {
        f_2.a(msg);
    }
}
