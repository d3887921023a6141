/*
 * Shows the installed version name as "v" plus the name, opens UpdateLogActivity from the
 * update-log row, and from the download-address row runs an update check through AppUpdateClient
 * with this install's version code and name, passing its outcome to ApkUrlCopyObserver. Both rows
 * go through RepeatCallFilter first.
 */
package com.dalbevik.patrol.ui.options;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.http.AppUpdateClient;
import com.dalbevik.patrol.test.R;

/**
 * 关于：显示当前版本，查看版本更新记录，复制最新安装包的下载地址
 */
public class AboutActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        TextView versionView = findCachedView(R.id.tv_version);
        // These start at 0 and "" so that a failed package lookup still shows just "v" and the
        // update check still runs, with version 0.
        long versionCode = 0;
        String versionName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        versionView.setText("v" + versionName);

        findCachedView(R.id.tv_update_log).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) return;
            startActivity(new Intent(context, UpdateLogActivity.class));
        });

        // The lambda below needs effectively final values, and versionCode and versionName are
        // reassigned inside the try.
        final long code = versionCode;
        final String name = versionName;
        // 检查一次更新，拿到最新安装包的地址后复制到剪贴板
        findCachedView(R.id.tv_apk_url).setOnClickListener(v -> {
            if (RepeatCallFilter.isRepeatedCall(v)) return;
            try {
                // getCanonicalPath can throw an IOException; the catch below only logs it, so no
                // check is started and nothing is shown to the user.
                String downloadDir = FileUtils.getAppDir(context).getCanonicalPath();
                AppUpdateClient.getInstance()
                        .checkUpdate(true, downloadDir, getString(R.string.app_name), code, name)
                        .compose(bindLifecycle())
                        .subscribe(new ApkUrlCopyObserver(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
