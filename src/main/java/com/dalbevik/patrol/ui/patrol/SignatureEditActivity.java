/*
 * Lets the user draw a signature on a DrawView, optionally starting from an existing image whose
 * path comes in the "path" extra, and returns the saved image's path to the caller. onCreate wires
 * the views through initViews, then waits until the DrawView has been laid out before loading the
 * old file as its background. The clear button is enabled only while there is something to clear;
 * the DrawView listener callbacks switch it. Committing calls saveSignature, which writes the
 * capture to the app directory and finishes with RESULT_OK and a new "path" extra.
 */
package com.dalbevik.patrol.ui.patrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.DrawView;

import com.byox.drawview.enums.DrawingCapture;
import photo.picker.http.LoadingSubscriber;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureEditActivity extends BaseActivity implements View.OnClickListener {

    private View clearButton;
    private DrawView drawView;


    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView tvTitle = findCachedView(R.id.tv_top_title);
        tvTitle.setText(context.getString(R.string.add_signature));

        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        clearButton = findCachedView(R.id.tv_clear);
        clearButton.setOnClickListener(this);

        drawView = findCachedView(R.id.dv_signature);
        // Only the clear and end callbacks do anything here: they disable the clear button and
        // make it half transparent when the canvas is emptied, and restore it once a stroke ends.
        drawView.setOnDrawViewListener(new DrawView.OnDrawViewListener() {
            @Override
            public void onStartDrawing() {

            }

            @Override
            public void onRequestText() {

            }

            @Override
            public void onClearDrawing() {
                clearButton.setEnabled(false);
                clearButton.setAlpha(0.5f);
            }

            @Override
            public void onEndDrawing() {
                clearButton.setEnabled(true);
                clearButton.setAlpha(1f);
            }

            @Override
            public void onAllMovesPainted() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Repeated taps on the same view are dropped, so a double tap on commit cannot save and
        // finish twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.tv_top_commit:
                saveSignature();
                break;
            case R.id.tv_clear:
                drawView.restartDrawing();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_edit);

        final String path = getIntent().getStringExtra("path");
        initViews();

        // Starts disabled because the canvas is empty until the user draws or an existing
        // signature is loaded.
        clearButton.setEnabled(false);
        clearButton.setAlpha(0.5f);

        if (!TextUtils.isEmpty(path)) {
            File signatureFile = new File(path);
            if (signatureFile.exists()) {
                loadingDialog.show(context.getString(R.string.loading_signature));
                // The background is applied only after the first global layout, when the DrawView
                // has its size, and the listener removes itself so later layout passes do not load
                // it again.
                drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        drawView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // A loaded signature counts as content, so clearing is allowed before the
                        // user draws anything.
                        clearButton.setEnabled(true);
                        clearButton.setAlpha(1f);

                        // Load the existing signature as the drawing background once the view is laid out
                        io.reactivex.Observable.just(signatureFile)
                                .compose(PatrolRepository.applySchedulers())
                                .doOnNext((Consumer<File>) file -> {
                                    drawView.setBackgroundImage(file, com.byox.drawview.enums.BackgroundType.FILE, com.byox.drawview.enums.BackgroundScale.CENTER_CROP);
                                })
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new LoadingSubscriber(loadingDialog));
                    }
                });


            }
        }
    }

    public void saveSignature() {
        try {
            // The capture must hold the bitmap first and its file extension second; a null or
            // shorter result is reported as a failure before any file is created.
            Object[] objects = drawView.createCapture(DrawingCapture.BITMAP);
            if (objects == null || objects.length < 2) {
                ToastUtils.showToast(context.getString(R.string.save_signature_fail));
                return;
            }

            Bitmap bitmap = (Bitmap) objects[0];
            // The file is named by the current time in milliseconds plus the extension, for
            // example 1700000000000.png, so each save creates a new file rather than overwriting
            // an earlier one.
            File outputFile = new File(FileUtils.getAppDir(context), String.valueOf(System.currentTimeMillis()) + "." + objects[1]);
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                // An extension of "jpg" selects JPEG and any other value selects PNG, both at quality
                // 100.
                bitmap.compress("jpg".equals(objects[1]) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                        100, fos);
            } finally {
                fos.close();
            }

            Intent data = new Intent();
            // The caller reads the result under the same "path" key that this screen accepts as
            // input.
            data.putExtra("path", outputFile.getCanonicalPath());
            setResult(Activity.RESULT_OK, data);
            finish();
        } catch (Exception e) {
            // Any failure while capturing, writing or resolving the path leaves the activity open
            // with no result set.
            ToastUtils.showToast(context.getString(R.string.save_signature_fail));
            e.printStackTrace();
        }
    }


}
