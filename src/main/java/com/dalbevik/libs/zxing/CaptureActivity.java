/*
 * Runs a live camera scanner. onResume builds a new CameraManager, hands it to the viewfinder and
 * opens the camera on the preview surface: at once if the surface already exists, otherwise from
 * surfaceCreated once it appears. initCamera then creates a DecodeHandler bound to this activity,
 * which exposes the camera manager, handler and viewfinder through getters. handleDecode ends a
 * scan by returning the text, and onPause stops the handler, timer and camera driver in that
 * order.
 */
package com.dalbevik.libs.zxing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.zxing.camera.CameraManager;
import com.dalbevik.libs.zxing.decode.DecodeHandler;
import com.dalbevik.libs.zxing.decode.InactivityTimer;
import com.dalbevik.libs.zxing.view.ViewfinderView;

import app.res.Layouts;
import app.res.ViewIdResources;

import java.util.Collection;

public final class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    private CameraManager cameraManager;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether onResume can open the
     * camera right away or must wait for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer = null;
    private DecodeHandler decodeHandler;
    private ViewfinderView viewfinderView = null;
    /**
     * Only ever set to null in this class, so every DecodeHandler built here receives null for
     * both this and characterSet.
     */
    private Collection<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;

    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    public CameraManager getCameraManager() {
        return this.cameraManager;
    }

    public Handler getDecodeHandler() {
        return this.decodeHandler;
    }

    public ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    /**
     * Passes DecodeImageActivity's result code and intent unchanged to this activity's own caller
     * and closes, so a picked-file result reaches the launcher just as a camera result would.
     */
    @Override
    protected void onActivityResult(int i, int i2, @Nullable Intent intent) {
        super.onActivityResult(i, i2, intent);
        setResult(i2, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(Layouts.capture_activity);
        this.hasSurface = false;
        this.inactivityTimer = new InactivityTimer(this);
        findCachedView(ViewIdResources.iv_scan_close).setOnClickListener(v -> finish());
        if (getIntent().getBooleanExtra(DecodeImageActivity.KEY_PICK_FILE, false)) {
            findViewById(ViewIdResources.iv_scan_file).setOnClickListener(v -> {
                Intent intent2 = new Intent(context, DecodeImageActivity.class);
                intent2.putExtra(DecodeImageActivity.KEY_PICK_FILE, true);
                startActivityForResult(intent2, 1);
            });
        } else {
            findViewById(ViewIdResources.iv_scan_file).setVisibility(View.GONE);
        }
        this.viewfinderView = (ViewfinderView) findCachedView(ViewIdResources.viewfinder_view);
        ((CheckBox) findCachedView(ViewIdResources.cb_scan_flash)).setOnCheckedChangeListener((compoundButton, z) -> {
            if (z) {
                cameraManager.openFlashlight();
            } else {
                cameraManager.closeFlashlight();
            }
        });
    }

    @Override
    protected void onDestroy() {
        this.inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The handler is stopped before closeDriver so decoding ends before the camera is
        // released; nulling it lets initCamera build a fresh one on the next resume.
        if (this.decodeHandler != null) {
            this.decodeHandler.quitSynchronously();
            this.decodeHandler = null;
        }
        this.inactivityTimer.onPause();
        this.cameraManager.closeDriver();
        // With no live surface, the callback added in onResume is removed so that a surface
        // appearing later does not open the camera while paused.
        if (!this.hasSurface) {
            ((SurfaceView) findViewById(ViewIdResources.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.cameraManager = new CameraManager(getApplication());
        getViewfinderView().setCameraManager(this.cameraManager);
        this.decodeHandler = null;
        SurfaceHolder holder = ((SurfaceView) findCachedView(ViewIdResources.preview_view)).getHolder();
        if (this.hasSurface) {
            initCamera();
        } else {
            holder.addCallback(this);
            holder.setType(3);
        }
        this.inactivityTimer.onResume();
        this.decodeFormats = null;
        this.characterSet = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The guard keeps a repeated surfaceCreated from opening the camera twice.
        if (!this.hasSurface) {
            this.hasSurface = true;
            initCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.hasSurface = false;
    }

    /**
     * A null result only vibrates and shows a failure toast, leaving the scanner open; a non-null
     * one is returned under KEY_SCAN_RESULT with result code -1 and the activity finishes.
     */
    public void handleDecode(String str, Bitmap bitmap) {
        this.inactivityTimer.onActivity();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
        if (str == null) {
            ToastUtils.showToast("扫描失败，请重试");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(DecodeImageActivity.KEY_SCAN_RESULT, str);
        setResult(-1, intent);
        finish();
    }

    /**
     * Creates the DecodeHandler only if none exists; any exception, including one from openDriver,
     * is caught and shown as a toast, and the activity stays open with no handler.
     */
    private void initCamera() {
        try {
            SurfaceHolder holder = ((SurfaceView) findViewById(ViewIdResources.preview_view)).getHolder();
            this.cameraManager.openDriver(holder);
            if (this.decodeHandler == null) {
                this.decodeHandler = new DecodeHandler(this, this.decodeFormats, this.characterSet, this.cameraManager);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "相机打开失败", 0).show();
        }
    }
}
