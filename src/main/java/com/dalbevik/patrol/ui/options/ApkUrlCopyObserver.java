/*
 * Copies the url of each emitted AppUpdateInfo to the system clipboard as plain text labelled
 * apk_url, then shows a toast; the clipboard is reached through the owning AboutActivity's
 * context.
 */
package com.dalbevik.patrol.ui.options;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.dalbevik.libs.entity.AppUpdateInfo;
import com.dalbevik.libs.utils.ToastUtils;

import photo.picker.http.BaseSubscriber;

class ApkUrlCopyObserver extends BaseSubscriber<AppUpdateInfo> {
    final AboutActivity activity;

    ApkUrlCopyObserver(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(AppUpdateInfo updateInfo) {
        ClipboardManager cm = ((ClipboardManager) activity.context.getSystemService(Context.CLIPBOARD_SERVICE));
        // Without a clipboard service nothing is copied and no toast appears.
        if (cm == null) return;

        ClipData clipData = ClipData.newPlainText("apk_url", updateInfo.url);
        cm.setPrimaryClip(clipData);
        ToastUtils.showToast("下载地址已复制到剪贴板");
    }
}
