/*
 * Obtains the record-audio permission for an NfcBaseActivity and reports the outcome back through
 * the activity's own hooks. requestRecordAudio starts the receiver service at once if the
 * permission is held. Otherwise it shows the activity's rationale dialog with a callback, or asks
 * the system directly. Both request paths use request code 14. The activity must pass its
 * permission result to onRecordAudioResult, which ignores any other code. A denial calls one of
 * two activity hooks, depending on whether the system would still show a rationale.
 */
package com.dalbevik.patrol.nfc;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * @Description: 巡更录音的权限申请业务拆分
 */
final class RecordAudioPermissions {

    private static final String[] audioPermissions = {Manifest.permission.RECORD_AUDIO};

    static void requestRecordAudio(NfcBaseActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, audioPermissions)) {
            activity.startReceiverService();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
            activity.showRecordPermissionDialog(new PermissionRequestCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 14);
        }
    }

    static void onRecordAudioResult(NfcBaseActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != 14) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            activity.startReceiverService();
        } else {
            // A false rationale check right after a denial is the case where the system no longer
            // shows the prompt, so requests are disabled rather than only suppressed for now.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, audioPermissions[0])) {
                activity.disableRecordPermissionRequest();
            } else {
                activity.suppressRecordPermissionPrompt();
            }
        }
    }

    /**
     * Holds the activity only weakly, so a pending dialog does not keep a finished activity alive;
     * both callbacks do nothing once it has been collected.
     */
    private static final class PermissionRequestCallback implements PermissionRequest {
        private final WeakReference<NfcBaseActivity> activityRef;

        private PermissionRequestCallback(NfcBaseActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            final NfcBaseActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, audioPermissions, 14);
        }

        @Override
        public void cancel() {
            final NfcBaseActivity activity = activityRef.get();
            if (activity == null) return;
            activity.suppressRecordPermissionPrompt();
        }
    }

}
