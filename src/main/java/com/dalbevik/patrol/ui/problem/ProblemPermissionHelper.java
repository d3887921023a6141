/*
 * Drives runtime permission requests for ProblemDetailActivity for three features: camera alone,
 * camera with microphone, and microphone alone. Each request method first checks the current
 * grants and runs the feature at once if they are all held. Otherwise it either hands a rationale
 * callback to the activity or asks the system directly. onPermissionsResult later receives the
 * system's answer and routes it by request code 16, 17 or 18. Those codes and the permission
 * arrays are shared by the request sites, the callbacks and the result switch, so they must stay
 * in step. The helper keeps no state of its own.
 */
package com.dalbevik.patrol.ui.problem;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class ProblemPermissionHelper {
    /**
     * The same array instance is passed to the request and to the rationale check, so the denial
     * branch in onPermissionsResult asks about exactly the set that was requested.
     */
    private static final String[] CAMERA_PERMISSION = new String[]{Manifest.permission.CAMERA};
    /**
     * Both permissions go out in one request. hasPermissions must see both granted before
     * openCamera runs, so one missing grant sends the whole pair back through the request path.
     */
    private static final String[] CAMERA_AUDIO_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String[] AUDIO_PERMISSION = new String[]{Manifest.permission.RECORD_AUDIO};


    /**
     * Entry point for taking a photo. If the grant is held, takePhoto runs straight away. If a
     * rationale is due, the request goes through CameraPermissionCallback. Otherwise the system
     * dialog is shown with code 16, and its answer arrives in onPermissionsResult.
     */
    static void requestCameraPermission(ProblemDetailActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSION)) {
            // CAMERA 权限已经被授予
            activity.takePhoto();
        } else {
            // CAMERA 权限还没有被授予
            // 如果需要显示的话，提供额外的权限说明
            if (PermissionUtils.shouldShowRequestPermissionRationale( activity, CAMERA_PERMISSION)) {
                // The callback holds the activity only weakly, so a rationale prompt left open
                // does not keep a finished activity alive.
                PermissionRequest callback =new CameraPermissionCallback(activity);
                activity.requestCameraPermissionWithCallback(callback);

            } else {
                // 可以直接请求权限.
                ActivityCompat.requestPermissions(activity, CAMERA_PERMISSION, 16);
            }
        }
    }

    /**
     * Same three-way flow as requestCameraPermission, but it uses code 17 and runs openCamera when
     * both grants are held.
     */
    static void requestCameraAndAudioPermissions(ProblemDetailActivity activity){
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_AUDIO_PERMISSIONS)) {
            // CAMERA 和 RECORD_AUDIO 权限已经被授予
            activity.openCamera();
        } else {
            // CAMERA 或 RECORD_AUDIO 权限还没有被授予
            // 如果需要显示的话，提供额外的权限说明
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_AUDIO_PERMISSIONS)) {
                PermissionRequest callback =new CameraAudioPermissionCallback(activity);
                activity.requestRecordingPermission(callback);
            } else {
                // 可以直接请求权限.
                ActivityCompat.requestPermissions(activity, CAMERA_AUDIO_PERMISSIONS, 17);
            }
        }
    }

    /**
     * Same flow for the microphone alone, with code 18. When the grant is held, the voice input
     * mode is shown.
     */
    static void requestAudioPermission(ProblemDetailActivity activity){
        if (PermissionUtils.hasSelfPermissions(activity, AUDIO_PERMISSION)) {
            // RECORD_AUDIO 权限已经被授予
            activity.showVoiceInputMode();
        } else {
            // RECORD_AUDIO 权限还没有被授予
            // 如果需要显示的话，提供额外的权限说明
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, AUDIO_PERMISSION)) {
                PermissionRequest callback =new AudioPermissionCallback(activity);
                activity.requestRecordingPermissionWithCallback(callback);

            } else {
                // 可以直接请求权限.
                ActivityCompat.requestPermissions(activity, AUDIO_PERMISSION, 18);
            }
        }
    }

    /**
     * Rationale callback for code 16. proceed repeats the system request with the same code, so
     * the answer reaches the same switch case. cancel returns control to the activity through
     * requestCameraPermission. Both do nothing once the activity has been collected.
     */
    private static final class CameraPermissionCallback implements PermissionRequest {

        private final WeakReference<ProblemDetailActivity> activity;

        private CameraPermissionCallback(ProblemDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            final ProblemDetailActivity detailActivity = activity.get();
            // The weak reference is cleared once nothing else holds the activity; a permission
            // request needs a live activity, so the call is dropped.
            if (detailActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(detailActivity, CAMERA_PERMISSION, 16);

        }

        @Override
        public void cancel() {
            final ProblemDetailActivity detailActivity = activity.get();
            if (detailActivity == null) {
                return;
            }
            detailActivity.requestCameraPermission();
        }
    }

    /**
     * Rationale callback for code 17. proceed re-requests both permissions together, and cancel
     * goes back through requestCameraAndRecordingPermission.
     */
    private static final class CameraAudioPermissionCallback implements PermissionRequest {
        private final WeakReference<ProblemDetailActivity> activity;

        private CameraAudioPermissionCallback(ProblemDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            final ProblemDetailActivity detailActivity = activity.get();
            if (detailActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(detailActivity, CAMERA_AUDIO_PERMISSIONS, 17);
        }

        @Override
        public void cancel() {
            final ProblemDetailActivity detailActivity = activity.get();
            if (detailActivity == null) {
                return;
            }
            detailActivity.requestCameraAndRecordingPermission();
        }
    }

    /**
     * Rationale callback for code 18. proceed re-requests the microphone, and cancel goes back
     * through requestRecordPermission.
     */
    private static final class AudioPermissionCallback implements PermissionRequest {
        private final WeakReference<ProblemDetailActivity> activity;

        private AudioPermissionCallback(ProblemDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            final ProblemDetailActivity detailActivity = activity.get();
            if (detailActivity == null) {
                return;
            }
            ActivityCompat.requestPermissions(detailActivity, AUDIO_PERMISSION, 18);
        }

        @Override
        public void cancel() {
            final ProblemDetailActivity detailActivity = activity.get();
            if (detailActivity == null) {
                return;
            }
            detailActivity.requestRecordPermission();
        }
    }

    /**
     * Must be fed the system permission result. requestCode selects the feature, and codes other
     * than 16, 17 and 18 fall through the switch untouched. On a denial, a false rationale check
     * right after the refusal is taken to mean the user chose not to be asked again, which routes
     * to the matching Alt method. Otherwise the matching request method on the activity runs
     * again.
     */
    static void onPermissionsResult(ProblemDetailActivity activity, int requestCode, int[] grantResults){
        switch (requestCode) {
            case 16: {
                // 检查是否被授予权限.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // CAMERA 权限已经被授予
                    activity.takePhoto();
                } else {
                    // CAMERA 权限被拒绝
                    if(!PermissionUtils.shouldShowRequestPermissionRationale(activity,CAMERA_PERMISSION)) {
                        //已经选择了不再提醒
                        activity.requestCameraPermissionAlt();
                    } else {
                        activity.requestCameraPermission();
                    }
                }
            }break;
            case 17:{
                // 检查是否被授予权限.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // CAMERA 和 RECORD_AUDIO 权限已经被授予
                    activity.openCamera();
                } else {
                    // 权限被拒绝
                    if(!PermissionUtils.shouldShowRequestPermissionRationale(activity,CAMERA_AUDIO_PERMISSIONS)) {
                        //已经选择了不再提醒
                        activity.requestCameraAndRecordingPermissionAlt();
                    } else {
                        activity.requestCameraAndRecordingPermission();
                    }
                }
            }break;
            case 18:{
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        // RECORD_AUDIO 权限已经被授予
                        activity.showVoiceInputMode();
                    } else {
                        // RECORD_AUDIO 权限被拒绝
                        if(!PermissionUtils.shouldShowRequestPermissionRationale(activity,AUDIO_PERMISSION)) {
                            //已经选择了不再提醒
                            activity.requestRecordPermissionAlt();
                        }else{
                            activity.requestRecordPermission();
                        }
                    }
                }break;
        }
    }
}
