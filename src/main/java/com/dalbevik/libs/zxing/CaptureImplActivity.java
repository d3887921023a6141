/*
 * Adds three things to the library capture screen: a close button, a file button shown only when
 * KEY_PICK_FILE is true, and relaying of the file-decode result back to this screen's caller.
 */
package com.dalbevik.libs.zxing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.king.zxing.CaptureActivity;

import app.res.ViewIdResources;

/**
 * Scan screen built on the ZXingLite base class; getIvTorchId() tells the base which view is the flashlight
 * toggle.
 */
public final class CaptureImplActivity extends CaptureActivity {
    /**
     * Holds this activity so the click lambda can build the DecodeImageActivity intent with it.
     */
    private Context context;

    @Override
    public int getIvTorchId() {
        return ViewIdResources.cb_scan_flash;
    }

    /**
     * Passes DecodeImageActivity's result code and intent straight to this screen's caller, then
     * closes.
     */
    @Override
    protected void onActivityResult(int i, int i2, @Nullable Intent intent) {
        super.onActivityResult(i, i2, intent);
        setResult(i2, intent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        getCaptureHelper().vibrate(true);
        findViewById(ViewIdResources.iv_scan_close).setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra(DecodeImageActivity.KEY_PICK_FILE, false)) {
            findViewById(ViewIdResources.iv_scan_file).setOnClickListener(v -> {
                Intent intent2 = new Intent(context, DecodeImageActivity.class);
                intent2.putExtra(DecodeImageActivity.KEY_PICK_FILE, true);
                startActivityForResult(intent2, 1);
            });
        } else {
            findViewById(ViewIdResources.iv_scan_file).setVisibility(View.GONE);
        }
    }
}
