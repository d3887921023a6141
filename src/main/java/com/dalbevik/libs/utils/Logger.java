/*
 * Static shortcuts over the orhanobut Logger. Output passes through the adapter registered in
 * AppInitializer, so it appears only while debug mode is on.
 */
package com.dalbevik.libs.utils;

public class Logger {

    public static void logAsJson(Object object) {
        com.orhanobut.logger.Logger.json(SafeJsonObject.toJsonString(object));
    }

    public static void logObject(Object object) {
        com.orhanobut.logger.Logger.d(object);
    }

    public static void logText(String text) {
        com.orhanobut.logger.Logger.d(text, new Object[0]);
    }

    public static void logMessage(String msg) {
        // The cast selects the d(Object) overload instead of d(String, Object...).
        com.orhanobut.logger.Logger.d((Object) msg);
    }

    public static void log(String tag, String msg) {
        com.orhanobut.logger.Logger.t(tag).d((Object) msg);
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.orhanobut.logger.Logger.t(tag).e(msg);
    }
}
