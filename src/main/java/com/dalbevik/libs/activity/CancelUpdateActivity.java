/*
 * Asks the user to confirm cancelling an update download. Confirming sends the cancel broadcast.
 * The activity closes whenever the dialog is dismissed, so it never shows a screen of its own.
 */
package com.dalbevik.libs.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;

public class CancelUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitleText("确认");
        dialog.setContent("确定要取消下载更新包吗？");
        dialog.setPositiveButton("确定", () -> {
            sendBroadcast(new Intent("com.dalbevik.patrol.test.action.update.apk.cancel"));
            return true;
        });
        dialog.setNegativeButton("返回", null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The listener is attached after show(), but it still covers every later dismissal,
        // whether from either button or the back key.
        dialog.setOnDismissListener(dialog1 -> finish());
    }
}
