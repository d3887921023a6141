package com.dalbevik.patrol.ui.user;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import g.a.a_2;
import g.a.b_2;

import java.lang.ref.WeakReference;

/**
 * Requests camera permission for scanning, using request code 15 for both the request and the
 * result check.
 */
final class CameraPermissionHelper {

    private static final String[] permissions = {Manifest.permission.CAMERA};

    static void requestCameraPermission(OrgAddActivity activity) {
        if (b_2.a((Context) activity, permissions)) {
            activity.startScan();
        } else {
            // This branch takes a rationale callback before asking again instead of asking
            // directly.
            if (b_2.a(activity, permissions)) {
                activity.requestCameraPermissionWithCallback(new PermissionCallback(activity));
            } else {
                ActivityCompat.requestPermissions(activity, permissions, 15);
            }
        }
    }

    static void onRequestPermissionsResult(OrgAddActivity activity, int requestCode, int[] grantResults) {
        // Results for other request codes belong to other callers and are ignored.
        if (requestCode != 15) {
            return;
        }

        if (b_2.a(grantResults)) {
            activity.startScan();
        } else {
            if (!b_2.a(activity, permissions)) {
                activity.requestCameraPermissionRetry();
            } else {
                activity.requestCameraPermission();
            }
        }
    }

    /**
     * Holds the activity weakly so a pending callback does not keep a destroyed activity alive;
     * both callbacks do nothing once it is gone.
     */
    private final static class PermissionCallback implements a_2 {

        private final WeakReference<OrgAddActivity> activityRef;

        @Override
        public void a() {
            OrgAddActivity activity = activityRef.get();
            if (activity == null) return;

            ActivityCompat.requestPermissions(
                    activity, permissions, 15);
        }

        @Override
        public void cancel() {
            OrgAddActivity activity = activityRef.get();
            if (activity == null) return;

            activity.requestCameraPermission();
        }

        private PermissionCallback(OrgAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
