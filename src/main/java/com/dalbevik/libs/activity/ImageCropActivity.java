/*
 * Loads an image from the path passed in the intent, scaled down to about screen size, and shows
 * it in an ImageCropView with a circular or rectangular focus frame whose size also comes from the
 * intent. On commit, the view writes the cropped result under the cache's cropTemp folder. The
 * save listener then returns the file's canonical path as the "path" result extra, or shows a
 * toast on failure. The decoded bitmap is held only until the activity is destroyed.
 */
package com.dalbevik.libs.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.dalbevik.libs.R;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.widget.ImageCropView;

import java.io.File;
import java.io.IOException;

/**
 * 图片裁剪
 */

public class ImageCropActivity extends BaseActivity implements View.OnClickListener, ImageCropView.OnBitmapSaveCompleteListener {
    private ImageCropView cv_crop_image;

    private Bitmap mBitmap;

    private Context mContext;

    /**
     * Output size handed to the crop view when saving; defaults to half the screen width for both
     * sides.
     */
    private int outputX;
    private int outputY;

    /**
     * 是否只保存框选取的那一部分
     */
    private boolean isSaveRectangle;

    /**
     * Picks a whole-number downscale factor from the bounds-only decode. If either side exceeds
     * the target, the ratio of the longer side is used, with integer division. Example: 4000x3000
     * against 1080x1920 gives widthRatio 4000/1080 = 3 and heightRatio 3000/1920 = 1. Width is
     * longer, so the result is 3. An image within both limits keeps 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的宽度
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽度和目标宽度的比率
            int widthRatio = width / reqWidth;

            int heightRatio = height / reqHeight;
            // Only the longer side's ratio counts, so the shorter side may still exceed its limit
            // after scaling.
            inSampleSize = width > height ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    @Override
    public void onBitmapSaveError(File file) {
        Toast.makeText(mContext, mContext.getString(R.string.error_save_pic_crop), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Result contract for callers: RESULT_OK with the saved file's canonical path under "path". If
     * resolving that path throws, the result is still sent, just without the extra.
     */
    @Override
    public void onBitmapSaveSuccess(File file) {
        Intent intent = new Intent();
        try {
            intent.putExtra("path", file.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.iv_top_back) {
            setResult(RESULT_CANCELED);
            finish();
        }

        else if (id == R.id.tv_top_commit) {
            // The save runs through the crop view; this activity only finishes from the success
            // callback, not here.
            cv_crop_image.saveBitmapToFile(new File(mContext.getCacheDir() + "/cropTemp/"), outputX, outputY,
                    isSaveRectangle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        mContext = this;

        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        findCachedView(R.id.tv_top_commit).setOnClickListener(this);
        cv_crop_image = (ImageCropView) findCachedView(R.id.cv_crop_image);
        cv_crop_image.setOnBitmapSaveCompleteListener(this);

        Intent intent = getIntent();
        int screenWidth = ImageUtils.getScreenWidth();
        int defaultSize = screenWidth / 2;
        // Every sizing extra is optional and falls back to half the screen width, so a bare intent
        // with only "path" yields a square crop.
        outputX = intent.getIntExtra("outputX", defaultSize);
        outputY = intent.getIntExtra("outputY", defaultSize);
        isSaveRectangle = intent.getBooleanExtra("isSaveRectangle", true);
        String path = intent.getStringExtra("path");
        boolean isCircle = intent.getBooleanExtra("isCircle", false);
        int focusWidth = intent.getIntExtra("focusWidth", defaultSize);
        int focusHeight = intent.getIntExtra("focusHeight", defaultSize);
        ImageCropView.Style style = isCircle ? ImageCropView.Style.CIRCLE : ImageCropView.Style.RECTANGLE;
        cv_crop_image.setFocusStyle(style);
        cv_crop_image.setFocusWidth(focusWidth);
        cv_crop_image.setFocusHeight(focusHeight);

        // Two-pass decode: the first pass only fills outWidth/outHeight, letting the sample size
        // be chosen before any pixels are allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        options.inSampleSize = calculateInSampleSize(options, displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        options.inJustDecodeBounds = false;
        // Second pass decodes the pixels at the reduced size; it must come after
        // inJustDecodeBounds is reset to false, or no bitmap is returned.
        mBitmap = BitmapFactory.decodeFile(path, options);

        cv_crop_image.setImageBitmap(mBitmap);
    }

    @Override
    protected void onDestroy() {
        // Frees the pixel memory right away; the null check covers a decode that returned nothing.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        super.onDestroy();
    }
}
