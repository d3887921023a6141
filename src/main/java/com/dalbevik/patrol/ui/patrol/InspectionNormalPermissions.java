/*
 * Gates the camera, camera-plus-microphone and microphone actions of
 * InspectionPatrolNormalActivity behind runtime permissions. Each request method runs the action
 * at once when the permissions are held. Otherwise it either hands the activity a
 * PermissionRequest so it can explain first, or asks the system directly with request code 9, 10
 * or 11. The activity must forward its permission results to onRequestPermissionsResult, which
 * matches those same codes and either runs the action or calls one of two hint methods. The nested
 * request classes reissue the system request on proceed and show the hint on cancel.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class InspectionNormalPermissions {

    /**
     * Permission groups shared by the request methods, the result handler and the nested requests;
     * the index 0 and 1 lookups below rely on this order.
     */
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    private static final String[] cameraAudioPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    private static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO};

    static void requestCamera(InspectionPatrolNormalActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.takePhoto();
        } else {
            // True when the user has denied before without blocking further prompts, so the
            // activity gets a PermissionRequest and decides when to continue through proceed or
            // cancel.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
                activity.requestCameraPermission(new NormalCameraRequest(activity));
            } else {
                // Code 9 must equal the case in onRequestPermissionsResult and the one in
                // NormalCameraRequest.proceed, or a grant never reaches takePhoto.
                ActivityCompat.requestPermissions(activity, cameraPermissions, 9);
            }
        }
    }

    static void requestCameraAudio(InspectionPatrolNormalActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraAudioPermissions)) {
            activity.startCameraActivity();
        } else {
            // Either permission qualifying for a rationale is enough to route through the
            // activity's explanation first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1])) {
                activity.requestCameraRecordingPermission(new NormalCameraAudioRequest(activity));
            } else {
                ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 10);
            }
        }
    }

    static void requestAudio(InspectionPatrolNormalActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, audioPermissions)) {
            activity.startVoiceAddActivity();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                activity.requestRecordingPermission(new NormalAudioRequest(activity));
            } else {
                ActivityCompat.requestPermissions(activity, audioPermissions, 11);
            }
        }
    }

    /**
     * verifyPermissions checks grantResults as a whole, so for code 10 both camera and audio must
     * be granted; any other request code falls through the switch untouched.
     */
    static void onRequestPermissionsResult(InspectionPatrolNormalActivity activity, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.takePhoto();
                } else {
                    // After a denial, a false rationale answer means the system will not prompt
                    // again, so the denied-variant hint is shown; otherwise the ordinary hint is
                    // shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
                        activity.showCameraHintOnDenied();
                    } else {
                        activity.showCameraHint();
                    }
                }
                break;
            case 10:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCameraActivity();
                } else {
                    // Same split as the camera case, but the ordinary hint is chosen if either
                    // permission still allows a rationale.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1]))) {
                        activity.showCameraRecordingHintOnDenied();
                    } else {
                        activity.showCameraRecordingHint();
                    }
                }
                break;
            case 11:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startVoiceAddActivity();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                        activity.showRecordingHintOnDenied();
                    } else {
                        activity.showRecordingHint();
                    }
                }
                break;
        }
    }

    /**
     * Handed to the activity while it explains the camera need; it holds the activity weakly so a
     * pending request does not keep a finished activity in memory.
     */
    private static final class NormalCameraRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolNormalActivity> activityRef;

        private NormalCameraRequest(InspectionPatrolNormalActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            // If the activity has been collected, proceed does nothing and no request is sent.
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, cameraPermissions, 9);
        }

        @Override
        public void cancel() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Declining the explanation ends in the same hint as a denial that can still be
            // retried.
            activity.showCameraHint();
        }
    }

    private static final class NormalAudioRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolNormalActivity> activityRef;

        private NormalAudioRequest(InspectionPatrolNormalActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Same code 11 as requestAudio, so the result lands in the audio case.
            ActivityCompat.requestPermissions(activity, audioPermissions, 11);
        }

        @Override
        public void cancel() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showRecordingHint();
        }
    }

    private static final class NormalCameraAudioRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolNormalActivity> activityRef;

        private NormalCameraAudioRequest(InspectionPatrolNormalActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 10);
        }

        @Override
        public void cancel() {
            InspectionPatrolNormalActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showCameraRecordingHint();
        }
    }
}
