/*
 * Runs a live scanner on Scan Kit's RemoteView, embedded in the layout's scan container. onCreate
 * builds the view and registers a result callback, and each lifecycle method then forwards to the
 * RemoteView method of the same name so the view follows the activity's state. A live hit and a
 * decoded picked image both end by returning the text under KEY_SCAN_RESULT with result code -1.
 * Picked images go through decodeImageFile, which tries Scan Kit, then the ZXingLite and BGA
 * decoders, on an io thread.
 */
package com.dalbevik.libs.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.utils.ToastUtils;

import app.res.Layouts;
import app.res.ViewIdResources;

import photo.picker.http.ErrorToastSubscriber;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public class ScanKitImplActivity extends Activity {
    private Context context;
    private RemoteView remoteView;

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only request 4371 with a non-null intent is handled; a picker that returns no intent
        // leaves the live scanner running.
        if (intent != null && i == 4371) {
            String stringExtra = intent.getStringExtra("key_selected");
            if (!TextUtils.isEmpty(stringExtra) && new File(stringExtra).exists()) {
                decodeImageFile(stringExtra);
            } else {
                ToastUtils.showToast("图片文件不存在");
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(Layouts.activity_scankit);
        context = this;
        ViewGroup frameLayout = (ViewGroup) findViewById(ViewIdResources.layout_scan);
        RemoteView build = new RemoteView.Builder().setContext(this).setFormat(0).build();
        remoteView = build;
        // Only the first HmsScan's value is used; callbacks with no result or an empty first value
        // are ignored and scanning continues.
        build.setOnResultCallback(hmsScanArr -> {
            if (hmsScanArr != null && hmsScanArr.length > 0 && hmsScanArr[0] != null && !TextUtils.isEmpty(hmsScanArr[0].getOriginalValue())) {
                Intent intent = new Intent();
                intent.putExtra(DecodeImageActivity.KEY_SCAN_RESULT, hmsScanArr[0].getOriginalValue());
                setResult(-1, intent);
                finish();
            }
        });
        // RemoteView.onCreate gets the same saved state before the view is added to the container.
        remoteView.onCreate(bundle);
        frameLayout.addView(remoteView);
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            if (window != null) {
                window.addFlags(67108864);
                window.addFlags(134217728);
            }
        }
        Log.i("ScanKitImplActivity", "ScankitActivity on create");
        // Multi-window handling: restart the scan view unless this launch is already a restart
        if (Build.VERSION.SDK_INT >= 24 && !"HWLIO".equals(Build.DEVICE) && !"HWYAL".equals(Build.DEVICE) && isInMultiWindowMode() && getIntent() != null) {
            // The isRestart extra alternates between launches: a launch whose extra is not restart
            // stores restart and recreates, and a launch that sees restart stores norestart and
            // does not recreate. The two device names tested above skip this block entirely.
            if (TextUtils.isEmpty(getIntent().getStringExtra("isRestart")) || !"restart".equals(getIntent().getStringExtra("isRestart"))) {
                getIntent().putExtra("isRestart", "restart");
                recreate();
            } else {
                getIntent().putExtra("isRestart", "norestart");
            }
            Log.i("ScanKitImplActivity", "MultiWindow");
        }
        findViewById(ViewIdResources.iv_scan_close).setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra(DecodeImageActivity.KEY_PICK_FILE, false)) {
            findViewById(ViewIdResources.iv_scan_file).setOnClickListener(v -> {
                Intent intent2 = new Intent(context, PhotoPickActivity.class);
                intent2.putExtra("key_single", true);
                startActivityForResult(intent2, 4371);
            });
        } else {
            findViewById(ViewIdResources.iv_scan_file).setVisibility(View.GONE);
        }
        final CheckBox checkBox = (CheckBox) findViewById(ViewIdResources.cb_scan_flash);
        // By the time this click runs, the box has already toggled itself, so the checked state is
        // set explicitly from the light status read before switching: light on means switch off
        // and uncheck, light off means switch on and check.
        checkBox.setOnClickListener(view -> {
            if (remoteView.getLightStatus()) {
                remoteView.switchLight();
                checkBox.setChecked(false);
                return;
            }
            remoteView.switchLight();
            checkBox.setChecked(true);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.remoteView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.remoteView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.remoteView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.remoteView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.remoteView.onStop();
    }

    private void decodeImageFile(String str) {
        // Try Scan Kit first, then the ZXingLite and BGA decoders
        Flowable.just(str).observeOn(Schedulers.io()).map((Function<String, String>) s -> {
            // Exceptions other than IOException leave the map and reach onError, which finishes
            // without setting a result.
            try {
                // The file is loaded as a bitmap through a file Uri and decoded in photo mode; an
                // IOException from loading is only logged, and the other two decoders are tried.
                HmsScan[] decodeWithBitmap = ScanUtil.decodeWithBitmap(context, MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(s))), new HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create());
                if (decodeWithBitmap != null && decodeWithBitmap.length > 0 && decodeWithBitmap[0] != null && !TextUtils.isEmpty(decodeWithBitmap[0].getOriginalValue())) {
                    return decodeWithBitmap[0].getOriginalValue();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String result = com.king.zxing.decode.ImageDecoder.decodeToText(s);
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            String fallbackResult = cn.bingoogolapple.qrcode.zxing.QRCodeDecoder.syncDecodeQRCode(s);
            if (!TextUtils.isEmpty(fallbackResult)) {
                return fallbackResult;
            }
            // An empty string means all three decoders failed; onNext still returns it as the
            // result.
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
                intent.putExtra(DecodeImageActivity.KEY_SCAN_RESULT, str);
                setResult(-1, intent);
                finish();
            }
        });
    }
}
