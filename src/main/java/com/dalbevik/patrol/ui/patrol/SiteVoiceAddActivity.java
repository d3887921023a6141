/*
 * Touch events on the record button drive a start and stop pair: a press builds a time-named MP3
 * path in the app directory and starts the recorder, while a release, a cancel, the timeout and
 * onDestroy all stop it. The recording flag and recordStartTime are shared by these paths and by
 * the recorder callbacks. The recorder is built with this activity as its listener, and
 * recordFinish measures elapsed time from recordStartTime to either discard the clip or return it
 * and close.
 */
package com.dalbevik.patrol.ui.patrol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.czt.mp3recorder.util.MP3Recorder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice note for an inspection item or a skipped site: hold the button to record an
 * MP3 (at most 60 s), release to stop. The caller gets RESULT_OK with a local SiteFile (status 1,
 * path, duration in seconds) under "info". RECORD_AUDIO is asked by the caller before it opens
 * this screen.
 */
public class SiteVoiceAddActivity extends BaseActivity implements View.OnClickListener, MP3Recorder.RecorderListener {

    /**
     * Delay for timeoutTask; the L suffix makes 60 * 1000 a long, 60000 ms.
     */
    private static final long MAX_RECORD_MILLIS = 60 * 1000L;

    private MP3Recorder recorder;
    private TextView recordButton;
    private TextView tipsText;
    /**
     * Set on each press and read again by recordFinish to delete or return the file; a later press
     * overwrites it.
     */
    private String recordPath;
    private long recordStartTime;
    /**
     * True only between a successful startRecord and the next stop, so a second stop (a release
     * after the timeout, or onDestroy) does not call stopRecord again.
     */
    private boolean recording;
    /**
     * Created during construction on the main thread, so timeoutTask runs on that thread and may
     * touch views.
     */
    private final Handler handler = new Handler();

    // Stops a recording that reaches the limit, as if the button had been released.
    private final Runnable timeoutTask = () -> {
        ToastUtils.showToast(getString(R.string.tips_recording_long));
        stopRecording();
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_voice_add);
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(getString(R.string.recording));
        tipsText = findCachedView(R.id.tv_tips);
        tipsText.setVisibility(View.INVISIBLE);
        recordButton = findCachedView(R.id.tv_record);
        recordButton.setText(getString(R.string.press_to_recording));

        recorder = new MP3Recorder(this);
        // Returning true on ACTION_DOWN keeps the gesture, so UP or CANCEL reach this listener;
        // when startRecording fails it returns false and the rest of that gesture is not delivered
        // here. Other actions, such as ACTION_MOVE, return false.
        recordButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return startRecording();
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRecording();
                    return true;
                default:
                    return false;
            }
        });
    }

    private boolean startRecording() {
        try {
            // The name is formatted to the second, so two recordings started within the same
            // second get the same path.
            recordPath = FileUtils.getAppDir(context).getCanonicalPath() + File.separator
                    + "voice_" + DateUtils2.formatNow("yyyyMMdd_HHmmss") + ".mp3";
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        recorder.setPath(recordPath);
        // A failed start leaves recording false, so the stop on release only resets the button and
        // tips.
        recording = recorder.startRecord();
        if (!recording) {
            return false;
        }
        // Taken after the recorder has started; recordFinish measures the duration from here.
        recordStartTime = System.currentTimeMillis();
        recordButton.setText(getString(R.string.release_finfish_recording));
        tipsText.setText(getString(R.string.recording_));
        tipsText.setVisibility(View.VISIBLE);
        handler.postDelayed(timeoutTask, MAX_RECORD_MILLIS);
        return true;
    }

    private void stopRecording() {
        // Removed first so the timeout cannot fire after a manual release; when called from
        // timeoutTask itself this is harmless.
        handler.removeCallbacks(timeoutTask);
        recordButton.setText(getString(R.string.press_to_recording));
        tipsText.setVisibility(View.INVISIBLE);
        if (recording) {
            recording = false;
            // recordFinish follows once the encoder has written the file.
            recorder.stopRecord();
        }
    }

    @Override
    public void recordError(String errorMessage) {
        ToastUtils.showToast(errorMessage);
    }

    @Override
    public void recordFinish() {
        // Example: a hold of 2.7 s gives timeCost 2700, which passes the 1000 check, and duration
        // becomes 2 because integer division truncates.
        long timeCost = System.currentTimeMillis() - recordStartTime;
        if (timeCost < 1000) {
            ToastUtils.showToast(getString(R.string.recording_time_too_short));
            // A clip under one second leaves no file, and the screen stays open for another try.
            new File(recordPath).delete();
            return;
        }
        SiteFile siteFile = new SiteFile();
        siteFile.status = 1;
        siteFile.path = recordPath;
        siteFile.duration = (int) (timeCost / 1000);
        Intent data = new Intent();
        data.putExtra("info", siteFile);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_top_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeoutTask);
        // Covers leaving mid-press, for example with back; the timeout is removed first so it
        // cannot fire on a destroyed activity.
        if (recording) {
            recording = false;
            recorder.stopRecord();
        }
        super.onDestroy();
    }
}
