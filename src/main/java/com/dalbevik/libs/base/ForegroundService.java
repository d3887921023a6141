/*
 * On API levels below 26, onCreate puts the service in the foreground with an empty Notification
 * under id 1001, and onDestroy leaves the foreground. On levels 18 to 25 it also starts
 * GrayInnerService, which takes the same id in the foreground, leaves the foreground with the
 * notification removed, and stops itself.
 */
package com.dalbevik.libs.base;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;

public class ForegroundService extends BaseService {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(1001, new Notification());

        } else if (Build.VERSION.SDK_INT < 26) {
            startForeground(1001, new Notification());
            startService(new Intent(this, GrayInnerService.class));
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < 26) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    public static class GrayInnerService extends BaseService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            startForeground(1001, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
