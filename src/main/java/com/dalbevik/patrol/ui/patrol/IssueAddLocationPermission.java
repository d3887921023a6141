/*
 * Routes IssueAddActivity's requests for ACCESS_FINE_LOCATION down one of three paths and turns
 * the answer that comes back under request code 13 into the next step. requestLocation calls
 * locate at once, shows a position tip that carries a callback object, or asks the system
 * directly, depending on two permission checks. The activity must pass its permission results to
 * handleRequestResult, which calls locate or shows one of two tips. The nested callback holds the
 * activity only weakly, so confirming or cancelling the tip after the activity is collected does
 * nothing.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class IssueAddLocationPermission {

    private static final String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void requestLocation(IssueAddActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.locate();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
            activity.showPositionRationale(new IssueAddLocationPermissionRequest(activity));
        } else {
            // Code 13 must match both the check in handleRequestResult and the code the nested
            // callback sends; changing only one leaves the result unhandled.
            ActivityCompat.requestPermissions(activity, locationPermissions, 13);
        }
    }

    static void handleRequestResult(IssueAddActivity activity, int requestCode, int[] grantResults) {
        // Results under any other code are ignored, so the activity can pass every result through
        // here.
        if (requestCode == 13) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.locate();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
                activity.showPositionErrorTip();
            } else {
                activity.showPositionTip();
            }
        }
    }

    private static final class IssueAddLocationPermissionRequest implements PermissionRequest {

        private final WeakReference<IssueAddActivity> activityRef;

        @Override
        public void proceed() {
            final IssueAddActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, locationPermissions, 13);
        }

        @Override
        public void cancel() {
            final IssueAddActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showPositionTip();
        }

        private IssueAddLocationPermissionRequest (IssueAddActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

}
