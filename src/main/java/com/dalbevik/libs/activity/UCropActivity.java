/*
 * Hosts a uCrop crop screen configured by uCrop-style Intent extras. onCreate lays out the views,
 * reads the options into the crop and overlay views, then loads the input URI; the load listener
 * fades the crop view in, and the commit button crops with the chosen format and quality. Every
 * load or crop outcome ends the activity with a result: RESULT_OK with the output URI, aspect
 * ratio and size, or code 96 carrying the Throwable. Close finishes without setting a result, and
 * the two rotate buttons turn the image by 90 degrees.
 */
package com.dalbevik.libs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import app.res.Layouts;
import app.res.StringResources;
import app.res.ViewIdResources;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.yalantis.ucrop.R;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.util.ArrayList;

public class UCropActivity extends BaseActivity implements View.OnClickListener {

    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    private View blockView;

    /**
     * Both values are overwritten by processOptions before any crop can start; 90 is also the
     * quality used when the extra is missing.
     */
    private Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    private int compressQuality = 90;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_ucrop);

        Intent intent = getIntent();
        // initViews must run first, because setImageData writes options straight into
        // cropImageView and overlayView.
        initViews();
        setImageData(intent);

        // Turns off the rotation gesture after options are applied, so the image rotates only
        // through the two rotate buttons.
        cropImageView.setRotateEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cropImageView != null) {
            // Stops the crop view's pending animations while the activity is not visible.
            cropImageView.cancelAllAnimations();
        }
    }

    private void initViews() {
        findCachedView(ViewIdResources.tv_close).setOnClickListener(this);
        findCachedView(ViewIdResources.tv_commit).setOnClickListener(this);
        findCachedView(ViewIdResources.iv_rotate_left).setOnClickListener(this);
        findCachedView(ViewIdResources.iv_rotate_right).setOnClickListener(this);
        cropView = (UCropView) findCachedView(ViewIdResources.ucrop);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // mImageListener is a field initializer, so it is already set when initViews runs from
        // onCreate.
        cropImageView.setTransformImageListener(mImageListener);
        blockView = findCachedView(ViewIdResources.blockView);
    }

    @Override
    public void onClick(View v) {
        // Drops clicks that RepeatCallFilter flags as repeated for this view.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == ViewIdResources.tv_close) {
            finish();
        } else if (id == ViewIdResources.iv_rotate_left) {
            rotateByAngle(-90);
        } else if (id == ViewIdResources.iv_rotate_right) {
            rotateByAngle(90);
        } else if (id == ViewIdResources.tv_commit) {
            cropAndSaveImage();
        }
    }

    private void rotateByAngle(int angle) {
        cropImageView.postRotate(angle);
        // Re-fits the image after rotating, since a turned image may no longer cover the crop
        // frame.
        cropImageView.setImageToWrapCropBounds();
    }

    private void setImageData(@NonNull Intent intent) {
        Uri inputUri = intent.getParcelableExtra("com.yalantis.ucrop.InputUri");
        Uri outputUri = intent.getParcelableExtra("com.yalantis.ucrop.OutputUri");
        // Options are applied before the image is loaded, so the max bitmap size and aspect ratio
        // are in place for setImageUri.
        processOptions(intent);

        if (inputUri != null && outputUri != null) {
            try {
                cropImageView.setImageUri(inputUri, outputUri);
            } catch (Exception e) {
                // A load that throws here, or a missing input or output URI below, finishes at
                // once with the error as the result.
                setResultError(e);
                finish();
            }
        } else {
            setResultError(new NullPointerException(getString(StringResources.ucrop_error_input_data_is_absent)));
            finish();
        }
    }

    private void processOptions(@NonNull Intent intent) {
        // Bitmap compression options
        String compressFormatName = intent.getStringExtra("com.yalantis.ucrop.CompressionFormatName");
        Bitmap.CompressFormat compressFormat = null;
        if (!TextUtils.isEmpty(compressFormatName)) {
            // A name that matches no CompressFormat constant makes Enum.valueOf throw
            // IllegalArgumentException.
            compressFormat = Bitmap.CompressFormat.valueOf(compressFormatName);
        }
        this.compressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

        this.compressQuality = intent.getIntExtra("com.yalantis.ucrop.CompressionQuality", 90);

        // Gestures options
        int[] allowedGestures = intent.getIntArrayExtra("com.yalantis.ucrop.AllowedGestures");
        if (allowedGestures != null && allowedGestures.length == 3) {
            // the allowed gestures are read but not applied
        }

        // Crop image view options
        cropImageView.setMaxBitmapSize(intent.getIntExtra("com.yalantis.ucrop.MaxBitmapSize", 0));
        cropImageView.setMaxScaleMultiplier(intent.getFloatExtra("com.yalantis.ucrop.MaxScaleMultiplier", 10.0F));
        cropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("com.yalantis.ucrop.ImageToCropBoundsAnimDuration", 500));

        // Overlay view options
        overlayView.setFreestyleCropEnabled(intent.getBooleanExtra("com.yalantis.ucrop.FreeStyleCrop", false));
        // Colors and stroke widths fall back to uCrop's own default resources when the extras are
        // absent.
        overlayView.setDimmedColor(intent.getIntExtra("com.yalantis.ucrop.DimmedLayerColor", getResources().getColor(R.color.ucrop_color_default_dimmed)));
        overlayView.setCircleDimmedLayer(intent.getBooleanExtra("com.yalantis.ucrop.CircleDimmedLayer", false));
        overlayView.setShowCropFrame(intent.getBooleanExtra("com.yalantis.ucrop.ShowCropFrame", true));
        overlayView.setCropFrameColor(intent.getIntExtra("com.yalantis.ucrop.CropFrameColor", getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        overlayView.setCropFrameStrokeWidth(intent.getIntExtra("com.yalantis.ucrop.CropFrameStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
        overlayView.setShowCropGrid(intent.getBooleanExtra("com.yalantis.ucrop.ShowCropGrid", true));
        overlayView.setCropGridRowCount(intent.getIntExtra("com.yalantis.ucrop.CropGridRowCount", 2));
        overlayView.setCropGridColumnCount(intent.getIntExtra("com.yalantis.ucrop.CropGridColumnCount", 2));
        overlayView.setCropGridColor(intent.getIntExtra("com.yalantis.ucrop.CropGridColor", getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        overlayView.setCropGridStrokeWidth(intent.getIntExtra("com.yalantis.ucrop.CropGridStrokeWidth", getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));

        // Aspect ratio options
        float aspectRatioX = intent.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0);
        float aspectRatioY = intent.getFloatExtra("com.yalantis.ucrop.AspectRatioY", 0);

        int aspectRationSelectedByDefault = intent.getIntExtra("com.yalantis.ucrop.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra("com.yalantis.ucrop.AspectRatioOptions");

        // An explicit ratio wins when both parts are positive: X 16 and Y 9 give 16 / 9 ≈ 1.78.
        // Otherwise the list entry at the default index is used, if the list exists and the index
        // is below its size.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            cropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
            cropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() / aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
        } else {
            cropImageView.setTargetAspectRatio(0.0F);
        }

        // Result bitmap max size options
        int maxSizeX = intent.getIntExtra("com.yalantis.ucrop.MaxSizeX", 0);
        int maxSizeY = intent.getIntExtra("com.yalantis.ucrop.MaxSizeY", 0);

        // Limits are set only when both are positive; otherwise the crop view keeps its own result
        // size limits.
        if (maxSizeX > 0 && maxSizeY > 0) {
            cropImageView.setMaxResultImageSizeX(maxSizeX);
            cropImageView.setMaxResultImageSizeY(maxSizeY);
        }
    }

    /**
     * Callbacks from the crop view's image loading; rotation and scale changes are not acted on.
     */
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onLoadComplete() {
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            // blockView is made non-clickable once the image has loaded and clickable again in
            // cropAndSaveImage.
            blockView.setClickable(false);

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            // A load failure ends the activity with the exception in the error result.
            setResultError(e);
            finish();
        }

        @Override
        public void onRotate(float currentAngle) {
        }

        @Override
        public void onScale(float currentScale) {
        }
    };

    protected void cropAndSaveImage() {
        // blockView stays clickable for the rest of the crop; it is not reset in either callback
        // because both finish the activity.
        blockView.setClickable(true);

        // Crops with the format and quality read by processOptions, then finishes from whichever
        // callback runs.
        cropImageView.cropAndSaveImage(compressFormat, compressQuality, new BitmapCropCallback() {

            @Override
            public void onBitmapCropped(@NonNull Uri resultUri, int imageWidth, int imageHeight) {
                // uCrop 2.2.0 reports no crop offsets, so 0, 0 is returned for them.
                setResultUri(resultUri, cropImageView.getTargetAspectRatio(), 0, 0, imageWidth, imageHeight);
                finish();
            }

            @Override
            public void onCropFailure(@NonNull Throwable t) {
                setResultError(t);
                finish();
            }

        });
    }

    /**
     * Writes RESULT_OK with extras named after the same uCrop keys used for the input. The caller
     * gets back the output URI, the crop view's target aspect ratio and the result size in pixels;
     * the offsets are 0 from this activity's only call.
     */
    protected void setResultUri(Uri uri, float resultAspectRatio, int offsetX, int offsetY, int imageWidth, int imageHeight) {
        setResult(RESULT_OK, new Intent()
                .putExtra("com.yalantis.ucrop.OutputUri", uri)
                .putExtra("com.yalantis.ucrop.CropAspectRatio", resultAspectRatio)
                .putExtra("com.yalantis.ucrop.ImageWidth", imageWidth)
                .putExtra("com.yalantis.ucrop.ImageHeight", imageHeight)
                .putExtra("com.yalantis.ucrop.OffsetX", offsetX)
                .putExtra("com.yalantis.ucrop.OffsetY", offsetY));
    }

    protected void setResultError(Throwable throwable) {
        // Result code 96 with the Throwable under the Error key; a caller has to test for this
        // code, since it is neither RESULT_OK nor RESULT_CANCELED.
        setResult(96, new Intent().putExtra("com.yalantis.ucrop.Error", throwable));
    }

}
