/*
 * Decodes a code from a still image instead of a live preview. onCreate either asks
 * PhotoPickActivity for a single image (request 1) or has the system camera write a photo to a
 * cache file (request 3). onActivityResult checks the returned path and passes it to decodeImage.
 * decodeImage runs two decoders on an io thread and returns the text under KEY_SCAN_RESULT,
 * finishing on success and on error.
 */
package com.dalbevik.libs.zxing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;

import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public final class DecodeImageActivity extends BaseActivity {
    public static final String KEY_PICK_FILE = "key_pick_file";
    public static final String KEY_SCAN_RESULT = "SCAN_RESULT";
    /**
     * Path of the camera output file: set in onCreate before the capture intent is sent, and read
     * back when request 3 returns.
     */
    private String imagePath;
    private boolean pickFile = false;

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 1) {
            // A null intent from the picker finishes without setting a result.
            if (intent == null) {
                finish();
                return;
            }
            String stringExtra = intent.getStringExtra("key_selected");
            // Empty paths and paths to missing files both end in a toast and finish.
            if (TextUtils.isEmpty(stringExtra) || !new File(stringExtra).exists()) {
                ToastUtils.showToast("图片文件不存在");
                finish();
                return;
            }
            decodeImage(stringExtra);
        } else if (i == 3) {
            // Only result code -1 from the camera counts as a capture; any other code finishes.
            if (i2 == -1) {
                if (TextUtils.isEmpty(imagePath)) {
                    ToastUtils.showToast("扫描失败，请重试");
                    finish();
                    return;
                }
                decodeImage(imagePath);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        pickFile = getIntent().getBooleanExtra(KEY_PICK_FILE, pickFile);
        if (pickFile) {
            Intent intent = new Intent(context, PhotoPickActivity.class);
            intent.putExtra("key_single", true);
            startActivityForResult(intent, 1);
            return;
        }
        try {
            // The name is P plus a twelve-digit timestamp down to seconds, so two captures in the
            // same second share one file name.
            String str = "P" + DateUtils2.formatNow("yyMMddHHmmss") + ".jpg";
            File file = new File(FileUtils.getDiskCachePath(context), str);
            imagePath = file.getCanonicalPath();
            Uri uri = photo.provider.FileUriHelper.getUri(context, file);
            Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent2.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent2, 3);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * If both decoders return empty text, the map yields an empty string, and onNext still returns
     * it with result code -1.
     */
    private void decodeImage(String str) {
        // Try the ZXingLite decoder first, then fall back to the BGA decoder
        Flowable.just(str).observeOn(Schedulers.io()).map((Function<String, String>) s -> {
            String result = com.king.zxing.decode.ImageDecoder.decodeToText(s);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            String fallbackResult = cn.bingoogolapple.qrcode.zxing.QRCodeDecoder.syncDecodeQRCode(s);
            if (!TextUtils.isEmpty(fallbackResult)) {
                return fallbackResult;
            }
            return "";
        }).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).subscribe(new ErrorToastSubscriber<String>() {
            @Override
            public void onError(Throwable th) {
                super.onError(th);
                finish();
            }

            @Override
            public void onNext(String str) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(200);
                }
                Intent intent = new Intent();
                intent.putExtra(KEY_SCAN_RESULT, str);
                setResult(-1, intent);
                finish();
            }
        });
    }
}
