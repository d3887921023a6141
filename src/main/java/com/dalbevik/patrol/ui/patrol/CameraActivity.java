/*
 * Writes the capture to a timestamped file in the disk cache and hands its URI to the system
 * camera app. On return it checks that the file has content and builds the SiteFile result. The
 * target path is kept in capturePath across the round trip, including when the activity is
 * recreated.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import photo.provider.FileUriHelper;

/**
 * Captures one photo or one video with the device camera. The caller gets the local file as a
 * SiteFile (status 1) under "info", with result code 101 for a photo and 102 for a video; a video
 * also gets a JPEG thumbnail and its duration in seconds. CAMERA and RECORD_AUDIO are asked by
 * the caller before it opens this screen.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These only tell photo from video in onActivityResult; the caller sees 101 or 102 instead.
     */
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_VIDEO = 2;

    /**
     * Null until the first capture starts, and set before the camera app is launched;
     * onActivityResult reads this file.
     */
    private String capturePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(getString(R.string.camera));
        findCachedView(R.id.tv_photo).setOnClickListener(this);
        findCachedView(R.id.tv_video).setOnClickListener(this);
        // A recreated activity gets the path back here, so onActivityResult can still find the
        // file.
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capturePath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this activity; the target path is needed when it returns.
        outState.putString("capturePath", capturePath);
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_top_back) {
            finish();
        } else if (id == R.id.tv_photo) {
            startCapture(MediaStore.ACTION_IMAGE_CAPTURE, "P", ".jpg", REQUEST_PHOTO);
        } else if (id == R.id.tv_video) {
            startCapture(MediaStore.ACTION_VIDEO_CAPTURE, "V", ".mp4", REQUEST_VIDEO);
        }
    }

    private void startCapture(String action, String prefix, String suffix, int requestCode) {
        // The name is the prefix, then two digits each for year through second, then the suffix.
        // Two captures in the same second get the same name.
        File file = new File(FileUtils.getDiskCachePath(context), prefix + DateUtils2.formatNow("yyMMddHHmmss") + suffix);
        try {
            // If the canonical path fails, nothing is launched and capturePath keeps any earlier
            // value.
            capturePath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri uri = FileUriHelper.getUri(context, file);
        Intent intent = new Intent(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write to the URI given in EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When no installed app handles the action, only a toast is shown. capturePath is already
        // set by then.
        if (intent.resolveActivity(getPackageManager()) == null) {
            ToastUtils.showToast(getString(R.string.lib_fail_camera_poen));
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture sets no result and leaves this screen open for another try.
        if (resultCode != RESULT_OK || capturePath == null) {
            return;
        }
        File file = new File(capturePath);
        // Some camera apps report success without writing the file.
        if (!file.exists() || file.length() == 0) {
            ToastUtils.showToast(getString(R.string.file_not_exist));
            return;
        }
        SiteFile siteFile = new SiteFile();
        siteFile.status = 1;
        siteFile.path = capturePath;
        int code;
        if (requestCode == REQUEST_PHOTO) {
            code = 101;
        } else if (requestCode == REQUEST_VIDEO) {
            code = 102;
            siteFile.thumbnail = saveThumbnail(file);
            siteFile.duration = readDurationSeconds(file);
        } else {
            return;
        }
        Intent result = new Intent();
        result.putExtra("info", siteFile);
        setResult(code, result);
        finish();
    }

    /**
     * Writes the video's first frame next to it as a JPEG and returns its path, or "" when no
     * frame could be read.
     */
    private String saveThumbnail(File video) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return "";
        }
        File thumb = new File(video.getParentFile(), video.getName().replace(".mp4", "") + "_thumb.jpg");
        try (FileOutputStream fos = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return thumb.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private float readDurationSeconds(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata gives milliseconds as text, so "12500" becomes 12.5 seconds. A missing
            // value gives 0.
            return millis == null ? 0 : Long.parseLong(millis) / 1000f;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            // release runs on every path, and its own failure is ignored so the duration already
            // computed is still returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
