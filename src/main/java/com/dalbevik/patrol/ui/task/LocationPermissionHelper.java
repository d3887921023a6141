/*
 * Runs the location permission step in front of TaskAddTempFragment's location picker, always with
 * ACCESS_FINE_LOCATION and request code 30. requestLocationPermission opens the picker when the
 * hasSelfPermissions check passes. When the second check passes, it shows the fragment's rationale dialog
 * with a callback. Otherwise it requests the permission directly. handleLocationPermissionResult
 * maps a code-30 result to the picker, the never-ask handler or the denied handler.
 */
package com.dalbevik.patrol.ui.task;

import android.app.Activity;
import android.content.Context;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class LocationPermissionHelper {
    static void requestLocationPermission(TaskAddTempFragment frag) {
        if (PermissionUtils.hasSelfPermissions((Context) frag.getActivity(), LOCATION_PERMISSIONS)) {
            frag.openLocationPicker();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale((Activity) frag.getActivity(), LOCATION_PERMISSIONS)) {
            frag.showLocationRationale(new LocationPermissionCallback(frag));
        } else {
            // Code 30 matches REQUEST_LOCATION_PERMISSION, the only code
            // handleLocationPermissionResult reacts to.
            frag.requestPermissions(LOCATION_PERMISSIONS, 30);
        }
    }

    static void handleLocationPermissionResult(TaskAddTempFragment frag, int requestCode, int[] grantResults) {
        if (requestCode == 30) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                frag.openLocationPicker();
            } else if(!PermissionUtils.shouldShowRequestPermissionRationale((Activity) frag.getActivity(), LOCATION_PERMISSIONS)) {
                frag.onLocationPermissionNeverAsk();
            } else {
                frag.onLocationPermissionDenied();
            }
        }
    }

    private static final int REQUEST_LOCATION_PERMISSION = 30;
    private static final String[] LOCATION_PERMISSIONS = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private static final class LocationPermissionCallback implements PermissionRequest {
        /**
         * A weak reference, so a pending rationale dialog does not keep the fragment alive. Both
         * callbacks do nothing once it has been collected.
         */
        private final WeakReference<TaskAddTempFragment> activityRef;

        private LocationPermissionCallback(TaskAddTempFragment fragment) {
            this.activityRef = new WeakReference<>(fragment);
        }

        /**
         * Repeats the permission request with the same code, so the outcome flows into
         * handleLocationPermissionResult.
         */
        @Override
        public void proceed() {
            TaskAddTempFragment frag = activityRef.get();
            if (frag == null) return;
            String[] perms = LOCATION_PERMISSIONS;
            frag.requestPermissions(perms, REQUEST_LOCATION_PERMISSION);
        }

        @Override
        public void cancel() {
            // Dismissing the rationale is treated the same as a denial.
            TaskAddTempFragment frag = activityRef.get();
            if (frag == null) return;
            frag.onLocationPermissionDenied();
        }
    }
}
