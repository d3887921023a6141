/*
 * Checks whether this app's running-services list from ActivityManager includes a service whose
 * package is this app's and whose class name equals serviceClassName exactly.
 */
package com.dalbevik.libs.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager ==null) return false;
        // Looks at no more than 200 entries; a null manager or list counts as not running.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
        if(serviceList == null) return false;
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            ComponentName cn = service.service;
            if(cn.getPackageName().equals(context.getPackageName()) && cn.getClassName().equals(serviceClassName))
                return true;
        }
        return false;
    }

}
