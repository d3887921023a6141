/*
 * Each entry point starts from the permission state. startLocatingWithPermissionCheck calls
 * startLocating when the permission is held. When a rationale is due, it passes a
 * StartLocatingPermissionRequest to the activity's tip so the user can proceed or cancel.
 * Otherwise it asks the system. The system's answer comes back through onRequestPermissionsResult
 * with code 0.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Routes GpsPatrolActivity's request for ACCESS_FINE_LOCATION (request code 0), in the shape of
 * the helper PermissionsDispatcher generates: startLocatingWithPermissionCheck locates at once when
 * the permission is held, shows the rationale with a callback, or asks the system directly;
 * onRequestPermissionsResult resumes with startLocating or shows one of the two tips.
 */
final class GpsPatrolActivityPermissionsDispatcher {

    /**
     * onRequestPermissionsResult acts only on this code and ignores any other.
     */
    private static final int REQUEST_STARTLOCATING = 0;

    private static final String[] PERMISSION_STARTLOCATING = {Manifest.permission.ACCESS_FINE_LOCATION};

    private GpsPatrolActivityPermissionsDispatcher() {
    }

    static void startLocatingWithPermissionCheck(GpsPatrolActivity target) {
        if (PermissionUtils.hasSelfPermissions((Context) target, PERMISSION_STARTLOCATING)) {
            target.startLocating();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATING[0])) {
            target.showLocatingTipWithCallback(new StartLocatingPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATING, REQUEST_STARTLOCATING);
        }
    }

    static void onRequestPermissionsResult(GpsPatrolActivity target, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_STARTLOCATING) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.startLocating();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATING[0])) {
                target.showLocatingTipAgain();
            } else {
                target.showLocatingTip();
            }
        }
    }

    /**
     * The weak reference keeps the tip's callback from holding a destroyed activity. If the
     * activity is gone, proceed and cancel do nothing.
     */
    private static final class StartLocatingPermissionRequest implements PermissionRequest {
        private final WeakReference<GpsPatrolActivity> weakTarget;

        private StartLocatingPermissionRequest(GpsPatrolActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            GpsPatrolActivity target = weakTarget.get();
            if (target == null) return;
            // This sends the same request with code 0, so the answer is handled by
            // onRequestPermissionsResult like a direct ask.
            ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATING, REQUEST_STARTLOCATING);
        }

        @Override
        public void cancel() {
            GpsPatrolActivity target = weakTarget.get();
            if (target == null) return;
            // Cancelling the rationale shows the same tip as an ordinary denial.
            target.showLocatingTip();
        }
    }
}
