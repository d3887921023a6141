package com.dalbevik.libs.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import d.k.a.a_2;
import d.k.a.f_2;
import d.k.a.h_2;

public class AppInitializer {

    public static Context appContext = null;

    /**
     * Keeps the context, pins the font scale to 1.0 so system text size does not change layout,
     * then sets up prefs, notification channels and logging. SharedPrefs is initialised before the
     * log filter, which reads it.
     */
    public static void init(Context context) {
        appContext = context;
        final Resources resources = context.getResources();
        final Configuration config = resources.getConfiguration();
        config.fontScale = 1.0f;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        SharedPrefs.init(context);
        NotificationHelper.createNotificationChannels(context);
        d.j.a.q.a(context);
        h_2.b_2 builder = h_2.a();
        builder.a(false);
        builder.a(0);
        builder.a("dalbevik");
        h_2 logConfig = builder.a();
        f_2.a(new a_2(logConfig) {
            @Override
            public boolean a(int i, String s) {
                return DebugSwitch.isDebugEnabled();
            }
        });
    }
}
