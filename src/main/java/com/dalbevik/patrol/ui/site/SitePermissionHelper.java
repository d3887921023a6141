/*
 * Runs the runtime permission flow for SiteAddActivity: camera access before QR scanning, and fine
 * location before Bluetooth scanning. Camera requests use code 20 and location requests use 19,
 * and handlePermissionResult must see the same codes to route grant results back. When the camera
 * rationale is due, the activity gets a callback that holds it only weakly.
 */
package com.dalbevik.patrol.ui.site;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class SitePermissionHelper {

    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };

    static void requestCameraPermission(SiteAddActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, CAMERA_PERMISSIONS)) {
            activity.startQrScan();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS[0])) {
            activity.requestCameraPermissionWithCallback(new WeakPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 20);
        }
    }


    static void requestLocationPermission(SiteAddActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, LOCATION_PERMISSIONS)) {
            activity.startBluetoothScan();
        } else {
            // Location has no rationale branch; a denial simply leaves Bluetooth scanning
            // unstarted.
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 19);
        }

    }

    static void handlePermissionResult(SiteAddActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 20) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startQrScan();
            } else {
                // If the camera is denied but a rationale is still allowed, start the camera flow
                // again through the activity. If it is denied with no rationale, as after a
                // permanent refusal, show the tip instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS[0])) {
                    activity.requestCameraPermission();
                } else {
                    activity.showCameraPermissionTip();
                }
            }
        } else if (requestCode == 19) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startBluetoothScan();
            }
        }
    }

    /**
     * The weak reference keeps the pending request from holding the activity alive; once the
     * activity is collected, proceed and cancel do nothing.
     */
    private static final class WeakPermissionCallback implements PermissionRequest {

        private final WeakReference<SiteAddActivity> activityRef;

        private WeakPermissionCallback(SiteAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SiteAddActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            ActivityCompat.requestPermissions(activity, SitePermissionHelper.CAMERA_PERMISSIONS, 20);
        }

        @Override
        public void cancel() {
            SiteAddActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Cancel hands control back to the activity's requestCameraPermission.
            activity.requestCameraPermission();
        }
    }
}
