/*
 * Runs the runtime-permission flow for three actions of SiteEditActivity: a Bluetooth scan and a
 * location picker, which both need fine location, and a QR scan, which needs the camera. Each
 * request method runs the action at once if the permission is already held. When the system says a
 * rationale is due, it hands the activity a PermissionRequest so the activity can show an
 * explanation. Otherwise it asks the system directly under its own request code. The activity's
 * permission-result callback must pass its results to onPermissionsResult, which maps the code
 * back to the action on a grant or to a hint on a denial.
 */
package com.dalbevik.patrol.ui.site;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Runtime permission handling for {@link SiteEditActivity}.
 */
final class SitePermissions2 {
    /**
     * The scan request and LocationPermissionRequest both use this array, and its first entry is
     * the one checked for a rationale.
     */
    private static final String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION };
    private static final String[] cameraPermissions = { Manifest.permission.CAMERA };
    /**
     * Holds the same permission as locationPermissions, but requests made with it use code 23, so
     * a grant opens the location picker instead of starting the scan.
     */
    private static final String[] fallbackLocationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Code 21 links the system's answer to this flow in onPermissionsResult, while requestCamera
     * uses 22 and requestFallbackLocation uses 23.
     */
    static void requestLocation(SiteEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.startBluetoothScan();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
            activity.showLocationPermission(new LocationPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, 21);
        }
    }

    static void requestCamera(SiteEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.scanQrCode();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
            activity.showCameraPermission(new CameraPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 22);
        }
    }

    static void requestFallbackLocation(SiteEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, fallbackLocationPermissions)) {
            activity.openLocationPicker();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, fallbackLocationPermissions[0])) {
            activity.showLocationPermission(new BackupLocationPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, fallbackLocationPermissions, 23);
        }
    }

    /**
     * Codes other than 21, 22 and 23 fall through the switch and are ignored.
     */
    static void onPermissionsResult(SiteEditActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 21:
                // After a denial, a false rationale flag means the system will not ask again, so
                // the hint for that case is shown, while a true flag gets the ordinary hint.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startBluetoothScan();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) { //用户拒绝权限并勾选了不再提示
                    activity.showLocationHintAgain();
                } else {
                    activity.showLocationHint();
                }
                break;

            case 22:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.scanQrCode();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) { //用户拒绝权限并勾选了不再提示
                    activity.showCameraHintAgain();
                } else {
                    activity.showCameraHint();
                }
                break;

            case 23:
                // Denials are handled as for code 21, because the picker needs the same
                // permission.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openLocationPicker();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, fallbackLocationPermissions[0])) { //用户拒绝权限并勾选了不再提示
                    activity.showLocationHintAgain();
                } else {
                    activity.showLocationHint();
                }
                break;
        }
    }


    /**
     * The activity keeps this object while it shows its explanation. The weak reference lets a
     * destroyed activity be collected, and both callbacks then return without doing anything.
     */
    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<SiteEditActivity> activityRef;

        private LocationPermissionRequest(SiteEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Reuses code 21, so the answer goes through the same case as a direct request.
            ActivityCompat.requestPermissions(activity, locationPermissions, 21);
        }

        @Override
        public void cancel() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Declining the explanation shows the ordinary hint, not the one for a permanent
            // denial.
            activity.showLocationHint();
        }
    }

    /**
     * Follows the same pattern for the camera, with code 22 and the camera hint.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {
        private final WeakReference<SiteEditActivity> activityRef;

        private CameraPermissionRequest(SiteEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            ActivityCompat.requestPermissions(activity, cameraPermissions, 22);
        }

        @Override
        public void cancel() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.showCameraHint();
        }
    }

    private static final class BackupLocationPermissionRequest implements PermissionRequest {
        private final WeakReference<SiteEditActivity> activityRef;

        private BackupLocationPermissionRequest(SiteEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Code 23 makes a grant open the picker, and cancel shares the location hint with the
            // scan flow.
            ActivityCompat.requestPermissions(activity, fallbackLocationPermissions, 23);
        }

        @Override
        public void cancel() {
            SiteEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.showLocationHint();
        }
    }

}
