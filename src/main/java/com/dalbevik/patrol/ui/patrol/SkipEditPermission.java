/*
 * Gates three SiteSkipEditActivity actions behind runtime permissions: taking a photo needs the
 * camera, startCamera needs camera and audio recording, and voice adding needs audio recording.
 * Each request method either runs the action at once, hands the activity a callback object to
 * attach to a tip, or asks the system directly, using request codes 26, 27 and 28. The activity
 * must route its permission results to handleRequestResult, which maps each code back to its
 * action or to one of two tips. The nested callbacks keep the activity weakly and do nothing once
 * it has been collected.
 */
package com.dalbevik.patrol.ui.patrol;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class SkipEditPermission {

    private static final String [] cameraPermissions = {
            Manifest.permission.CAMERA
    };

    /**
     * Both permissions are requested together under one code, so the system returns one result
     * array covering them.
     */
    private static final String [] cameraAudioPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    private static final String [] audioPermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    static void requestCamera(SiteSkipEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.takePhoto();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
            activity.requestCameraPermission(new SkipEditCameraRequest(activity));
        } else {
            // Each request method uses its own code (26, 27, 28), and that code must match its
            // case in handleRequestResult and the code its nested callback sends.
            ActivityCompat.requestPermissions(activity, cameraPermissions, 26);
        }
    }

    static void requestCameraAndAudio(SiteSkipEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraAudioPermissions)) {
            activity.startCamera();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1])) {
            activity.requestCameraRecordPermission(new SkipEditCameraAudioRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 27);
        }
    }

    static void requestAudio(SiteSkipEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, audioPermissions)) {
            activity.startVoiceAdd();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
            activity.requestRecordPermission(new SkipEditAudioRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 28);
        }
    }

    /**
     * Every case follows the same rule: run the action when PermissionUtils.verifyPermissions accepts the results, otherwise
     * show one of two tips chosen by a second rationale check on the same permission array. Unknown
     * codes do nothing.
     */
    static void handleRequestResult(SiteSkipEditActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 26:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.takePhoto();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissions[0])) {
                    // In this case the two tips are showVideoRecordingTip and showRecordingTip;
                    // the nested camera callback's cancel shows the second of them.
                    activity.showVideoRecordingTip();
                } else {
                    activity.showRecordingTip();
                }
                break;
            case 27:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCamera();
                } else if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraAudioPermissions[1]))) {
                    activity.showVideoCameraTip();
                } else {
                    activity.showCameraRecordingTip();
                }
                break;
            case 28:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startVoiceAdd();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                    activity.showSignatureRecordingTip();
                } else {
                    activity.showVoiceRecordingTip();
                }
                break;
        }
    }

    /**
     * Each of the three callbacks pairs a() with a request under the same code as its entry
     * method, and cancel() with the tip from the last branch of the matching case.
     */
    private static final class SkipEditCameraRequest implements PermissionRequest {

        private final WeakReference<SiteSkipEditActivity> activityRef;

        @Override
        public void proceed() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, cameraPermissions, 26);
        }

        @Override
        public void cancel() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showRecordingTip();
        }

        private SkipEditCameraRequest (SiteSkipEditActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

    private static final class SkipEditCameraAudioRequest implements PermissionRequest {

        private final WeakReference<SiteSkipEditActivity> activityRef;

        @Override
        public void proceed() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 27);
        }

        @Override
        public void cancel() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showCameraRecordingTip();
        }

        private SkipEditCameraAudioRequest (SiteSkipEditActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

    /**
     * Audio-only variant: a() asks again under code 28, and cancel() shows showVoiceRecordingTip,
     * as the final branch of case 28 does.
     */
    private static final class SkipEditAudioRequest implements PermissionRequest {

        private final WeakReference<SiteSkipEditActivity> activityRef;

        @Override
        public void proceed() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, audioPermissions, 28);
        }

        @Override
        public void cancel() {
            final SiteSkipEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.showVoiceRecordingTip();
        }

        private SkipEditAudioRequest (SiteSkipEditActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }

    }

}
