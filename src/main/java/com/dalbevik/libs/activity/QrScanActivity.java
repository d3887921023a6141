/*
 * Scans a QR code with the camera and finishes with the decoded text in "SCAN_RESULT" and
 * RESULT_OK. When "key_pick_file" is set, a button opens DecodeImageActivity, and that activity's
 * result is forwarded unchanged. The camera is started in onStart and stopped in onStop. Scanning
 * runs between onResume and onPause.
 */
package com.dalbevik.libs.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.bingoogolapple.qrcode.core.ScanBoxView;
import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.DecodeImageActivity;

import app.res.Layouts;
import app.res.StringResources;
import app.res.ViewIdResources;

public class QrScanActivity extends BaseActivity {
    private QRCodeView scanView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes the picker's result code and data straight back to this activity's caller for any
        // request, then closes.
        setResult(resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_qr_scan);

        findCachedView(ViewIdResources.iv_scan_close).setOnClickListener(v -> finish());

        CheckBox flashView = (CheckBox) findCachedView(ViewIdResources.cb_scan_flash);
        flashView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                scanView.openFlashlight();
            } else {
                scanView.closeFlashlight();
            }
        });

        Intent intent = getIntent();
        boolean pickFile = intent.getBooleanExtra("key_pick_file", false); // 是否要启用图库
        if (pickFile) {
            findViewById(ViewIdResources.iv_scan_file).setOnClickListener(v -> {
                Intent intent2 = new Intent(context, DecodeImageActivity.class);
                intent2.putExtra("key_pick_file", true);
                startActivityForResult(intent2, 1);
            });
        } else {
            findViewById(ViewIdResources.iv_scan_file).setVisibility(View.GONE);
        }

        scanView = (QRCodeView) findCachedView(ViewIdResources.zxingview);
        scanView.setDelegate(new QRCodeView.Delegate() {
            @Override
            public void onScanQRCodeSuccess(String result) {
                // Vibrates for 200 ms when a vibrator service is present, then returns the result.
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(200);
                }

                Intent intent = new Intent();
                intent.putExtra("SCAN_RESULT", result);
                setResult(RESULT_OK, intent);

                finish();
            }

            // BGA QR code 1.1.9 has no brightness callback, so nothing calls this.
            public void onCameraAmbientBrightnessChanged(boolean bright) {
            }

            @Override
            public void onScanQRCodeOpenCameraError() {
                // If the camera cannot be opened, shows a toast and closes.
                ToastUtils.showToast(context.getString(StringResources.lib_fail_camera_poen));
                finish();
            }
        });
        ScanBoxView scanBar = scanView.getScanBoxView();

        // 扫描框边长取屏幕短边的 2/3
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Multiplies before dividing. Example: 1080 x 1920 pixels gives 1080 * 2 / 3 = 720 for
        // both sides.
        int side = (w > h ? h : w) * 2 / 3;

        scanBar.setRectWidth(side);
        scanBar.setRectHeight(side);

        View scanImage = findCachedView(ViewIdResources.iv_scan_corner);
        ViewGroup.MarginLayoutParams lighParams = (ViewGroup.MarginLayoutParams) scanImage.getLayoutParams();
        // The corner frame is 40 dp wider than the box. Example: density 3 gives 720 + 120 = 840
        // px, which is 20 dp beyond each edge.
        lighParams.width = lighParams.height= (int) (side + 40F * dm.density);
        scanImage.setLayoutParams(lighParams);
    }

    @Override
    protected void onDestroy() {
        // The scanner is released before the activity finishes being destroyed.
        scanView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops recognition before pausing; onResume restarts it.
        scanView.stopSpotAndHiddenRect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        scanView.startSpotAndShowRect();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with stopCamera in onStop, so the camera is held only while the activity is
        // visible.
        scanView.startCamera();
    }

    @Override
    protected void onStop() {
        scanView.stopCamera();
        super.onStop();
    }
}
