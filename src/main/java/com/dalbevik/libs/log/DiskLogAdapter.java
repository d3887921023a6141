/*
 * Formats log calls into single timestamped lines and hands them to a handler whose looper runs on
 * its own HandlerThread, so the handling happens off the caller's thread. The constructor starts
 * that thread before any log call can post to it. Each message carries the priority as its what
 * and the finished line as its obj.
 */
package com.dalbevik.libs.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import android.support.annotation.NonNull;

import com.orhanobut.logger.LogAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes log lines to the "logs" directory under the app's external files dir,
 * on a background handler thread.
 */
public class DiskLogAdapter implements LogAdapter {
    private final Handler handler;
    private final SimpleDateFormat dateFormat;

    public DiskLogAdapter(Context context) {
        // Locale.ROOT keeps the digits and separators independent of the device language.
        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.ROOT);

        String dirName = context.getExternalFilesDir(null).getAbsolutePath() +
                File.separatorChar + "logs";
        HandlerThread ht = new HandlerThread("AndroidFileLogger." + dirName);
        ht.start();
        handler = new WriteHandler(ht.getLooper(), dirName);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Every priority and tag passes, so any filtering has to happen before this adapter.
        return true;
    }

    @Override
    public void log(int priority, String tag, @NonNull String message) {
        // The line is the timestamp, a one-letter level, the tag when non-empty, and then the
        // message, separated by single spaces. For example, a WARN with tag Net gives "<timestamp>
        // W Net <message>".
        StringBuilder builder = new StringBuilder();
        builder.append(dateFormat.format(System.currentTimeMillis()));
        builder.append(" ").append(levelToString(priority));
        if (!TextUtils.isEmpty(tag)) {
            builder.append(" ").append(tag);
        }
        builder.append(" ").append(message);

        handler.sendMessage(handler.obtainMessage(priority, builder.toString()));
    }

    private String levelToString(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
        }
        // Priorities outside the six standard Log levels produce UNKNOWN.
        return "UNKNOWN";
    }
}
