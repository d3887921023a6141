/*
 * Edits one inspection record passed in under the "info" extra: its remark, voice recordings,
 * photos, videos and signature. Each add button starts another screen with its own request code,
 * and onActivityResult merges the returned file into the matching list of the shared
 * inspectionLog, then refreshes the adapter showing that list. Photos come from either an album
 * picker or the system camera, chosen by a stored preference. Commit writes the remark into the
 * log and returns it as the result, while leaving asks for confirmation and then calls
 * PatrolUtils.deleteLogFile. Camera and recording access go through InspectionNormalPermissions
 * before capture screens open.
 */
package com.dalbevik.patrol.ui.patrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;
import photo.provider.FileUriHelper;
import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 巡检
 */
public class InspectionPatrolNormalActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The record being edited; its lists go straight to the adapters in onCreate, and later edits
     * change these lists in place and then call notifyDataSetChanged instead of passing new data.
     */
    InspectionLog inspectionLog;
    private EditText remarkEdit;
    private RecyclerView photoVideoRecycler;
    private VoiceEditAdapter voiceAdapter;
    private RecyclerView voiceRecycler;
    private SitePhotoVideoAdapter photoVideoAdapter;
    private VoicePlayer voicePlayer;
    /**
     * onCreate calls this after setContentView and before attaching adapters, because the adapters
     * are set on the recyclers assigned here.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        remarkEdit = (EditText) findCachedView(R.id.et_remark);

        voiceRecycler = (RecyclerView) findCachedView(R.id.rv_voice);
        voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
        voiceRecycler.addItemDecoration(PatrolUtils.createSmallDivider(context));
        voiceRecycler.setNestedScrollingEnabled(false);

        photoVideoRecycler = (RecyclerView) findCachedView(R.id.rv_photo_video);
        photoVideoRecycler.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
        photoVideoRecycler.addItemDecoration(PatrolUtils.createLargeDivider(context));
        photoVideoRecycler.setNestedScrollingEnabled(false);

        findCachedView(R.id.tv_photo).setOnClickListener(this);
        findCachedView(R.id.tv_voice).setOnClickListener(this);
        findCachedView(R.id.tv_video).setOnClickListener(this);
        findCachedView(R.id.tv_signature).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_patrol_normal);

        // Callers must supply an InspectionLog under "info", since the title, remark and adapters
        // all read from it right away.
        inspectionLog = (InspectionLog) getIntent().getSerializableExtra("info");

        // Only the stored value "1" selects the album picker; any other value, or none, selects
        // the camera. It is read once, so a change made while this screen is open has no effect
        // here.
        choosePhotoFromAlbum = "1".equals(SharedPrefs.getString("user_org_patrol_choose_photo"));

        initViews();

        TextView titleText = (TextView) findCachedView(R.id.tv_top_title);
        titleText.setText(inspectionLog.inspection_name);

        remarkEdit.setText(inspectionLog.remark);
        // Puts the cursor after the existing remark text.
        remarkEdit.setSelection(remarkEdit.length());

        // One player is shared with the voice adapter so onDestroy can stop whatever is playing.
        voicePlayer = new VoicePlayer();

        voiceAdapter = new VoiceEditAdapter(context, inspectionLog.voiceFiles);
        voiceAdapter.setPlayer(voicePlayer);
        voiceAdapter.setEditMode(true);
        voiceRecycler.setAdapter(voiceAdapter);

        photoVideoAdapter = new SitePhotoVideoAdapter(context, true);
        photoVideoAdapter.setData(inspectionLog.photoFiles, inspectionLog.videoFiles, inspectionLog.signatureFiles);
        photoVideoRecycler.setAdapter(photoVideoAdapter);
    }

    /**
     * Decides both which screen a photo tap opens and how a request code 2 result is read, so the
     * two stay in step.
     */
    private boolean choosePhotoFromAlbum;
    /**
     * Set by takePhoto before the camera opens and read back when the capture returns, because the
     * camera result carries no path.
     */
    private String photoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 serves both photo sources; the same flag that chose the source picks the
        // branch.
        if (requestCode == 2) {
            if (choosePhotoFromAlbum) {
                // The album branch does not check resultCode, only whether data came back.
                if (data == null) {
                    return;
                }
                // The picker returns the whole selection, including the photos passed in as
                // key_selected, so contains() keeps already-held entries from being added twice;
                // this relies on SiteFile equality. Status 1 photos missing from it were
                // deselected and are dropped.
                ArrayList<PhotoInfo> infos = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
                ArrayList<String> selectedPaths = new ArrayList<>();
                for (PhotoInfo info : infos) {
                    selectedPaths.add(info.path);
                }
                // Walks backwards so removing an entry does not shift entries not yet visited.
                // Example: photos [a(status 1), b(other status), c(status 1)] and a returned
                // selection [c, d] remove a, keep b and c, then add d, giving [b, c, d].
                for (int i = inspectionLog.photoFiles.size() - 1; i >= 0; i--) {
                    SiteFile old = inspectionLog.photoFiles.get(i);
                    if (old.status == 1 && !selectedPaths.contains(old.path)) {
                        inspectionLog.photoFiles.remove(i);
                    }
                }
                for (PhotoInfo info : infos) {
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = info.path;
                    if (!inspectionLog.photoFiles.contains(file)) {
                        inspectionLog.photoFiles.add(file);
                    }
                }
                photoVideoAdapter.notifyDataSetChanged();
            } else {
                // A cancelled capture changes nothing; the list is untouched.
                if (resultCode == RESULT_OK) {
                    // An empty path and a missing file both end with the same toast, so no entry
                    // points at a file that does not exist.
                    if (TextUtils.isEmpty(photoPath)) {
                        ToastUtils.showToast("\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728");
                        return;
                    }
                    File imgFile = new File(photoPath);
                    if (!imgFile.exists()) {
                        ToastUtils.showToast("\u56fe\u7247\u6587\u4ef6\u4e0d\u5b58\u5728");
                        return;
                    }

                    //通知系统多媒体处理图片
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // The URI comes from FileUriHelper, the same helper takePhoto used to hand the
                    // file to the camera.
                    Uri contentUri = FileUriHelper.getUri(context, imgFile);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);

                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = photoPath;
                    // No duplicate check here; onClick already refused to open the camera once the
                    // photo limit was reached.
                    inspectionLog.photoFiles.add(file);
                    photoVideoAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 1) {
            if (data == null) {
                return;
            }
            // A voice clip comes back as a ready-made SiteFile and is appended as is.
            SiteFile siteFile = (SiteFile) data.getSerializableExtra("info");
            if (siteFile != null) {
                inspectionLog.voiceFiles.add(siteFile);
                voiceAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3) {
            if (data == null) {
                return;
            }
            SiteFile siteFile = (SiteFile) data.getSerializableExtra("info");
            if (siteFile != null) {
                // CameraActivity marks a photo with result code 101 and a video with 102; a file
                // with any other code is dropped.
                if (resultCode == 101) {
                    inspectionLog.photoFiles.add(siteFile);
                    photoVideoAdapter.notifyDataSetChanged();
                } else if (resultCode == 102) {
                    inspectionLog.videoFiles.add(siteFile);
                    photoVideoAdapter.notifyDataSetChanged();
                }
            } else {
                // Reached when data exists but holds no file.
                ToastUtils.showToast(context.getString(R.string.file_not_exist));
            }
        } else if (requestCode == 4) {
            if (data == null) {
                return;
            }
            String path = data.getStringExtra("path");
            if (path != null) {
                SiteFile siteFile = new SiteFile();
                siteFile.status = 1;
                siteFile.path = path;
                // Clearing first keeps at most one signature; a new one replaces the old.
                inspectionLog.signatureFiles.clear();
                inspectionLog.signatureFiles.add(siteFile);
                photoVideoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the top back button end here. Confirming deletes the log's
        // files and finishes without setting a result.
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(context.getString(R.string.tips));
        dialog.setContent(context.getString(R.string.confirm_leave));
        dialog.setConfirmListener(() -> {
            PatrolUtils.deleteLogFile(inspectionLog);
            finish();
            return true;
        });
        dialog.show();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onClick(View view) {
        // Repeated taps that RepeatCallFilter flags are ignored, so a double tap cannot open two
        // screens.
        if (RepeatCallFilter.isRepeatedCall(view)) {
            return;
        }
        int id = view.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.tv_photo) {
            // In album mode the limit is passed to the picker; in camera mode it is checked here
            // against all photos of any status. Example: with a limit of 9 and 9 photos, the toast
            // shows and the camera does not open.
            int maxCount = PatrolUtils.getMaxThumbCount();
            if (choosePhotoFromAlbum) {
                Intent intent = new Intent(context, PhotoPickActivity.class);
                ArrayList<PhotoInfo> oldSelected = new ArrayList<>();
                for (SiteFile file : inspectionLog.photoFiles) {
                    if (file.status == 1) {
                        PhotoInfo info = new PhotoInfo();
                        info.path = file.path;
                        oldSelected.add(info);
                    }
                }
                intent.putExtra("key_max_count", maxCount);
                intent.putExtra("key_selected", oldSelected);
                startActivityForResult(intent, 2);
            } else {
                if (inspectionLog.photoFiles.size() >= maxCount) {
                    ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxCount));
                    return;
                }
                requestCamera();
            }
        } else if (id == R.id.tv_voice) {
            // The voice limit comes from PatrolUtils.getRetryDelay() and the video limit below
            // from PatrolUtils.getMaxRetryCount(); each toast is formatted with that limit.
            int voiceMax = PatrolUtils.getRetryDelay();
            if (inspectionLog.voiceFiles.size() >= voiceMax) {
                ToastUtils.showToast(String.format(context.getString(R.string.added_record_at_most), voiceMax));
                return;
            }
            requestAudio();
        } else if (id == R.id.tv_video) {
            int videoMax = PatrolUtils.getMaxRetryCount();
            if (inspectionLog.videoFiles.size() >= videoMax) {
                ToastUtils.showToast(String.format(context.getString(R.string.added_voice_at_most), videoMax));
                return;
            }
            requestCameraAudio();
        } else if (id == R.id.tv_signature) {
            // The current signature's path is passed along so the editor starts from it; request
            // code 4 brings back the new one.
            Intent intent = new Intent(context, SignatureEditActivity.class);
            if (!inspectionLog.signatureFiles.isEmpty()) {
                intent.putExtra("path", inspectionLog.signatureFiles.get(0).path);
            }
            startActivityForResult(intent, 4);
        } else if (id == R.id.tv_top_commit) {
            // The remark is trimmed, isPatrol is set, and the same log object is returned under
            // "info".
            inspectionLog.remark = remarkEdit.getText().toString().trim();
            inspectionLog.isPatrol = true;
            Intent data = new Intent();
            data.putExtra("info", inspectionLog);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is stopped before the base class tears down.
        voicePlayer.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are forwarded to InspectionNormalPermissions, which handles the request
        // codes it issued.
        InspectionNormalPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Requests go through InspectionNormalPermissions and its codes 9 to 11; the abnormal-item
     * screen sends them through InspectionPermissions instead.
     */
    void requestCamera() {
        InspectionNormalPermissions.requestCamera(this);
    }

    void requestAudio() {
        InspectionNormalPermissions.requestAudio(this);
    }

    void requestCameraAudio() {
        InspectionNormalPermissions.requestCameraAudio(this);
    }

    /**
     * The file name is built from the current time in the disk cache folder. The canonical path is
     * stored before launch so the code 2 camera branch can check the file. If getCanonicalPath
     * fails, the trace is printed and the camera is not opened.
     */
    void takePhoto() {
        String date = DateUtils2.formatNow("yyMMddHHmmss");
        File file = new File((FileUtils.getDiskCachePath(context)), "P" + date + ".jpg");
        try {
            photoPath = file.getCanonicalPath();
            Uri uri = FileUriHelper.getUri(context, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * CameraActivity returns a photo or a video, told apart by result codes 101 and 102.
     */
    void startCameraActivity() {
        Intent intent = new Intent(context, CameraActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * The recorder screen returns its clip under "info" with request code 1.
     */
    void startVoiceAddActivity() {
        Intent intent = new Intent(context, SiteVoiceAddActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the rationale dialog with the pending request, so the user can go on with or drop the
     * camera permission request.
     */
    void requestCameraPermission(PermissionRequest action) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), action);
    }

    void requestRecordingPermission(PermissionRequest action) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.recording), action);
    }

    void requestCameraRecordingPermission(PermissionRequest action) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera_recording), action);
    }

    /**
     * This and showCameraHintOnDenied show the same disabled-permission dialog with camera text.
     */
    void showCameraHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    void showCameraHintOnDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera));
    }

    /**
     * Recording text is shown here and in showRecordingHintOnDenied.
     */
    void showRecordingHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    /**
     * The combined camera and recording text is shown here and in showCameraRecordingHintOnDenied.
     */
    void showCameraRecordingHint() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
    }

    void showCameraRecordingHintOnDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
    }

    void showRecordingHintOnDenied() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }
}
