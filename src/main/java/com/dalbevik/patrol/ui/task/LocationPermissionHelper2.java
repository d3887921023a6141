/*
 * Opens the location picker of TaskTempEditActivity only once fine location access is granted.
 * requestLocationPermission opens the picker at once if access is already held. Otherwise it
 * either hands the activity a PermissionCallback so it can show its own rationale, or asks the
 * system directly. handlePermissionResult must be fed the activity's permission result and reacts
 * only to this helper's request code, opening the picker or showing one of two denial messages.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * 申请获取定位权限处理类
 */
final class LocationPermissionHelper2 {

    /**
     * Both request paths use this code, so handlePermissionResult can pick out its own reply and
     * ignore results for any other code.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 31;
    private static final String[] LOCATION_PERMISSIONS = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION};


    static void requestLocationPermission(TaskTempEditActivity taskTempEditActivity) {
        if (PermissionUtils.hasSelfPermissions((Context) taskTempEditActivity, LOCATION_PERMISSIONS)) {
            taskTempEditActivity.openLocationPicker();
        } else {
            // Here the activity shows its rationale first and later calls proceed or cancel on the
            // callback, instead of the system dialog opening straight away.
            if (PermissionUtils.shouldShowRequestPermissionRationale(taskTempEditActivity, LOCATION_PERMISSIONS)) {
                taskTempEditActivity.requestLocationPermission(new PermissionCallback(taskTempEditActivity));
            } else {
                ActivityCompat.requestPermissions(taskTempEditActivity, LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    static void handlePermissionResult(TaskTempEditActivity taskTempEditActivity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (PermissionUtils.verifyPermissions(grantResults)) {// 同意了权限申请
                taskTempEditActivity.openLocationPicker();
            } else {
                // The rationale check runs after the denial, so it reflects the answer just given;
                // that is what separates the two denial messages.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(taskTempEditActivity, LOCATION_PERMISSIONS)) {// 拒绝(不再提示)
                    taskTempEditActivity.showLocationPermissionHint();
                } else {// 拒绝
                    taskTempEditActivity.showLocationPermissionTip();
                }
            }
        }
    }

    private static final class PermissionCallback implements PermissionRequest {

        /**
         * Held weakly so a rationale still waiting for an answer does not keep the activity alive.
         */
        private final WeakReference<TaskTempEditActivity> activityRef;

        private PermissionCallback(TaskTempEditActivity taskTempEditActivity) {
            activityRef = new WeakReference<TaskTempEditActivity>(taskTempEditActivity);
        }

        @Override
        public void proceed() {
            TaskTempEditActivity taskTempEditActivity = activityRef.get();
            // If the activity is already gone when the user answers the rationale, the answer is
            // dropped.
            if (taskTempEditActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(taskTempEditActivity,
                    LOCATION_PERMISSIONS,
                    REQUEST_LOCATION_PERMISSION);
        }

        @Override
        public void cancel() {
            TaskTempEditActivity taskTempEditActivity = activityRef.get();
            if (taskTempEditActivity == null) {
                return;
            }
            taskTempEditActivity.showLocationPermissionTip();
        }
    }


}
