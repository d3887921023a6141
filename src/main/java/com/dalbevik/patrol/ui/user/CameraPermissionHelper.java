/*
 * Runs the camera runtime-permission flow for OrgAddActivity and ends in startScan once CAMERA is
 * granted. requestCameraPermission scans at once, goes through the activity's rationale callback,
 * or asks the system directly. The activity must pass its permission results to
 * onRequestPermissionsResult, which acts only on request code 15, the code every request here
 * uses.
 */
package com.dalbevik.patrol.ui.user;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class CameraPermissionHelper {

    private static final String[] permissions = {Manifest.permission.CAMERA};

    static void requestCameraPermission(OrgAddActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, permissions)) {
            activity.startScan();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
                activity.requestCameraPermissionWithCallback(new PermissionCallback(activity));
            } else {
                ActivityCompat.requestPermissions(activity, permissions, 15);
            }
        }
    }

    static void onRequestPermissionsResult(OrgAddActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != 15) {
            return;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.startScan();
        } else {
            // A denial with no rationale to show goes to requestCameraPermissionRetry. A denial
            // with a rationale starts the whole flow again through requestCameraPermission.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
                activity.requestCameraPermissionRetry();
            } else {
                activity.requestCameraPermission();
            }
        }
    }

    private final static class PermissionCallback implements PermissionRequest {

        /**
         * The activity is held weakly so that a pending rationale callback does not keep a
         * destroyed activity alive. Both callbacks do nothing once the activity has been
         * collected.
         */
        private final WeakReference<OrgAddActivity> activityRef;

        @Override
        public void proceed() {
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
