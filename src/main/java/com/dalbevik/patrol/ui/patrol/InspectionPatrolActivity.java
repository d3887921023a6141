package com.dalbevik.patrol.ui.patrol;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.dalbevik.patrol.test.R;

/**
 * 巡检 of an abnormal item: the normal screen, plus whether the fault was fixed on the spot
 * (situation 1 fixed, 0 unrepaired). Its permission requests use InspectionPermissions.
 */
public class InspectionPatrolActivity extends InspectionPatrolNormalActivity {

    @Override
    public void setContentView(int layoutResID) {
        // The normal screen's layout with the fixed or unrepaired choice below it.
        super.setContentView(R.layout.activity_inspection_patrol);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RadioGroup situationGroup = findCachedView(R.id.rg_situation);
        situationGroup.check(inspectionLog.situation == 1 ? R.id.rb_fixed : R.id.rb_unrepaired);
        situationGroup.setOnCheckedChangeListener((group, checkedId) ->
                inspectionLog.situation = checkedId == R.id.rb_fixed ? 1 : 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The normal screen's codes 9 to 11 are not sent from here, so only 6 to 8 take effect.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        InspectionPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    void requestCamera() {
        InspectionPermissions.requestCamera(this);
    }

    @Override
    void requestAudio() {
        InspectionPermissions.requestAudio(this);
    }

    @Override
    void requestCameraAudio() {
        InspectionPermissions.requestCameraAudio(this);
    }

    void startCamera() {
        startCameraActivity();
    }

    void startVoiceAdd() {
        startVoiceAddActivity();
    }

    void showCameraPermissionDenied() {
        showCameraHint();
    }

    void showCameraPermissionDeniedAgain() {
        showCameraHintOnDenied();
    }

    void showCameraRecordingPermissionDenied() {
        showCameraRecordingHint();
    }

    void showCameraRecordingPermissionDeniedAgain() {
        showCameraRecordingHintOnDenied();
    }

    void showRecordingPermissionDenied() {
        showRecordingHint();
    }

    void showRecordingPermissionDeniedAgain() {
        showRecordingHintOnDenied();
    }
}
