/*
 * Runs the splash screen's storage-permission step. checkStoragePermission goes to the update
 * check when both storage permissions are held; otherwise it shows the rationale dialog or asks
 * the system directly. onStoragePermissionResult handles the system's answer under request code
 * 29. The rationale dialog receives a callback that holds the activity only weakly.
 */
package com.dalbevik.patrol.ui.activity;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class StoragePermissionHelper {

    static final int PERMISSIONS_REQUEST_STORAGE = 29;

    /**
     * The checks below read both entries by index, write at 0 and read at 1.
     */
    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    static void checkStoragePermission(SplashActivity activity) {

        String[] params = storagePermissions;
        // hasSelfPermissions (Context, permissions) and shouldShowRequestPermissionRationale (activity, each permission)
        // are different checks. The result of the second decides whether the rationale dialog is
        // shown before asking.
        if (PermissionUtils.hasSelfPermissions((Context) activity, params)) {
            activity.checkAppUpdate();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, params[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, params[1])) {
            activity.showPermissionRationale(new WeakPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, params, PERMISSIONS_REQUEST_STORAGE);
        }
    }

    static void onStoragePermissionResult(SplashActivity activity,
                                          int requestCode,
                                          int[] grantResults) {

        // Results for any other request code are ignored.
        if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
            // Every requested permission must be granted to continue.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.checkAppUpdate();
            } else {
                String[] params = storagePermissions;
                boolean denied = (ActivityCompat.shouldShowRequestPermissionRationale(activity, params[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, params[1]));
                // Both branches end in the same dialog, since showPermanentDenialDialog calls
                // showPermissionDeniedDialog.
                if (!denied) {
                    activity.showPermanentDenialDialog();
                } else {
                    activity.showPermissionDeniedDialog();
                }
            }
        }
    }

    /**
     * Lets the rationale dialog continue or abandon the request without keeping the activity
     * reachable. If the activity has been collected, both methods do nothing.
     */
    private static final class WeakPermissionCallback implements PermissionRequest {

        private final WeakReference<SplashActivity> activityRef;

        @Override
        public void proceed() {

            SplashActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Asks the system for both permissions. The answer comes back through the activity's
            // onRequestPermissionsResult to onStoragePermissionResult.
            ActivityCompat.requestPermissions(activity,
                    storagePermissions,
                    PERMISSIONS_REQUEST_STORAGE);
        }

        @Override
        public void cancel() {

            SplashActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Declining shows the denied dialog with its settings, exit and retry choices.
            activity.showPermissionDeniedDialog();
        }

        private WeakPermissionCallback(SplashActivity activity) {

            this.activityRef = new WeakReference<>(activity);
        }
    }

}
