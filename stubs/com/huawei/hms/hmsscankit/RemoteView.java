// Stand-in for HMS Scan Kit's RemoteView (com.huawei.hms.hmsscankit), written from the app's callers. Scan Kit's
// camera scanning is not rebuilt: this view shows a dark panel saying camera scanning is not available, so no code is
// ever reported to the result callback; the screen's other ways (picking a picture) still work. The torch is switched
// through the system CameraManager, and the lifecycle calls turn it off when the screen goes away.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class RemoteView extends FrameLayout {

    private OnResultCallback onResultCallback;
    private boolean lightOn;

    private RemoteView(Activity activity) {
        super(activity);
        setBackgroundColor(0xFF000000);
        TextView message = new TextView(activity);
        message.setText("Camera scanning is not available");
        message.setTextColor(0xFFFFFFFF);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static class Builder {
        private Activity activity;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** The code types to look for (0: all); with no camera scanning they change nothing. */
        public Builder setFormat(int format, int... formats) {
            return this;
        }

        public RemoteView build() {
            return new RemoteView(activity);
        }
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.onResultCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    /** The torch goes off when the screen is left. */
    public void onPause() {
        if (lightOn) {
            switchLight();
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        onResultCallback = null;
    }

    /** Whether the torch is on. */
    public boolean getLightStatus() {
        return lightOn;
    }

    /** Turns the torch of the first camera with a flash on or off. */
    public void switchLight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                Boolean flash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    manager.setTorchMode(id, !lightOn);
                    lightOn = !lightOn;
                    return;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // No torch to switch: the state stays as it was.
        }
    }
}
