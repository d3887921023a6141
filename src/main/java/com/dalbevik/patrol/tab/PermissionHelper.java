/*
 * Gates the QR scanner on camera permission and the fragment's startNfcService on record-audio
 * permission. Each request method starts the feature at once when granted. When the system says a
 * rationale is due, it hands the fragment a callback to show one. Otherwise it requests directly
 * with code 4 for camera or 5 for audio. The fragment must pass its permission result back through
 * handlePermissionResult with those codes, which starts the feature or picks one of two denial
 * handlers.
 */
package com.dalbevik.patrol.tab;

import android.Manifest;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class PermissionHelper {

    /**
     * These are single-element arrays, and the rationale checks read only element 0.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private static final String[] AUDIO_PERMISSIONS = new String[]{Manifest.permission.RECORD_AUDIO};

    static void requestCameraPermission(PatrolTaskFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
            fragment.startQrScan();

        } else if (fragment.shouldShowRequestPermissionRationale(CAMERA_PERMISSIONS[0])) {
            fragment.requestCameraPermission(new CameraPermissionCallback(fragment));

        } else {
            // Request code 4 must match the camera case in handlePermissionResult.
            fragment.requestPermissions(CAMERA_PERMISSIONS, 4);
        }
    }

    static void requestAudioPermission(PatrolTaskFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), AUDIO_PERMISSIONS)) {
            fragment.startNfcService();

        } else if (fragment.shouldShowRequestPermissionRationale(AUDIO_PERMISSIONS[0])) {
            fragment.requestRecordPermission(new AudioPermissionCallback(fragment));

        } else {
            // Request code 5 must match the audio case in handlePermissionResult.
            fragment.requestPermissions(AUDIO_PERMISSIONS, 5);
        }
    }

    /**
     * Only codes 4 and 5 are handled, and any other request code does nothing. verifyPermissions
     * judges the grant results array as a whole.
     */
    static void handlePermissionResult(PatrolTaskFragment fragment, int requestCode, int[] results) {
        switch (requestCode) {
            case 4: {
                if (PermissionUtils.verifyPermissions(results)) {
                    fragment.startQrScan();

                } else if (!fragment.shouldShowRequestPermissionRationale(CAMERA_PERMISSIONS[0])) {
                    fragment.requestCameraPermissionForScan();

                } else {
                    fragment.onCameraPermissionDenied();
                }
                break;
            }

            case 5: {
                if (PermissionUtils.verifyPermissions(results)) {
                    fragment.startNfcService();

                } else if (!fragment.shouldShowRequestPermissionRationale(AUDIO_PERMISSIONS[0])) {
                    fragment.requestRecordPermissionForNfc();

                } else {
                    fragment.onRecordPermissionDenied();
                }
                break;
            }
        }

    }

    /**
     * Given to the fragment's camera rationale UI: proceed reissues the system request with code
     * 4, and cancel reports the denial.
     */
    private static final class CameraPermissionCallback implements PermissionRequest {

        /**
         * The weak reference keeps a pending rationale from holding the fragment alive, and each
         * call quietly returns if the fragment is gone.
         */
        private final WeakReference<PatrolTaskFragment> fragmentRef;

        @Override
        public void proceed() {
            PatrolTaskFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.requestPermissions(CAMERA_PERMISSIONS, 4);
        }

        @Override
        public void cancel() {
            PatrolTaskFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.onCameraPermissionDenied();
        }

        private CameraPermissionCallback(PatrolTaskFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

    }

    /**
     * Given to the fragment's audio rationale UI: proceed reissues the request with code 5, and
     * cancel reports the denial.
     */
    private static final class AudioPermissionCallback implements PermissionRequest {

        private final WeakReference<PatrolTaskFragment> fragmentRef;

        @Override
        public void proceed() {
            PatrolTaskFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.requestPermissions(AUDIO_PERMISSIONS, 5);
        }

        @Override
        public void cancel() {
            PatrolTaskFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.onRecordPermissionDenied();
        }

        private AudioPermissionCallback(PatrolTaskFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

    }

}
