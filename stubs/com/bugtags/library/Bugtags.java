// Stand-in for Bugtags' Bugtags (com.bugtags.library), written from the app's callers. No report service is reached
// from here: when crash tracking is on, start() puts in an uncaught-exception handler that runs the before-sending
// callback, writes the crash with the user data to the log (tag "Bugtags"), then hands the crash on to the handler
// that was there before. The invocation event (shake, bubble) has no effect.
package com.bugtags.library;

import android.app.Application;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Bugtags {

    private static final String TAG = "Bugtags";
    private static final Map<String, String> userData = new LinkedHashMap<>();
    private static BugtagsCallback beforeSendingCallback;
    private static boolean started;

    public static void start(String appKey, Application application, int event, BugtagsOptions options) {
        if (started) {
            return;
        }
        started = true;
        if (options == null || options.trackingCrashLog) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                report(thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
    }

    public static void setBeforeSendingCallback(BugtagsCallback callback) {
        beforeSendingCallback = callback;
    }

    public static void setUserData(String key, String value) {
        synchronized (userData) {
            userData.put(key, value);
        }
    }

    private static void report(Thread thread, Throwable throwable) {
        try {
            if (beforeSendingCallback != null) {
                beforeSendingCallback.run();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "before-sending callback failed", e);
        }
        StringBuilder data = new StringBuilder();
        synchronized (userData) {
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                data.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
            }
        }
        Log.e(TAG, "crash in thread " + thread.getName() + "; " + data.toString().trim(), throwable);
    }
}
