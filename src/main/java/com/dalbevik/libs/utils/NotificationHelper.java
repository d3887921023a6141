/*
 * Registers two notification channels: a high-importance one that vibrates, and a low-importance
 * one with vibration and sound turned off.
 */
package com.dalbevik.libs.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * 通知渠道
 */
public class NotificationHelper {

    /**
     * 创建 channel 渠道 (8.0需求)
     */
    public static void createNotificationChannels(Context ctx) {
        // Channels exist only from Android 8.0 (API 26); on older versions there is nothing to
        // register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // 重要通知 渠道
        NotificationChannel channelHigh = new NotificationChannel("channel_dalbevik",
                "重要消息", NotificationManager.IMPORTANCE_HIGH);
        channelHigh.setDescription("会震动的重要消息通知需要使用此渠道，请允许");
        channelHigh.enableVibration(true); // 允许震动
        manager.createNotificationChannel(channelHigh);

        // 不重要通知
        NotificationChannel channelLow = new NotificationChannel("channel_dalbevik_silence",
                "不重要消息", NotificationManager.IMPORTANCE_LOW);
        channelLow.setDescription("不会震动的消息通知需要使用此渠道，请允许");
        channelLow.enableVibration(false); // 关闭震动
        channelLow.setVibrationPattern(new long[]{0});
        // A null sound URI removes the channel's sound, so together with the {0} pattern this
        // channel stays silent; posting code chooses by which channel id it uses.
        channelLow.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT); // 清除声音
        manager.createNotificationChannel(channelLow);
    }
}
