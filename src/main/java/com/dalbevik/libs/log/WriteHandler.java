package com.dalbevik.libs.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each message's text (msg.obj) as one line to the day's log file in the folder, on the
 * looper's thread.
 */
class WriteHandler extends Handler {
    private final String folder;
    private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);

    WriteHandler(Looper looper, String folder) {
        super(looper);
        this.folder = folder;
    }

    @Override
    public void handleMessage(Message msg) {
        String content = (String) msg.obj;
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File logFile = new File(dir, fileDateFormat.format(new Date()) + ".log");
        FileWriter writer = null;
        try {
            writer = new FileWriter(logFile, true);
            writer.append(content).append('\n');
            writer.flush();
        } catch (IOException e) {
            // A failed write drops the line; logging must not break the app.
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
