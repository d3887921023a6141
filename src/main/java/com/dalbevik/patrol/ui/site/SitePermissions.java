/*
 * Obtains location and phone-state permissions for the inspection-add screen. checkPermissions
 * starts location at once if both are granted. Otherwise it shows the activity's rationale through
 * a PermissionCallback, or asks the system directly. onPermissionResult handles the system's
 * answer for request code 24: it starts location on a grant and picks one of two messages on a
 * denial.
 */
package com.dalbevik.patrol.ui.site;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class SitePermissions {

    /**
     * The order matters, because indices 0 and 1 are each checked for a rationale below.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    static void checkPermissions(SiteInspectionAddActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.startLocation();
            return;
        }
        if ((ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSIONS[1]))) {
            target.requestPositionPermission(new PermissionCallback(target));
        } else {
            // Request code 24 must match the check in onPermissionResult and the one in
            // PermissionCallback.
            ActivityCompat.requestPermissions(target, PERMISSIONS, 24);
        }
    }

    static void onPermissionResult(SiteInspectionAddActivity target, int requestCode, int[] grantResults) {
        if (requestCode != 24) {
            return;
        }
        // Check if the permission is granted or not.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            // Permission Granted
            target.startLocation();
        } else {
            // Permission Denied
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSIONS[1]))) {
                // After a denial with no rationale to show, Android will not ask again, so the tip
                // is shown instead of the hint.
                target.showPositionTip();
            } else {
                target.showPositionHint();
            }
        }
    }

    private static final class PermissionCallback implements PermissionRequest {
        /**
         * A weak reference lets the activity be collected while the rationale is pending; proceed
         * and cancel do nothing once it is gone.
         */
        private final WeakReference<SiteInspectionAddActivity> activityRef;

        private PermissionCallback(SiteInspectionAddActivity target) {
            this.activityRef = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SiteInspectionAddActivity target = activityRef.get();
            if (target == null) {
                return;
            }

            ActivityCompat.requestPermissions(target, PERMISSIONS, 24);
        }

        @Override
        public void cancel() {
            SiteInspectionAddActivity target = activityRef.get();
            if (target == null) {
                return;
            }

            // Declining the rationale shows the same hint as a denial that can still be asked
            // again.
            target.showPositionHint();
        }
    }
}
