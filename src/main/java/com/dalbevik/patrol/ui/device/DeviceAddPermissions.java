/*
 * Gates DeviceAddActivity's QR scanner and site-location screen behind the camera and
 * fine-location runtime permissions. requestCamera and requestLocation run the action at once if
 * the permission is held. Otherwise they hand the activity a PermissionRequest for a rationale
 * prompt, or ask the system directly with request code 0 (camera) or 1 (location). The activity
 * must pass its permission results to onPermissionResult, which matches those same codes and
 * either runs the action or calls one of the activity's follow-up methods.
 */
package com.dalbevik.patrol.ui.device;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class DeviceAddPermissions {
    /**
     * Single-permission arrays, because the PermissionUtils checks and requestPermissions all take
     * arrays; the same array is used when asking and when re-checking the rationale after a
     * result.
     */
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The scanner opens only on this call or later from onPermissionResult; when a rationale is
     * due, nothing is requested until the prompt's PermissionRequest.proceed runs.
     */
    static void requestCamera(@NonNull DeviceAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, CAMERA_PERMISSIONS)) {
            target.openScanner();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                target.requestCameraPermission(new CameraPermissionRequest(target));
            } else {
                // Code 0 must match case 0 in onPermissionResult and the code in
                // CameraPermissionRequest.proceed; location uses 1 the same way in all three
                // places.
                ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, 0);
            }
        }
    }

    static void requestLocation(@NonNull DeviceAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.openSiteLocation();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                target.requestPositionPermission(new LocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, 1);
            }
        }
    }

    /**
     * verifyPermissions needs each grant entry to be granted before the action runs; any request
     * code other than 0 or 1 falls to the default branch and does nothing.
     */
    static void onPermissionResult(@NonNull DeviceAddActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openScanner();
                } else {
                    // After a denial, a false rationale flag means the system will not show the
                    // dialog again, which selects the no-argument requestCameraPermission
                    // overload; otherwise requestCameraPermissionAgain runs.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, CAMERA_PERMISSIONS)) {
                        target.requestCameraPermission();
                    } else {
                        target.requestCameraPermissionAgain();
                    }
                }
                break;
            }
            case 1: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openSiteLocation();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                        target.requestPositionPermission();
                    } else {
                        target.requestPositionPermissionAgain();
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
     * proceed repeats the system request with code 0, and cancel takes the same path as a denial;
     * the activity is held weakly, so both methods return silently once it has been collected.
     */
    private static final class CameraPermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceAddActivity> weakTarget;

        private CameraPermissionRequest(DeviceAddActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            DeviceAddActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, CAMERA_PERMISSIONS, 0);
        }

        @Override
        public void cancel() {
            DeviceAddActivity target = weakTarget.get();
            if (target == null) return;
            target.requestCameraPermissionAgain();
        }
    }

    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<DeviceAddActivity> weakTarget;

        private LocationPermissionRequest(DeviceAddActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            DeviceAddActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, 1);
        }

        @Override
        public void cancel() {
            DeviceAddActivity target = weakTarget.get();
            if (target == null) return;
            target.requestPositionPermissionAgain();
        }
    }
}
