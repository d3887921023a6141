/*
 * Starts the app's third-party SDKs when the process starts: MultiDex in attachBaseContext, then
 * in onCreate the shared initializer, JPush, Bugtags, Umeng analytics and Bugly crash reporting
 * and upgrades. Bugtags runs only under three package names. Bugtags and Bugly both attach the
 * same user details to their reports, the app name, push registration id and the user,
 * organisation and role ids kept in SharedPrefs, read when a report is made rather than at
 * startup.
 */
package com.dalbevik.patrol;

import android.app.Application;
import android.content.Context;

import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.activity.SplashActivity;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class DalbevikApplication extends Application {

    /**
     * Options track ANRs, crash logs, console logs and background crashes, with a screenshot on
     * crash.
     */
    private void setupBugtags() {
        if (!isAllowedPackage()) {
            return;
        }

        BugtagsOptions builder = new BugtagsOptions.Builder()
                .trackingAnr(true)
                .trackingCrashLog(true)
                .trackingConsoleLog(true)
                .crashWithScreenshot(true)
                .trackingBackgroundCrash(true)
                .build();

        Bugtags.start("YOUR_BUGTAGS_APP_KEY",
                this, 2, builder);

        // Runs before each report is sent, so the ids reflect whoever is logged in at that moment.
        Bugtags.setBeforeSendingCallback(() -> {
            Bugtags.setUserData("app_name", getString(R.string.app_name));
            Bugtags.setUserData("reg_id", JPushInterface.getRegistrationID(getApplicationContext()));
            Bugtags.setUserData("user_id", String.valueOf(SharedPrefs.getLong("user_id")));
            Bugtags.setUserData("org_id", String.valueOf(SharedPrefs.getLong("user_org_id")));
            Bugtags.setUserData("role_id", String.valueOf(SharedPrefs.getLong("user_member_role_id")));
        });
    }

    /**
     * Exact match on the package name; any other name, including other suffixes, returns false.
     */
    private boolean isAllowedPackage() {
        String packageName = getPackageName();
        switch (packageName) {
            case "com.dalbevik.patrol":
            case "com.dalbevik.patrol.debug":
            case "com.dalbevik.patrol.admin":
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context appCtx = getApplicationContext();

        //初始化
        AppInitializer.init(appCtx);

        //JPush初始化
        JPushInterface.setDebugMode(false);
        // Debug logging is switched off before init.
        JPushInterface.init(appCtx);

        setupBugtags();

        //友盟初始化
        UMConfigure.init(appCtx, UMConfigure.DEVICE_TYPE_PHONE, "");
        // In manual mode Umeng counts pages only where the app reports page starts and ends
        // itself.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
        // Umeng logging follows the app's debug switch.
        UMConfigure.setLogEnabled(DebugSwitch.isDebugEnabled());

        //腾讯Bugly初始化
        Beta.autoDownloadOnWifi = true;
        Beta.canNotShowUpgradeActs.add(SplashActivity.class);

        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(appCtx);
        userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            // The returned map is attached to the crash report; synchronized on the callback
            // object so overlapping crashes build it one at a time.
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType,
                                                                       String errorType, String errorMessage, String errorStack) {
                Map<String, String> userDatas = new HashMap<>();
                userDatas.put("app_name", getString(R.string.app_name));
                userDatas.put("reg_id", JPushInterface.getRegistrationID(getApplicationContext()));
                userDatas.put("user_id", String.valueOf(SharedPrefs.getLong("user_id")));
                userDatas.put("org_id", String.valueOf(SharedPrefs.getLong("user_org_id")));
                userDatas.put("role_id", String.valueOf(SharedPrefs.getLong("user_member_role_id")));
                return userDatas;
            }
        });

        // Bugly's own debug output is off; the app id comes from a string resource.
        boolean isDebugMode = false;
        Bugly.init(appCtx, appCtx.getString(R.string.bugly_app_id), isDebugMode, userStrategy);
    }
}
