/*
 * Debug mode is a time-limited flag: enabling it stores an expiry stamp in preferences, and every
 * check compares that stamp with the current clock.
 */
package com.dalbevik.libs.utils;

public class DebugSwitch {

    public static boolean isDebugEnabled() {
        final long debugStamp = SharedPrefs.getLong("debug_stamp");
        final long currentStamp = System.currentTimeMillis();
        return debugStamp > currentStamp;
    }

    public static boolean isDebug() {
        return isDebugEnabled();
    }

    public static boolean canDebug() {
        return isDebugEnabled();
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        if (debugEnabled) {
            // The expiry is now plus 10 × 3600 × 1000 + 1000 = 36,001,000 ms, which is ten hours
            // and one second; disabling stores 0, which the current clock always exceeds.
            SharedPrefs.putLong("debug_stamp", System.currentTimeMillis() + 10 * 3600 * 1000L + 1000L);
        } else {
            SharedPrefs.putLong("debug_stamp", 0L);
        }
    }
}
