/*
 * Routes SitePatrolActivity's requests for ACCESS_FINE_LOCATION, using request code 25.
 * requestLocation calls startLocating at once, shows a location tip holding a callback object, or
 * asks the system directly, depending on two permission checks. handleRequestResult must receive the
 * activity's permission results; it resumes with startLocating or shows one of two messages. The
 * nested callback holds the activity only weakly, so it does nothing once the activity has been
 * collected.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class SitePatrolLocationPermission {

    private static final String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void requestLocation(SitePatrolActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.startLocating();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
            activity.showLocationTipWithCallback(new SitePatrolLocationPermissionRequest(activity));
        } else {
            // Code 25 is also what handleRequestResult matches and what the nested callback sends;
            // all three must stay equal.
            ActivityCompat.requestPermissions(activity, locationPermissions, 25);
        }
    }

    static void handleRequestResult(SitePatrolActivity activity, int requestCode, int[] grantResults) {
        // Results for other request codes fall through untouched, so every result can be passed
        // here safely in any order.
        if (requestCode == 25) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startLocating();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
                activity.showLocationHint();
            } else {
                activity.showLocationTip();
            }
        }
    }

    private static final class SitePatrolLocationPermissionRequest implements PermissionRequest {

        private final WeakReference<SitePatrolActivity> activityRef;

        @Override
        public void proceed() {
            final SitePatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, locationPermissions, 25);
        }

        @Override
        public void cancel() {
            final SitePatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Cancelling leads to the same showLocationTip as the last branch of
            // handleRequestResult.
            activity.showLocationTip();
        }

        private SitePatrolLocationPermissionRequest (SitePatrolActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

}
