/*
 * Routes TaskTempPatrolActivity's requests for ACCESS_FINE_LOCATION under request code 32.
 * requestLocation runs the activity's own requestLocation, shows a position dialog holding a
 * callback object, or asks the system directly, depending on two permission checks. handleRequestResult
 * must receive the activity's permission results; it either resumes locating or shows one of two
 * messages. The nested callback holds the activity weakly and returns early once the activity has
 * been collected.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class TaskTempPatrolLocationPermission {

    private static final String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    static void requestLocation(TaskTempPatrolActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            // This calls the activity's instance method of the same name, not the static method
            // here, so there is no recursion.
            activity.requestLocation();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
            activity.showPositionDialog(new TaskTempPatrolLocationPermissionRequest(activity));
        } else {
            // Code 32 must match the value checked in handleRequestResult and the value the nested
            // callback sends.
            ActivityCompat.requestPermissions(activity, locationPermissions, 32);
        }
    }

    static void handleRequestResult(TaskTempPatrolActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 32) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.requestLocation();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermissions[0])) {
                activity.showLocationHint();
            } else {
                activity.showLocationTip();
            }
        }
    }

    private static final class TaskTempPatrolLocationPermissionRequest implements PermissionRequest {

        private final WeakReference<TaskTempPatrolActivity> activityRef;

        @Override
        public void proceed() {
            final TaskTempPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, locationPermissions, 32);
        }

        @Override
        public void cancel() {
            final TaskTempPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Cancelling ends at showLocationTip, the same message as the last branch of
            // handleRequestResult.
            activity.showLocationTip();
        }

        private TaskTempPatrolLocationPermissionRequest (TaskTempPatrolActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

}
