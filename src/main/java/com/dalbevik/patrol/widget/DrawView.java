/*
 * Signature pad (stands in for the DrawView library view the app used, written from
 * SignatureEditActivity's calls): records finger strokes over an optional background image, clears
 * them with restartDrawing, tells an OnDrawViewListener when a stroke starts and ends and when the
 * drawing is cleared or repainted, and gives the drawing as a bitmap with createCapture.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {

    /**
     * Callbacks fired by this view. onStartDrawing fires on a touch down and onEndDrawing when an
     * active stroke ends. onClearDrawing comes from restartDrawing, and onAllMovesPainted fires
     * after a background is set.
     */
    public interface OnDrawViewListener {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        void onRequestText();

        void onAllMovesPainted();
    }

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Every finished and in-progress stroke, drawn in insertion order. The current stroke is added
     * on touch down, so it is visible while it is being drawn.
     */
    private final List<Path> strokes = new ArrayList<>();
    /**
     * Null between strokes; MOVE and UP events do nothing while it is null.
     */
    private Path currentStroke;
    /**
     * The previous touch point, used as the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;
    private Bitmap background;
    private BackgroundScale backgroundScale;
    private OnDrawViewListener listener;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(0xFF000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels in screen pixels; on a density of 2 the line is 6 px
        // wide.
        strokePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    /** Draws the image under the strokes, fitted to the view as scale says. */
    public void setBackgroundImage(File file, BackgroundType type, BackgroundScale scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the image size into outWidth and outHeight, without
        // allocating a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        // Decoded at about the view's size, not larger.
        while (getWidth() > 0 && getHeight() > 0
                && options.outWidth / (options.inSampleSize * 2) >= getWidth()
                && options.outHeight / (options.inSampleSize * 2) >= getHeight()) {
            // Doubles the sample size while a further halving would still cover the view in both
            // directions. For a 4000x3000 image on a 1000x800 view, 2 passes (2000 and 1500) and 4
            // fails (750 < 800), so it decodes at 2000x1500. Before layout the size is 0, the loop
            // is skipped and the full image is decoded.
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // decodeFile returns null if the file cannot be decoded; drawContent then draws no
        // background.
        background = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        backgroundScale = scale;
        invalidate();
        if (listener != null) {
            listener.onAllMovesPainted();
        }
    }

    /** Removes every stroke and the background image. */
    public void restartDrawing() {
        strokes.clear();
        currentStroke = null;
        // Clearing the background too means a later capture has only a transparent ground.
        background = null;
        invalidate();
        if (listener != null) {
            listener.onClearDrawing();
        }
    }

    /** The drawing as {Bitmap, "png"}, at the view's size with a transparent ground. */
    public Object[] createCapture(DrawingCapture capture) {
        // Returns null before the view has been laid out, so callers must handle a null result.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Uses the same drawing code as onDraw, so the capture matches what is on screen;
        // ARGB_8888 keeps the untouched areas transparent.
        drawContent(new Canvas(bitmap));
        return new Object[]{bitmap, "png"};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        if (background != null) {
            canvas.save();
            // The centre-cropped image is larger than the view in one direction, so it is clipped
            // to the view's bounds.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(background, backgroundMatrix(), bitmapPaint);
            canvas.restore();
        }
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, strokePaint);
        }
    }

    /** CENTER_CROP: covers the view, centred. */
    private Matrix backgroundMatrix() {
        Matrix matrix = new Matrix();
        // Takes the larger of the two ratios so that the image covers the view. For a 1000x800
        // view and a 2000x1500 bitmap, the ratios are 0.5 and 0.533, so 0.533 gives 1066.7x800. It
        // is then shifted by -33.3 in x and 0 in y.
        float scale = Math.max(getWidth() / (float) background.getWidth(), getHeight() / (float) background.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - background.getWidth() * scale) / 2f,
                (getHeight() - background.getHeight() * scale) / 2f);
        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only the primary pointer's coordinates are used; other actions, such as a second finger
        // going down, go to the base View.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // A scrolling parent must not take the stroke over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                currentStroke = new Path();
                currentStroke.moveTo(x, y);
                // A tap without a move still leaves a dot.
                currentStroke.lineTo(x + 0.1f, y + 0.1f);
                strokes.add(currentStroke);
                lastX = x;
                lastY = y;
                if (listener != null) {
                    listener.onStartDrawing();
                }
                invalidate();
                // Returning true on ACTION_DOWN is what makes Android deliver the following MOVE
                // and UP events to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    // Each segment ends at the midpoint between the previous and current points,
                    // with the previous point as control, which smooths the line. From (10,10) to
                    // (20,30) it curves to (15,20).
                    currentStroke.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    // Move segments stop at midpoints, so the lift point itself is only reached
                    // here.
                    currentStroke.lineTo(x, y);
                    currentStroke = null;
                    invalidate();
                    if (listener != null) {
                        listener.onEndDrawing();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
