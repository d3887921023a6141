/*
 * Static logging helper that writes to android.util.Log with a tag naming the calling class,
 * method and line. Each public method first checks the enabled flag and the minimum level, and
 * only then builds the tag from the call stack.
 */
package com.king.zxing.decode;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ZXingLog {

    
    /**
     * Compared against android.util.Log priorities; at 1, below VERBOSE, debug, info and warn
     * messages all pass.
     */
    private static int level = 1;
    private static boolean enabled = true;

    private static String formatCaller(@NonNull StackTraceElement caller) {
        String className = caller.getClassName();
        // Keep only the simple class name
        className = className.substring(className.lastIndexOf(".") + 1);

        // Gives tags such as "ZXingLite|ImageDecoder.decodeScaled(L:n)".
        return "ZXingLite|" + String.format("%s.%s(L:%d)", className, caller.getMethodName(), caller.getLineNumber());
    }

    
    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(@Nullable String message) {
        if (enabled && level <= android.util.Log.DEBUG) {
            android.util.Log.d(callerTag(), String.valueOf(message));
        }
    }

    public static void warn(@Nullable String message) {
        if (enabled && level <= android.util.Log.WARN) {
            android.util.Log.w(callerTag(), String.valueOf(message));
        }
    }

    public static void info(@Nullable String message) {
        if (enabled && level <= android.util.Log.INFO) {
            android.util.Log.i(callerTag(), String.valueOf(message));
        }
    }

    public static void warn(@Nullable Throwable throwable) {
        if (enabled && level <= android.util.Log.WARN) {
            android.util.Log.w(callerTag(), stackTraceOf(throwable));
        }
    }

    public static void warn(@Nullable String message, @Nullable Throwable throwable) {
        if (enabled && level <= android.util.Log.WARN) {
            android.util.Log.w(callerTag(), String.valueOf(message), throwable);
        }
    }

    @NonNull
    public static StackTraceElement getStackTraceElement(int n) {
        return Thread.currentThread().getStackTrace()[n];
    }

    // Get who call the log function
    private static String callerTag() {
        // Index 5 skips the frames of the stack walk itself, getStackTraceElement, callerTag and
        // the public log method, landing on whoever called the log method; an extra wrapper in
        // between would name the wrong frame.
        return formatCaller(getStackTraceElement(5));
    }

    private static String stackTraceOf(@Nullable Throwable t) {
        // The whole trace goes into the message, since the tag only names the caller.
        return android.util.Log.getStackTraceString(t);
    }

}
