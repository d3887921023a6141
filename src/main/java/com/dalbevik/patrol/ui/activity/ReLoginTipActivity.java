/*
 * Shown when the account is pushed offline: it stops push at once and has no layout of its own,
 * only a dialog. The dialog offers to re-register push on this device or to exit to a fresh login
 * screen. Any dismissal closes the activity.
 */
package com.dalbevik.patrol.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.DebugSwitch;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

/**
 * 被挤号提示
 * <p>
 */
public class ReLoginTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JPushInterface.stopPush(getApplicationContext());
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.offline_notice));
        dialog.setContent(context.getString(R.string.tips_offline_notice));
        dialog.setLeftButton(context.getString(R.string.re_register), () -> {
            // Resumes push and sends the current registration ID to the server again.
            JPushInterface.resumePush(getApplicationContext());
            String regID = JPushInterface.getRegistrationID(getApplicationContext());
            PatrolApiClient.getInstance().registerPushToken(regID);
            return true;
        });
        dialog.setRightButton(context.getString(R.string.exit), () -> {
            Intent intent = new Intent(context, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK discards the existing task, so login opens on an empty back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        });
        dialog.setCanceledOnTouchOutside(false);
        // Touching outside never dismisses the dialog. Back dismisses it only when debug is
        // enabled.
        dialog.setCancelable(DebugSwitch.isDebugEnabled());
        dialog.show();
        // The listener is attached after show, and any dismissal finishes this otherwise empty
        // activity.
        dialog.setOnDismissListener(dialog1 -> finish());
    }

}
