/*
 * Draws the scanner overlay: everything outside the camera's framing rectangle is dimmed, and
 * inside it either a result bitmap is shown or corner marks, a sweeping laser line and candidate
 * points are animated. A CameraManager must be set before anything appears, since every draw reads
 * the framing rectangle from it. Candidate points come in through addPossibleResultPoint, for
 * example from the decoder via ResultPointForwarder, and onDraw swaps them out under the same
 * lock. While animating, each draw schedules a redraw of the frame area 20 ms later, so the loop
 * runs only while that branch keeps being reached.
 */
package com.dalbevik.libs.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalbevik.libs.zxing.camera.CameraManager;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When non-null, onDraw shows this image in the frame instead of the animation.
     */
    private Bitmap resultBitmap;
    private final int maskColor;//背景颜色
    private final int resultColor;//结果颜色
    private final int laserColor;
    private final int resultPointColor;
    private int cornerLength;
    /**
     * Current row of the laser line; placed at the frame top on the first draw and moved down one
     * pixel per draw.
     */
    private int laserY;
    /**
     * Points added since the last draw; onDraw hands this collection over to
     * lastPossibleResultPoints and starts a fresh one.
     */
    private Collection<ResultPoint> possibleResultPoints;
    /**
     * Points drawn on the previous frame, shown again smaller and faded; null when that frame had
     * none.
     */
    private Collection<ResultPoint> lastPossibleResultPoints;
    private CameraManager cameraManager;
    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        maskColor = resources.getColor(com.dalbevik.libs.R.color.viewfinder_mask);
        resultColor = resources.getColor(com.dalbevik.libs.R.color.result_view);
        laserColor = resources.getColor(com.dalbevik.libs.R.color.viewfinder_laser);
        resultPointColor = resources.getColor(com.dalbevik.libs.R.color.possible_result_points);
        // Starts as a list; after the first frame with points it is replaced by a HashSet, so
        // equal points added within one frame are then kept once.
        possibleResultPoints = new ArrayList<>(5);
        lastPossibleResultPoints = null;
        // 20 dp in pixels, e.g. density 3.0 gives corner arms of 60 px.
        cornerLength = (int) (context.getResources().getDisplayMetrics().density * 20);
    }

    /**
     * Nulls the field before recycling so a draw never picks up the recycled bitmap; the redraw
     * then takes the animation branch, which restarts the 20 ms loop that the result branch does
     * not schedule.
     */
    public void clearResultBitmap() {
        Bitmap tempBitmap = resultBitmap;
        resultBitmap = null;
        if (tempBitmap != null) {
            tempBitmap.recycle();
        }
        invalidate();
    }

    /**
     * Clears any result bitmap so the live scanning frame is drawn again.
     */
    public void drawViewfinder() {
        clearResultBitmap();
    }

    /**
     * Set on the first draw that has a framing rectangle so the laser starts at the frame top; it
     * is not reset afterwards.
     */
    boolean laserInitialized;

    @Override
    public synchronized void onDraw(Canvas canvas) {
        //通过cameraManager获取扫描框
        CameraManager cameraManager = this.cameraManager;
        if (cameraManager == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = cameraManager.getFramingRect();
        // Neither early return schedules a redraw, so the animation starts only when something
        // later invalidates the view.
        if (frame == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (!laserInitialized) {
            laserInitialized = true;
            laserY = frame.top;
        }
        // setColor also sets alpha from the color, so the alpha of 154 (about 60%) has to be
        // applied after it.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        paint.setAlpha(154);
        // Top, left, right and bottom bands; the +1 on the right and bottom edges leaves the
        // frame's right column and bottom row unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);
        // With a result, no redraw is scheduled, so the view stays still until clearResultBitmap
        // is called.
        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            // Each corner is two 5 px thick bars of cornerLength, one along each edge.
            paint.setColor(laserColor);
            //  ~   draw the corners  ~  //
            // Top left corner
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 5, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 5, frame.top + cornerLength, paint);
            // Top right corner
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 5, paint);
            canvas.drawRect(frame.right - 5, frame.top, frame.right, frame.top + cornerLength, paint);
            // Bottom left corner
            canvas.drawRect(frame.left, frame.bottom - 5, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 5, frame.bottom, paint);
            // Bottom right corner
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 5, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 5, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

            // ~   draw the finder marks in three corners  ~  //
            paint.setColor(Color.WHITE);
            paint.setStyle(Style.FILL);
            canvas.drawRect(frame.left + 25, frame.top + 25, frame.left + 45, frame.top + 45, paint);
            canvas.drawRect(frame.left + 25, frame.bottom - 25, frame.left + 45, frame.bottom - 45, paint);
            canvas.drawRect(frame.right - 25, frame.top + 25, frame.right - 45, frame.top + 45, paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(0xFF);
            // The paint is shared across draws, so stroke style and width are set back to FILL and
            // 1 px before the laser, and the mask of the next draw gets a filled style again.
            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(2.0f);
            canvas.drawRect(frame.left + 20, frame.top + 20, frame.left + 50, frame.top + 50, paint);
            canvas.drawRect(frame.left + 20, frame.bottom - 20, frame.left + 50, frame.bottom - 50, paint);
            canvas.drawRect(frame.right - 20, frame.top + 20, frame.right - 50, frame.top + 50, paint);

            // ~   draw the line  ~  //
            laserY += 1;
            // Wraps to the top at the bottom edge; at one pixel per 20 ms step a 500 px tall frame
            // takes at least 10 s per sweep.
            if (laserY >= frame.bottom)
                laserY = frame.top;
            paint.setColor(laserColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1.0f);
            // A 2 px tall bar centred on laserY, inset from the frame's left and right edges.
            canvas.drawRect((int) (frame.left + 2), laserY - 1, (int) (frame.right - 1), laserY + 1, paint);


            // onDraw and addPossibleResultPoint share the view's lock, so an add waits until this
            // swap is done and goes into the new set.
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                // No new points this frame, so nothing is left to fade on the next one.
                lastPossibleResultPoints = null;
            } else {
                // The batch is drawn now at radius 6, on the next frame at radius 3 and half
                // alpha, then dropped.
                possibleResultPoints = new HashSet<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(0xFF);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are offsets from the frame's top-left corner.
                    canvas.drawCircle(frame.left + point.getX(),
                            frame.top + point.getY(), 6.0f, paint);
                }
            }
            if (currentLast != null) {
                paint.setAlpha(0x7F);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(),
                            frame.top + point.getY(), 3.0f, paint);
                }
            }

            // Request another update at the animation interval, but only repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(20L,
                    frame.left, frame.top,
                    frame.right, frame.bottom);
        }
    }

    /**
     * Set CameraManager.
     *
     * @param cameraManager CameraManager
     */
    public void setCameraManager(CameraManager cameraManager) {
        // Until this is called, onDraw returns without drawing.
        this.cameraManager = cameraManager;
    }

    /**
     * Called from the decode callback. It adds into the current collection under the same lock
     * that onDraw holds.
     */
    public synchronized void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

}
