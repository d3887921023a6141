/*
 * Routes SitePatrolActivity's requests for ACCESS_FINE_LOCATION, using request code 25.
 * requestLocation calls startLocating at once, shows a location tip holding a callback object, or
 * asks the system directly, depending on two b_2.a checks. handleRequestResult must receive the
 * activity's permission results; it resumes with startLocating or shows one of two messages. The
 * nested callback holds the activity only weakly, so it does nothing once the activity has been
 * collected.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import g.a.a_2;
import g.a.b_2;

import java.lang.ref.WeakReference;

final class SitePatrolLocationPermission {

    private static final String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void requestLocation(SitePatrolActivity activity) {
        if (b_2.a((Context) activity, locationPermissions)) {
            activity.startLocating();
        } else if (b_2.a(activity, locationPermissions)) {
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
            if (b_2.a(grantResults)) {
                activity.startLocating();
            } else if (!b_2.a(activity, locationPermissions)) {
                activity.showLocationHint();
            } else {
                activity.showLocationTip();
            }
        }
    }

    private static final class SitePatrolLocationPermissionRequest implements a_2 {

        private final WeakReference<SitePatrolActivity> activityRef;

        @Override
        public void a() {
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
