/*
 * Runs the camera permission flow for InviteCodeActivity. requestCamera starts the camera at once
 * if the permission is already held. If the platform says a rationale should be shown, it hands
 * the activity a request object to show one. Otherwise it asks for the permission directly with
 * request code 12. The activity must forward its permission results to handleRequestResult, which
 * starts the camera on a grant and tells a permanent refusal apart from a plain denial.
 */
package com.dalbevik.patrol.ui.order;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class InviteCodeCameraPermissions {
    /**
     * handleRequestResult reacts only to this code, so results from the activity's other
     * permission requests are ignored here.
     */
    private static final int REQUEST_CAMERA = 12;
    private static final String[] PERMISSION_CAMERA = new String[]{"android.permission.CAMERA"};

    static void requestCamera(InviteCodeActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, PERMISSION_CAMERA)) {
            activity.startCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_CAMERA)) {
            activity.showRationaleForCamera(new InviteCodeCameraPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSION_CAMERA, REQUEST_CAMERA);
        }
    }

    static void handleRequestResult(InviteCodeActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_CAMERA)) {
                    activity.onCameraNeverAskAgain();
                } else {
                    activity.onCameraDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class InviteCodeCameraPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so the rationale request does not keep a finished activity alive; proceed
         * and cancel do nothing once it is gone.
         */
        private final WeakReference<InviteCodeActivity> activityRef;

        private InviteCodeCameraPermissionRequest(InviteCodeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InviteCodeActivity cameraActivity = this.activityRef.get();
            if (cameraActivity == null){
                return;
            }else {
                // Proceeding uses the same request code, so the answer comes back through
                // handleRequestResult.
                ActivityCompat.requestPermissions(cameraActivity, PERMISSION_CAMERA, REQUEST_CAMERA);
            }
        }

        @Override
        public void cancel() {
            InviteCodeActivity cameraActivity = this.activityRef.get();
            if (cameraActivity == null){
                return;
            }else {
                cameraActivity.onCameraDenied();
            }
        }
    }

}
