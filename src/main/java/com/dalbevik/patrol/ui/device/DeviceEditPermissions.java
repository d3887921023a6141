/*
 * Gates DeviceEditActivity's QR scan and location picker behind the camera and fine-location
 * runtime permissions. requestCamera and requestLocation run the action at once if the permission
 * is held. Otherwise they pass a PermissionRequest to the activity's rationale dialog, or ask the
 * system directly with request code 2 (camera) or 3 (location). onPermissionResult must receive
 * the activity's permission results; it matches those codes and either runs the action or shows
 * the matching denial dialog.
 */
package com.dalbevik.patrol.ui.device;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class DeviceEditPermissions {
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * startQrScan runs here only if camera is already granted; otherwise it waits for
     * onPermissionResult or the rationale's proceed.
     */
    static void requestCamera(@NonNull DeviceEditActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, CAMERA_PERMISSIONS)) {
            target.startQrScan();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                target.showCameraRationale(new CameraPermissionRequest(target));
            } else {
                // Code 2 must match case 2 in onPermissionResult and
                // CameraPermissionRequest.proceed; location uses 3 the same way.
                ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, 2);
            }
        }
    }

    static void requestLocation(@NonNull DeviceEditActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.openLocationPicker();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                target.showLocationRationale(new LocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, 3);
            }
        }
    }

    /**
     * Only codes 2 and 3 are handled; verifyPermissions needs every grant entry granted before the
     * action runs.
     */
    static void onPermissionResult(@NonNull DeviceEditActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startQrScan();
                } else {
                    // A false rationale flag after a denial means the system will not ask again,
                    // so the permanently-denied dialog is shown; otherwise the plain denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                        target.showCameraPermissionPermanentlyDenied();
                    } else {
                        target.showCameraPermissionDenied();
                    }
                }
                break;
            }
            case 3: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openLocationPicker();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                        target.showLocationPermissionPermanentlyDenied();
                    } else {
                        target.showLocationPermissionDenied();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Given to the rationale dialog: proceed re-requests with code 2, and cancel shows the denied
     * dialog. The activity is held weakly, and both methods return silently once it has been
     * collected.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceEditActivity> weakTarget;

        private CameraPermissionRequest(DeviceEditActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            DeviceEditActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, 2);
        }

        @Override
        public void cancel() {
            DeviceEditActivity target = weakTarget.get();
            if (target == null) return;
            target.showCameraPermissionDenied();
        }
    }

    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceEditActivity> weakTarget;

        private LocationPermissionRequest(DeviceEditActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            DeviceEditActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, 3);
        }

        @Override
        public void cancel() {
            DeviceEditActivity target = weakTarget.get();
            if (target == null) return;
            target.showLocationPermissionDenied();
        }
    }
}
