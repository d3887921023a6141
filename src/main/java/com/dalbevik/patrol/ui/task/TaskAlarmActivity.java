/*
 * Shows an alarm screen for a due task. onCreate resolves the task, records its id with
 * TaskAlarmDao, disables the keyguard, wakes the screen and starts a vibration loop driven by
 * Handler messages. If no button is pressed before the last message arrives, handleMessage
 * re-enables the keyguard, broadcasts a task change, posts a notification that opens the task's
 * edit screen and finishes. Commit broadcasts the same change and opens that edit screen directly,
 * while cancel just finishes. onDestroy stops pending messages and releases whichever locks were
 * set up, whatever path ends the screen.
 */
package com.dalbevik.patrol.ui.task;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.store.TaskAlarmDao;
import com.dalbevik.patrol.model.entity.TaskInfo;
import com.dalbevik.patrol.test.R;

public class TaskAlarmActivity extends BaseActivity implements Handler.Callback, View.OnClickListener {
    private TaskInfo task;
    private Vibrator vibrator;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set to this in onCreate; used as the Context for strings, broadcasts and notifications.
     */
    private Context context4;
    private TextView typeText, dateText, nameText;
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Synchronized so the read, increment and write of the stored id cannot interleave between
     * calls on this instance.
     */
    private synchronized void showNotification(String title, String text, Intent intent) {
        // Ids rotate through 100 to 499. The stored value starts at 100, goes up by one per
        // notification and wraps back to 100 on reaching 500, so 400 notifications can be posted
        // before an id is reused.
        int id = SharedPrefs.getInt("user_notify_id", 100);
        // The notification id is used as request code so each pending intent keeps its own extras.
        PendingIntent pi = PendingIntent.getActivity(context4, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //设置通知
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context4, "channel_dalbevik")
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context4.getResources(), R.mipmap.ic_launcher));
        builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text));
        Notification notification = builder.build();
        NotificationManager nm = (NotificationManager) context4.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
        id++;
        if (id == 500) id = 100;
        SharedPrefs.putInt("user_notify_id", id);
    }

    private void initViews() {
        typeText = findViewById(R.id.tv_type);
        dateText = findViewById(R.id.tv_date);
        nameText = findViewById(R.id.tv_name);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_commit).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message what value counts vibration rounds. onCreate sends 1, and each value below
        // 20 vibrates for one second and schedules what+1 after 1.5 s. Rounds 1 to 19 vibrate, and
        // round 20 arrives about 28.5 s after the start and ends the alarm.
        if (msg.what >= 20) {
            keyguardLock.reenableKeyguard();
            context4.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
            // 发通知
            Intent intent = new Intent();
            intent.putExtra("task_id", task.task_id);
            // Only types 1 and 5 reach this point, because onCreate finishes before creating the
            // handler for any other type.
            if (task.type == 1)
                intent.setClass(context4, TaskEditActivity.class);
            else if (task.type == 5)
                intent.setClass(context4, TaskTempEditActivity.class);
            // Reuses the type and time texts shown on screen, so tapping the notification later
            // opens the same edit screen as commit.
            showNotification(typeText.getText().toString(), context4.getString(R.string.patrol_time) + "：" + dateText.getText().toString(), intent);
            finish();
        } else {
            vibrator.vibrate(1000);
            handler.sendEmptyMessageDelayed(msg.what + 1, 1500);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_commit:
                // Tells listeners the task changed, then opens the edit screen that matches the
                // type; an unknown type just closes the screen.
                context4.sendBroadcast(new Intent("com.dalbevik.patrol.test.action.task_change"));
                Intent intent = new Intent();
                if (task.type == 1)
                    intent.setClass(context4, TaskEditActivity.class);
                else if (task.type == 5)
                    intent.setClass(context4, TaskTempEditActivity.class);
                else {
                    finish();
                    return;
                }
                intent.putExtra("task_id", task.task_id);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_alarm);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        context4 = this;
        initViews();
        task = (TaskInfo) getIntent().getSerializableExtra("info");
        // Falls back to the JSON in the "detail" extra, and to an empty TaskInfo when neither
        // extra is present.
        if (task == null) {
            String detail = getIntent().getStringExtra("detail");
            if (TextUtils.isEmpty(detail))
                task = new TaskInfo();
            else
                task = SafeJsonObject.parseObject(detail, TaskInfo.class);
        }
        // The alarm is recorded before the type check, so a task of an unsupported type is saved
        // too.
        TaskAlarmDao.saveAlarm(task.task_id);
        if (task.type == 1)
            typeText.setText(context4.getString(R.string.patrol_task));
        else if (task.type == 5)
            typeText.setText(context4.getString(R.string.temporary_task));
        else {
            finish();
            return;
        }
        // The first pattern ends with a hyphen, so the two formatted times read as one start-end
        // range.
        dateText.setText(DateUtils2.formatTime2(task.prescribed_start_stamp, "HH:mm-") + DateUtils2.formatTime2(task.prescribed_end_stamp, "HH:mm"));
        nameText.setText(task.name);

        //解锁屏幕
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard stays disabled until the timeout in handleMessage or onDestroy re-enables
        // it.
        keyguardLock = km.newKeyguardLock("");
        keyguardLock.disableKeyguard();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        handler = new Handler(this);
        // Starts the vibration loop at round 1.
        handler.sendEmptyMessage(1);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:SimpleTimer");
        // Acquired without a timeout; only onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // onCreate may finish early for unsupported task types, before these are set
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // Releasing here covers the timeout, cancel and commit paths, since each of them ends in
        // finish.
        if (wakeLock != null) wakeLock.release();
        if (keyguardLock != null) keyguardLock.reenableKeyguard();
        if (vibrator != null) {
            vibrator.vibrate(100);
            vibrator.cancel();
        }
        super.onDestroy();
    }
}
