/*
 * Records why a patrol site was skipped: the user picks one of four reasons, can type a remark,
 * and attaches photos, voice clips, videos and a signature. The four SiteFile lists are shared
 * with the two list adapters, so every change is made in place and followed by
 * notifyDataSetChanged. Submitting fills siteLogInfo.skip; with network the files are uploaded and
 * sent through skipSite, otherwise the record is saved through the DAOs. Both paths return the
 * updated siteLogInfo under "info" with RESULT_OK. Permission requests go through
 * SkipEditPermission, and none of the package-private launch and tip methods below is called from
 * this class itself.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.NetworkUtils;
import com.dalbevik.libs.utils.PermissionDialogs;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.SkipLogInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.store.SiteLogDao;
import com.dalbevik.patrol.store.SitePatrolDao;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;
import photo.provider.FileUriHelper;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class SiteSkipEditActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton radioReason1;
    private RadioButton radioReason2;
    private RadioButton radioReason3;
    private RadioButton radioReasonOther;

    private EditText remarkEdit;
    private RecyclerView voiceList;
    private RecyclerView photoVideoList;

    /**
     * These lists are handed to the adapters in onCreate, so they must be mutated in place rather
     * than reassigned, or the adapters would keep showing the old lists.
     */
    private ArrayList<SiteFile> photoFiles = new ArrayList<>();
    private ArrayList<SiteFile> voiceFiles = new ArrayList<>();
    private ArrayList<SiteFile> videoFiles = new ArrayList<>();
    private ArrayList<SiteFile> signatureFiles = new ArrayList<>();
    private VoiceEditAdapter voiceAdapter;
    private SitePhotoVideoAdapter photoVideoAdapter;
    private VoicePlayer voiceHelper;

    /**
     * Read once in onCreate (true only when the stored preference equals "1"); it decides whether
     * the photo button opens the album picker or the camera capture, and how the request code 2
     * result is read.
     */
    private boolean choosePhotoFromAlbum = false;

    /**
     * Set by takePhoto before the capture intent starts, then checked in onActivityResult to find
     * the captured image.
     */
    private String photoPath;
    /**
     * Comes from the "info" extra; submit attaches a new SkipLogInfo to it and sends the same
     * object back as the result.
     */
    private SiteLogInfo siteLogInfo;

    /**
     * Must run after setContentView, because every view is looked up from the inflated layout.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);

        radioReason1 = (RadioButton) findCachedView(R.id.rb_1);
        radioReason2 = (RadioButton) findCachedView(R.id.rb_2);
        radioReason3 = (RadioButton) findCachedView(R.id.rb_3);
        radioReasonOther = (RadioButton) findCachedView(R.id.rb_4);
        // The hint swaps so the remark reads as required when the Other reason is chosen, matching
        // the submit check that rejects Other with an empty remark.
        radioReasonOther.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                remarkEdit.setHint(context.getString(R.string.hint_other_reason_need));
            } else {
                remarkEdit.setHint(context.getString(R.string.hint_other_reason));
            }
        });
        remarkEdit = (EditText) findCachedView(R.id.et_remark);

        voiceList = (RecyclerView) findCachedView(R.id.rv_voice);
        voiceList.setLayoutManager(new LinearLayoutManager(context));
        voiceList.addItemDecoration(PatrolUtils.createSmallDivider(context));
        voiceList.setNestedScrollingEnabled(false);

        photoVideoList = (RecyclerView) findCachedView(R.id.rv_photo_video);
        photoVideoList.setLayoutManager(PatrolUtils.createGridLayoutManager(context));
        photoVideoList.addItemDecoration(PatrolUtils.createLargeDivider(context));
        photoVideoList.setNestedScrollingEnabled(false);

        findCachedView(R.id.tv_photo).setOnClickListener(this);
        findCachedView(R.id.tv_voice).setOnClickListener(this);
        findCachedView(R.id.tv_video).setOnClickListener(this);
        findCachedView(R.id.tv_signature).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Treats "radioReason1 checked, no text, no photos, voices or videos" as untouched; a
        // signature alone does not trigger the confirm dialog.
        if (remarkEdit.length() > 0 || !radioReason1.isChecked()
                || !photoFiles.isEmpty() || !voiceFiles.isEmpty() || !videoFiles.isEmpty()) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessage(context.getString(R.string.confirm_leave));
            // Confirming deletes the local voice files, the video files and their thumbnails, and
            // the signature files before finishing; photo files are left on disk.
            dialog.setOnConfirmListener(() -> {
                for (SiteFile file : voiceFiles) {
                    if (TextUtils.isEmpty(file.path)) continue;
                    File f = new File(file.path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                for (SiteFile file : videoFiles) {
                    File ft = new File(file.thumbnail);
                    if (ft.exists()) {
                        ft.delete();
                    }
                    if (TextUtils.isEmpty(file.path)) continue;
                    File fv = new File(file.path);
                    if (fv.exists()) {
                        fv.delete();
                    }
                }
                for (SiteFile file : signatureFiles) {
                    if (TextUtils.isEmpty(file.path)) continue;
                    File f = new File(file.path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                finish();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeated taps on the same view so a double tap cannot open two pickers or
        // submit twice.
        if (RepeatCallFilter.isRepeatedCall(v)) return;

        int id = v.getId();
        if (id == R.id.iv_top_back) {
            onBackPressed();
        } else if (id == R.id.tv_photo) {
            int maxCount = PatrolUtils.getMaxThumbCount();
            // Album mode passes the current status-1 photos as "key_selected" so the picker starts
            // with them chosen, and it enforces the limit through "key_max_count".
            if (choosePhotoFromAlbum) {
                Intent intent = new Intent(context, PhotoPickActivity.class);
                ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();
                for (SiteFile photoFile : photoFiles) {
                    if (photoFile.status != 1) continue;

                    PhotoInfo photo = new PhotoInfo();
                    photo.path = photoFile.path;
                    selectedPhotos.add(photo);
                }
                intent.putExtra("key_max_count", maxCount);
                intent.putExtra("key_selected", selectedPhotos);
                startActivityForResult(intent, 2);
            } else {
                // Camera mode has no picker to enforce the limit, so the count is checked here
                // before asking for camera permission.
                if (photoFiles.size() >= maxCount) {
                    ToastUtils.showToast(String.format(context.getString(R.string.added_picture_at_most), maxCount));
                } else {
                    SkipEditPermission.requestCamera(this);
                }
            }
        } else if (id == R.id.tv_voice) {
            int maxCount = PatrolUtils.getMaxVoiceCount();
            if (voiceFiles.size() >= maxCount) {
                ToastUtils.showToast(String.format(context.getString(R.string.added_record_at_most), maxCount));
            } else {
                SkipEditPermission.requestAudio(this);
            }
        } else if (id == R.id.tv_video) {
            int maxCount = PatrolUtils.getMaxVideoCount();
            if (videoFiles.size() >= maxCount) {
                ToastUtils.showToast(String.format(context.getString(R.string.added_voice_at_most), maxCount));
            } else {
                SkipEditPermission.requestCameraAndAudio(this);
            }
        } else if (id == R.id.tv_signature) {
            Intent intent = new Intent(context, SignatureEditActivity.class);
            // Passes the existing signature path, if there is one, so the editor receives the
            // current signature.
            if (!signatureFiles.isEmpty()) {
                intent.putExtra("path", signatureFiles.get(0).path);
            }
            startActivityForResult(intent, 4);
        } else if (id == R.id.tv_top_commit) {
            String remark = remarkEdit.getText().toString().trim();
            // The checks run in order: an Other reason needs a remark, then at least one photo is
            // required; either failure only shows a toast.
            if (radioReasonOther.isChecked() && TextUtils.isEmpty(remark)) {
                ToastUtils.showToast(context.getString(R.string.toast_finish_point));
            } else if (photoFiles.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.added_picture_at_least));
            } else {
                //submit
                siteLogInfo.skip = new SkipLogInfo();
                // Maps the checked radio button to skip type 1 to 4; if none is checked, type
                // keeps its default value.
                if (radioReason1.isChecked()) {
                    siteLogInfo.skip.type = 1;
                } else if (radioReason2.isChecked()) {
                    siteLogInfo.skip.type = 2;
                } else if (radioReason3.isChecked()) {
                    siteLogInfo.skip.type = 3;
                } else if (radioReasonOther.isChecked()) {
                    siteLogInfo.skip.type = 4;
                }
                siteLogInfo.skip.remark = remark;
                siteLogInfo.skip.photoFiles = photoFiles;
                siteLogInfo.patrol_org_id = SharedPrefs.getLong("user_org_id");
                siteLogInfo.patrol_member_id = SharedPrefs.getLong("user_member_id");
                // The timestamp is stored in whole seconds, not milliseconds.
                siteLogInfo.skip.skip_stamp = System.currentTimeMillis() / 1000;
                siteLogInfo.canExpand();

                // The offline branch sends the same analytics events as a successful submit,
                // stores the record locally with flag 1 and finishes at once, without uploading
                // anything.
                boolean noNetwork = !NetworkUtils.isNetworkAvailable(context);
                if (noNetwork) {
                    MobclickAgent.onEvent(context, "task_finish");
                    if (!TextUtils.isEmpty(siteLogInfo.skip.remark)) {
                        MobclickAgent.onEvent(context, "report_text");
                    }
                    if (!siteLogInfo.skip.photoFiles.isEmpty()) {
                        MobclickAgent.onEvent(context, "report_photo");
                    }
                    SitePatrolDao.insertPatrolRecord(siteLogInfo, 1);
                    SiteLogDao.insertSiteLog(siteLogInfo, 1);
                    ToastUtils.showToast(context.getString(R.string.toast_cache_inspection));

                    Intent data = new Intent();
                    data.putExtra("info", siteLogInfo);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // The chain runs in four steps: upload files on the background scheduler,
                    // build the JSON, call skipSite, then observe on the main thread
                    // (AndroidSchedulers). The dialog calls are posted through runOnUiThread because they
                    // run off the main thread.
                    io.reactivex.Observable.just(siteLogInfo).compose(PatrolRepository.backgroundScheduler())
                            .map(siteLogInfo -> {
                                // The upload runs on the background thread before the JSON is
                                // built; only photos whose url is non-empty afterwards go into the
                                // photos array.
                                PatrolUtils.uploadSiteFiles(photoFiles, voiceFiles, videoFiles, signatureFiles, "", loadingDialog);
                                SafeJsonObject json = SafeJsonObject.create();
                                json.put("current_organization_id", siteLogInfo.patrol_org_id);
                                json.put("task_id", siteLogInfo.task_id);
                                json.put("site_id", siteLogInfo.site_id);
                                json.put("type", siteLogInfo.skip.type);
                                json.put("remark", siteLogInfo.skip.remark);
                                json.put("skip_stamp", siteLogInfo.skip.skip_stamp);
                                // This branch only runs when a network is available, so offline is
                                // always sent as 0.
                                json.put("offline", 0);
                                JSONArray photos = new JSONArray();
                                json.put("photos", photos);
                                for (SiteFile photoFile : photoFiles) {
                                    if (TextUtils.isEmpty(photoFile.url)) continue;
                                    photos.put(photoFile.url);
                                }
                                return json;
                            }).flatMap((Function) ((Function<SafeJsonObject, ObservableSource>) body -> {
                        // Shows the submitting dialog only after the upload step, just before the
                        // skipSite request.
                        runOnUiThread(() -> loadingDialog.show(context.getString(R.string.submitting)));
                        return PatrolApiClient.getInstance().skipSite(body).compose(this.bindLifecycle());
                    })).compose(this.bindLifecycle())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new photo.picker.http.ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                                @Override
                                public void onNext(HttpResult<String> result) {
                                    MobclickAgent.onEvent(context, "task_finish");
                                    if (!TextUtils.isEmpty(siteLogInfo.skip.remark)) {
                                        MobclickAgent.onEvent(context, "report_text");
                                    }
                                    if (!siteLogInfo.skip.photoFiles.isEmpty()) {
                                        MobclickAgent.onEvent(context, "report_photo");
                                    }
                                    // On success the log is inserted and then updated with the
                                    // same task_id and object before the result is returned.
                                    SiteLogDao.insertSiteLog(siteLogInfo, 1);
                                    ToastUtils.showToast(context.getString(R.string.toast_submit_success));
                                    SiteLogDao.updateSiteLog(siteLogInfo.task_id, siteLogInfo);

                                    Intent data = new Intent();
                                    data.putExtra("info", siteLogInfo);
                                    setResult(RESULT_OK, data);
                                    finish();
                                }
                            });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_skip_edit);
        // The record being edited comes from the caller; the photo mode preference is read before
        // initViews so the photo button behaves correctly from the first tap.
        siteLogInfo = (SiteLogInfo) getIntent().getSerializableExtra("info");
        String value = SharedPrefs.getString("user_org_patrol_choose_photo");
        choosePhotoFromAlbum = "1".equals(value);

        initViews();
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.finish_point));

        // The voice adapter shares voiceHelper so clips play in edit mode; the grid adapter gets
        // the photo, video and signature lists together.
        voiceHelper = new VoicePlayer();
        voiceAdapter = new VoiceEditAdapter(context, voiceFiles);
        voiceAdapter.setPlayer(voiceHelper);
        voiceAdapter.setEditMode(true);
        voiceList.setAdapter(voiceAdapter);
        photoVideoAdapter = new SitePhotoVideoAdapter(context, true);
        photoVideoAdapter.setData(photoFiles, videoFiles, signatureFiles);
        photoVideoList.setAdapter(photoVideoAdapter);
    }

    @Override
    protected void onDestroy() {
        // Stops any clip still playing so audio does not outlive the screen.
        voiceHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result so SkipEditPermission can continue or deny the pending
        // action.
        SkipEditPermission.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * Request code 1; onActivityResult adds the returned "info" SiteFile to voiceFiles.
     */
    void startVoiceAdd() {
        Intent intent = new Intent(context, SiteVoiceAddActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 3; the result code decides the target list: 101 goes to photoFiles and 102 to
     * videoFiles.
     */
    void startCamera() {
        Intent intent = new Intent(context, CameraActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Builds a cache file named "P" plus a yyMMddHHmmss timestamp plus ".jpg" and keeps its
     * canonical path in photoPath. It reuses request code 2, which the album picker also uses, so
     * onActivityResult tells them apart by choosePhotoFromAlbum.
     */
    void takePhoto() {
        String fileName = DateUtils2.formatNow("yyMMddHHmmss");
        File file = new File(FileUtils.getDiskCachePath(context), "P" + fileName + ".jpg");
        Uri uri = null;
        try {
            photoPath = file.getCanonicalPath();
            uri = FileUriHelper.getUri(context, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 2);
    }

    /**
     * The three request dialogs differ only in the permission label they show before the request
     * goes ahead.
     */
    void requestCameraRecordPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera_recording), request);
    }

    void requestRecordPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.recording), request);
    }

    void requestCameraPermission(permissions.dispatcher.PermissionRequest request) {
        PermissionDialogs.showPermissionRequestDialog(context, context.getString(R.string.camera), request);
    }

    /**
     * The tip methods show the dialog for a permission that is already disabled, each with its own
     * label.
     */
    void showRecordingTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    void showCameraRecordingTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is shared by the album picker and the system camera capture.
        if (requestCode == 2) {
            if (choosePhotoFromAlbum) {
                // A cancelled picker returns no data, so the current photo list is left unchanged.
                if (data == null) return;
                ArrayList<PhotoInfo> selectedPhotos = (ArrayList<PhotoInfo>) data.getSerializableExtra("key_selected");
                ArrayList<String> selectedPaths = new ArrayList<>();
                for (PhotoInfo photo : selectedPhotos) {
                    selectedPaths.add(photo.path);
                }
                // Iterates backwards so removing by index does not skip entries. Example:
                // photoFiles [a(1), b(1), c(status 2)] and a picker result [b, d] remove a, keep b
                // and c, then add d. The add loop relies on SiteFile equality to avoid duplicates.
                for (int i = photoFiles.size() - 1; i >= 0; i--) {
                    SiteFile old = photoFiles.get(i);
                    if (old.status == 1 && !selectedPaths.contains(old.path)) {
                        photoFiles.remove(i);
                    }
                }
                for (PhotoInfo photo : selectedPhotos) {
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = photo.path;
                    if (!photoFiles.contains(file)) {
                        photoFiles.add(file);
                    }
                }
                photoVideoAdapter.notifyDataSetChanged();
            } else {
                if (resultCode == RESULT_OK) {
                    // Only a RESULT_OK capture is handled; an empty photoPath or a missing file
                    // shows a toast and adds nothing.
                    if (TextUtils.isEmpty(photoPath)) {
                        ToastUtils.showToast("图片文件不存在");
                        return;
                    }
                    File photo = new File(photoPath);
                    if (!photo.exists()) {
                        ToastUtils.showToast("图片文件不存在");
                        return;
                    }
                    //刷新相册
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(FileUriHelper.getUri(context, photo));
                    sendBroadcast(intent);
                    SiteFile file = new SiteFile();
                    file.status = 1;
                    file.path = photoPath;
                    photoFiles.add(file);
                    photoVideoAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 1) { //录音
            // A missing intent or a null "info" SiteFile is ignored, so nothing is added.
            if (data == null) return;
            SiteFile file = (SiteFile) data.getSerializableExtra("info");
            if (file != null) {
                voiceFiles.add(file);
                voiceAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3) {//拍摄
            if (data == null) return;
            SiteFile file = (SiteFile) data.getSerializableExtra("info");
            if (file != null) {
                // Result codes other than 101 or 102 with a non-null file are ignored.
                if (resultCode == 101) {
                    photoFiles.add(file);
                    photoVideoAdapter.notifyDataSetChanged();
                } else if (resultCode == 102) {
                    videoFiles.add(file);
                    photoVideoAdapter.notifyDataSetChanged();
                }
            } else {
                ToastUtils.showToast(context.getString(R.string.file_not_exist));
            }
        } else if (requestCode == 4) {//签名
            if (data == null) return;
            String path = data.getStringExtra("path");
            if (path != null) {
                SiteFile file = new SiteFile();
                file.status = 1;
                file.path = path;
                // Clearing first keeps at most one signature, so a new one replaces the previous
                // entry.
                signatureFiles.clear();
                signatureFiles.add(file);
                photoVideoAdapter.notifyDataSetChanged();
            }
        }
    }

    void showVoiceRecordingTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    void showVideoRecordingTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

    void showVideoCameraTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.camera_recording));
    }

    void showSignatureRecordingTip() {
        PermissionDialogs.showPermissionDisabledDialog(context, context.getString(R.string.recording));
    }

}
