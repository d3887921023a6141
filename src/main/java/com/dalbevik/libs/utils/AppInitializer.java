/*
 * Sets up app-wide state once from a Context. It keeps the Context in a public static and pins the
 * font scale to 1.0, so the system text-size setting does not resize text from these resources. It
 * then initializes preferences, notification channels and the file downloader, and registers a
 * pretty-printing log adapter.
 */
package com.dalbevik.libs.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class AppInitializer {

    public static Context appContext = null;

    public static void init(Context context) {
        appContext = context;
        final Resources resources = context.getResources();
        final Configuration config = resources.getConfiguration();
        config.fontScale = 1.0f;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        SharedPrefs.init(context);
        NotificationHelper.createNotificationChannels(context);
        com.liulishuo.filedownloader.FileDownloader.setup(context);
        PrettyFormatStrategy.Builder builder = PrettyFormatStrategy.newBuilder();
        builder.showThreadInfo(false);
        builder.methodCount(0);
        builder.tag("dalbevik");
        PrettyFormatStrategy logConfig = builder.build();
        // Every log call passes this gate, so output appears only while DebugSwitch reports its
        // stored stamp is still in the future; that check reads SharedPrefs, which was initialized
        // above.
        Logger.addLogAdapter(new AndroidLogAdapter(logConfig) {
            @Override
            public boolean isLoggable(int i, String s) {
                return DebugSwitch.isDebugEnabled();
            }
        });
    }
}
