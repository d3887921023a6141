package com.dalbevik.patrol.nfc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalbevik.libs.utils.HexUtils;

import java.util.ArrayList;

/**
 * 音频NFC读卡器服务：没有NFC硬件时，读卡器插在耳机孔上，标签号以FSK音频帧传给手机。
 * <p>
 * Started by NfcBaseActivity (after the record permission) and by the patrol tab; stopped by
 * NfcBaseActivity on pause. Each valid frame is one tag serial, sent as the local broadcast
 * "com.dalbevik.nfc.tag.sn" (extra "nfc_tag_sn", the same upper-case hex form as a tag read over
 * NFC). Whether a reader signal is heard goes out as "com.dalbevik.nfc.reader.state" (extra
 * "nfc_reader_state"), which the patrol tab receives through a normal broadcast.
 */
public class AudioNfcService extends Service {

    // 采样率、每秒比特数、低频(1)与高频(0)的频率，与FskReceiver的默认值一致
    private static final int SAMPLE_RATE = 40000;
    private static final int UNIT_SAMPLES = 1000;
    private static final int LOW_PERIOD = 1000;
    private static final int HIGH_PERIOD = 2000;

    private FskReceiver receiver;
    private boolean recording = false;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new FskReceiver(SAMPLE_RATE, UNIT_SAMPLES, LOW_PERIOD, HIGH_PERIOD);
        receiver.setListener(new FskReceiver.Listener() {
            @Override
            public void onFrame(ArrayList<Integer> orders) {
                byte[] bytes = new byte[orders.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) (int) orders.get(i);
                }
                String sn = HexUtils.toHex(bytes);
                if (TextUtils.isEmpty(sn)) {
                    return;
                }
                Intent intent = new Intent("com.dalbevik.nfc.tag.sn");
                intent.putExtra("nfc_tag_sn", sn);
                LocalBroadcastManager.getInstance(AudioNfcService.this).sendBroadcast(intent);
            }

            @Override
            public void onSignalChanged(boolean detected) {
                Intent intent = new Intent("com.dalbevik.nfc.reader.state");
                intent.putExtra("nfc_reader_state", detected);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重复启动时只开始一次录音
        if (receiver != null && !recording) {
            recording = true;
            receiver.startRecording();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // 停止时FskReceiver会再报告一次“无信号”
            receiver.stopRecording();
        }
        recording = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
