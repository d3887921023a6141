/*
 * Guards three actions of InspectionPatrolActivity with the camera, camera plus microphone, and
 * microphone permissions. A request method calls takePhoto, startCamera or startVoiceAdd straight
 * away when everything is already granted. If not, it either lets the activity show an explanation
 * through a PermissionRequest or asks the system with code 6, 7 or 8. onRequestPermissionsResult
 * must receive the activity's results, because it alone turns those codes into the action or a
 * denial message. The request objects keep only a weak reference, so they do nothing once the
 * activity is gone.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class InspectionPermissions {

    /**
     * Array order matters: the rationale checks read elements 0 and 1 of the combined group.
     */
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA};
    private static final String[] cameraAudioPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    private static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO};

    static void requestCamera(InspectionPatrolActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.takePhoto();
        } else {
            // A rationale is due only after an earlier denial that did not block future prompts;
            // the activity then shows its explanation and calls proceed or cancel on
            // CameraRequest.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
                activity.requestCameraPermission(new CameraRequest(activity));
            } else {
                // Code 6 is matched in onRequestPermissionsResult and reused by
                // CameraRequest.proceed.
                ActivityCompat.requestPermissions(activity, cameraPermissions, 6);
            }
        }
    }

    static void requestCameraAudio(InspectionPatrolActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraAudioPermissions)) {
            activity.startCamera();
        } else {
            // Checking each permission separately means one still-explainable permission routes
            // the flow through the activity's explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1])) {
                activity.requestCameraRecordingPermission(new CameraAudioRequest(activity));
            } else {
                ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 7);
            }
        }
    }

    static void requestAudio(InspectionPatrolActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, audioPermissions)) {
            activity.startVoiceAdd();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                activity.requestRecordingPermission(new AudioRequest(activity));
            } else {
                ActivityCompat.requestPermissions(activity, audioPermissions, 8);
            }
        }
    }

    /**
     * Only codes 6, 7 and 8 are handled; every entry in grantResults must be granted for the
     * action to run, so a partial grant under code 7 counts as a denial.
     */
    static void onRequestPermissionsResult(InspectionPatrolActivity activity, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.takePhoto();
                } else {
                    // A false rationale right after a refusal means the user blocked further
                    // prompts, so the denied-again message is used; true gives the plain denied
                    // message.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
                        activity.showCameraPermissionDeniedAgain();
                    } else {
                        activity.showCameraPermissionDenied();
                    }
                }
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCamera();
                } else {
                    // Uses the denied-again message only when neither permission can still be
                    // explained.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1]))) {
                        activity.showCameraRecordingPermissionDeniedAgain();
                    } else {
                        activity.showCameraRecordingPermissionDenied();
                    }
                }
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startVoiceAdd();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                        activity.showRecordingPermissionDeniedAgain();
                    } else {
                        activity.showRecordingPermissionDenied();
                    }
                }
                break;
        }
    }

    /**
     * Bridges the activity's explanation UI back to the system request; the weak reference lets
     * the activity be collected while the request is pending.
     */
    private static final class CameraRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolActivity> activityRef;

        private CameraRequest(InspectionPatrolActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Same request as the direct path in requestCamera, so both results reach case 6.
            ActivityCompat.requestPermissions(activity, cameraPermissions, 6);
        }

        @Override
        public void cancel() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Cancelling the explanation shows the same message as a retryable denial.
            activity.showCameraPermissionDenied();
        }
    }

    private static final class AudioRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolActivity> activityRef;

        private AudioRequest(InspectionPatrolActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, audioPermissions, 8);
        }

        @Override
        public void cancel() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showRecordingPermissionDenied();
        }
    }

    /**
     * Combined request object; proceed asks for both permissions under code 7.
     */
    private static final class CameraAudioRequest implements PermissionRequest {
        private final WeakReference<InspectionPatrolActivity> activityRef;

        private CameraAudioRequest(InspectionPatrolActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 7);
        }

        @Override
        public void cancel() {
            InspectionPatrolActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showCameraRecordingPermissionDenied();
        }
    }
}
