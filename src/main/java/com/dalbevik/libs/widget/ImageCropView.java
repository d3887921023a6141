/*
 * Lets the user pan and pinch-zoom a picture behind a fixed crop frame in the middle of the view,
 * then writes the part under the frame to a file. One Matrix maps bitmap pixels to view pixels.
 * onLayout sets its first fit, the touch and scale handlers change it, keepFocusCovered corrects
 * it after each change, and saveBitmapToFile inverts it to find the frame in the bitmap. onDraw
 * darkens everything outside the frame and outlines it.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片裁剪控件：图片可拖动、双指缩放，中间的裁剪框（矩形或圆形）之外加遮罩，保存时裁出框内的图像
 */
public class ImageCropView extends AppCompatImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    public interface OnBitmapSaveCompleteListener {
        void onBitmapSaveSuccess(File file);

        void onBitmapSaveError(File file);
    }

    private final Matrix matrix = new Matrix();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The frame in view coordinates, rebuilt on every layout as a focusWidth x focusHeight box of
     * pixels centred in the view.
     */
    private final RectF focusRect = new RectF();
    private final Path focusPath = new Path();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private Style focusStyle = Style.RECTANGLE;
    private int focusWidth = 250, focusHeight = 250;
    private float lastX, lastY;
    /**
     * True once onLayout has fitted the current bitmap. A new bitmap or frame size clears it, so
     * the next layout fits the image again; otherwise layouts keep the user's pan and zoom.
     */
    private boolean imageLaidOut;
    private OnBitmapSaveCompleteListener listener;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type lets setImageMatrix decide where the picture is drawn.
        setScaleType(ScaleType.MATRIX);
        maskPaint.setColor(0xAF000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zooms around the point between the fingers; keepFocusCovered then undoes any
                // zoom-out that would leave part of the frame empty.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepFocusCovered();
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setFocusStyle(Style style) {
        this.focusStyle = style;
        invalidate();
    }

    public void setFocusWidth(int width) {
        this.focusWidth = width;
        imageLaidOut = false;
        requestLayout();
    }

    public void setFocusHeight(int height) {
        this.focusHeight = height;
        imageLaidOut = false;
        requestLayout();
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        imageLaidOut = false;
        super.setImageBitmap(bm);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        focusRect.set(cx - focusWidth / 2f, cy - focusHeight / 2f, cx + focusWidth / 2f, cy + focusHeight / 2f);
        if (bitmap != null && !imageLaidOut && getWidth() > 0) {
            // The image starts centred and just large enough to cover the focus frame.
            float scale = Math.max(focusRect.width() / bitmap.getWidth(), focusRect.height() / bitmap.getHeight());
            // The scale is also at least the one that fits the whole picture in the view. For
            // example, a 4000 x 3000 picture in a 1080 x 1920 view with a 250 frame needs 0.083 to
            // cover, and fitting gives min(0.27, 0.64) = 0.27. So 0.27 is used, giving 1080 x 810.
            scale = Math.max(scale, Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()));
            matrix.setScale(scale, scale);
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
            setImageMatrix(matrix);
            imageLaidOut = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap, touches are handled as in a plain image view.
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees every event first. A one-finger move pans only while no pinch is
        // running, and lastX/lastY are updated on every move, so panning resumes without a jump
        // after a pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepFocusCovered();
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues the drag from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }

    /**
     * Scales up and moves the image so it always covers the whole focus frame.
     */
    private void keepFocusCovered() {
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        // For example, an image mapped to 200 x 400 under a 250 x 250 frame is scaled by 1.25
        // about the frame centre to 250 x 500, then mapped again.
        if (image.width() < focusRect.width() || image.height() < focusRect.height()) {
            float scale = Math.max(focusRect.width() / image.width(), focusRect.height() / image.height());
            matrix.postScale(scale, scale, focusRect.centerX(), focusRect.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        float dx = 0, dy = 0;
        // An image edge that has moved inside the frame is pulled back to the frame's edge on that
        // axis.
        if (image.left > focusRect.left) dx = focusRect.left - image.left;
        else if (image.right < focusRect.right) dx = focusRect.right - image.right;
        if (image.top > focusRect.top) dy = focusRect.top - image.top;
        else if (image.bottom < focusRect.bottom) dy = focusRect.bottom - image.bottom;
        matrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        focusPath.reset();
        if (focusStyle == Style.CIRCLE) {
            // A circle frame uses half the frame's shorter side as its radius.
            focusPath.addCircle(focusRect.centerX(), focusRect.centerY(), Math.min(focusRect.width(), focusRect.height()) / 2, Path.Direction.CCW);
        } else {
            focusPath.addRect(focusRect, Path.Direction.CCW);
        }
        // The mask darkens everything outside the focus frame.
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        // Clipping with DIFFERENCE leaves only the area outside the frame path, so drawColor
        // paints the mask colour there alone; the outline is drawn after restore, so it is not
        // clipped.
        canvas.clipPath(focusPath, android.graphics.Region.Op.DIFFERENCE);
        canvas.drawColor(maskPaint.getColor());
        canvas.restore();
        canvas.drawPath(focusPath, borderPaint);
    }

    /**
     * Crops the image under the focus frame, scales it to outWidth x outHeight and writes it to a
     * new file in folder on a background thread; the listener hears the result on the main
     * thread. With the circle style and isSaveRectangle false the outside of the circle is left
     * transparent (PNG).
     */
    public void saveBitmapToFile(File folder, int outWidth, int outHeight, boolean isSaveRectangle) {
        if (bitmap == null) {
            return;
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        RectF source = new RectF(focusRect);
        // The inverse matrix turns the frame from view coordinates into bitmap pixels, giving the
        // source area to copy.
        inverse.mapRect(source);
        boolean circle = focusStyle == Style.CIRCLE && !isSaveRectangle;
        Bitmap.CompressFormat format = circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // The file name carries the date and time to the second, and its extension follows the
        // chosen format.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date())
                + (circle ? ".png" : ".jpg");
        File file = new File(folder, name);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The bitmap, source area and circle choice are fixed before the thread starts, so later
        // changes to the view do not alter this save.
        Bitmap source0 = bitmap;
        new Thread(() -> {
            boolean saved = false;
            // The circle output needs an alpha channel for its transparent corners; the rectangle
            // output does not, so it uses RGB_565.
            Bitmap out = Bitmap.createBitmap(outWidth, outHeight, circle ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            RectF dest = new RectF(0, 0, outWidth, outHeight);
            if (circle) {
                canvas.drawOval(dest, paint);
                // With SRC_IN, the picture drawn next is kept only where the oval was drawn, which
                // leaves the corners transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }
            Matrix drawMatrix = new Matrix();
            // FILL stretches the source area to the output size on each axis separately, so an
            // output whose aspect ratio differs from the frame's stretches the picture.
            drawMatrix.setRectToRect(source, dest, Matrix.ScaleToFit.FILL);
            canvas.drawBitmap(source0, drawMatrix, paint);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                // saved stays false when the file cannot be opened or compress reports failure.
                saved = out.compress(format, 90, os);
            } catch (IOException e) {
                saved = false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                out.recycle();
            }
            boolean success = saved;
            // The result is posted to the main thread and the listener field is read there, so
            // whichever listener is set at that moment hears it; with no listener, nothing
            // happens.
            mainHandler.post(() -> {
                if (listener == null) return;
                if (success) {
                    listener.onBitmapSaveSuccess(file);
                } else {
                    listener.onBitmapSaveError(file);
                }
            });
        }).start();
    }
}
