/*
 * Decides how to reach the camera for a PhotoPickActivity. requestCamera opens it at once when
 * CAMERA is already granted; otherwise it either asks the activity to explain the request through
 * a PermissionCallback or requests the permission directly with request code 0. The activity must
 * pass its permission result to onCameraPermissionResult. That method acts only on code 0, then
 * opens the camera or picks one of the two denial messages.
 */
package com.dalbevik.libs.activity;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 相机权限的申请与结果处理
 */
final class CameraPermissionHelper {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    static void requestCamera(PhotoPickActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSIONS)) {
            // 已有相机权限，直接打开相机
            activity.openCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
            // 向用户说明申请权限的原因
            activity.requestCameraPermission(new PermissionCallback(activity));
        } else {
            // 申请权限
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
        }
    }

    static void onCameraPermissionResult(PhotoPickActivity activity, int requestCode, int[] grantResults) {
        // Request code 0 must match the code used by both requestPermissions calls; results with
        // any other code are ignored.
        if (requestCode == 0) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.openCamera();
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSIONS)) {
                // Reached when the grant failed and the system no longer reports a rationale to
                // show.
                activity.showCameraPermissionRationale();
            } else {
                activity.showCameraPermissionDenied();
            }
        }
    }

    private static final class PermissionCallback implements PermissionRequest {

        /**
         * Held weakly so a pending rationale callback does not keep the activity alive; proceed
         * and cancel do nothing once it has been collected.
         */
        private final WeakReference<PhotoPickActivity> activity;

        private PermissionCallback(PhotoPickActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            PhotoPickActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
        }

        @Override
        public void cancel() {
            PhotoPickActivity activity = this.activity.get();
            if (activity == null) {
                return;
            }
            activity.showCameraPermissionDenied();
        }
    }

}
