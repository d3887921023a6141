/*
 * Calls must follow the order openDriver, startPreview, then requestPreviewFrame as often as
 * needed, then stopPreview and closeDriver. closeDriver also stops the preview itself. The public
 * methods are synchronized on this object. The preview callback and the focus task run outside
 * that lock, on the camera's callback thread and on focusHandler. The focus loop runs only when
 * the camera supports auto focus but not continuous-picture focus. Both scan-box rectangles are
 * cached, and they are dropped when the camera is opened or closed.
 */
package com.dalbevik.libs.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scan screen: opens it into the preview surface, hands single
 * preview frames to a decode handler, keeps it focused and switches the torch. Frames arrive in
 * the camera's landscape orientation; on a portrait screen the preview is shown turned by 90
 * degrees, and getFramingRectInPreview gives the scan box in the coordinates of the turned frame.
 */
public final class CameraManager {

    /**
     * The delay between the end of one autofocus and the next, and also the retry delay after
     * autoFocus throws.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private final Context context;
    private final Point screenResolution;
    private Camera camera;
    private Point previewResolution;
    private boolean previewing;
    private boolean autoFocusLoop;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private Handler previewHandler;
    private int previewMessage;
    /**
     * Created on the thread that builds this object, which must have a Looper; focusTask runs on
     * that thread.
     */
    private final Handler focusHandler = new Handler();

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The fields are copied once so that the check and the use below see the same values,
            // even if stopPreview clears previewHandler meanwhile.
            Handler handler = previewHandler;
            Point resolution = previewResolution;
            if (handler != null && resolution != null) {
                // One frame per request: the decoder asks again when it is done.
                previewHandler = null;
                Message message = handler.obtainMessage(previewMessage, resolution.x, resolution.y, data);
                message.sendToTarget();
            }
        }
    };

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends on its own once the preview stops or the camera is released, because
            // each run checks these before focusing.
            if (camera != null && previewing && autoFocusLoop) {
                try {
                    // The next run is posted from the autofocus callback, whether or not focusing
                    // succeeded, so two focus calls never overlap.
                    camera.autoFocus((success, cam) -> focusHandler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS));
                } catch (RuntimeException e) {
                    // A focus already running or a camera being closed: try again later.
                    focusHandler.postDelayed(focusTask, AUTO_FOCUS_INTERVAL_MS);
                }
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taken once in pixels. Rotating the screen later changes neither isPortrait nor the scan
        // box.
        this.screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public boolean isPortrait() {
        // A square screen counts as landscape.
        return screenResolution.y > screenResolution.x;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        // Reopening reuses the camera already held and only rebinds the surface and parameters.
        if (theCamera == null) {
            // Opens the first back-facing camera, and returns null if the device has none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("no back camera");
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);
        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = findPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Reset on every open so a mode chosen for an earlier setup does not carry over.
        autoFocusLoop = false;
        if (focusModes != null) {
            // Continuous-picture focus needs no loop, while plain auto focus needs focusTask. If
            // neither mode is supported, the focus mode is left as it was.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop = true;
            }
        }
        theCamera.setParameters(parameters);
        // Read back after setParameters. Frames are sized by this value, and the scan box is
        // scaled to it.
        Camera.Size actual = theCamera.getParameters().getPreviewSize();
        previewResolution = new Point(actual.width, actual.height);
        theCamera.setDisplayOrientation(isPortrait() ? 90 : 0);
        // The preview size may have changed, so the scaled scan box is recomputed on its next use.
        framingRectInPreview = null;
    }

    /**
     * The supported size closest in shape to the (landscape) screen, the largest of those that do
     * not exceed the screen.
     */
    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // The current size is returned if no sizes are listed, or if every listed size is larger
        // than the screen.
        Camera.Size best = parameters.getPreviewSize();
        if (sizes == null || sizes.isEmpty()) {
            return best;
        }
        int screenLong = Math.max(screenResolution.x, screenResolution.y);
        int screenShort = Math.min(screenResolution.x, screenResolution.y);
        double screenRatio = (double) screenLong / screenShort;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestArea = 0;
        for (Camera.Size size : sizes) {
            int longSide = Math.max(size.width, size.height);
            int shortSide = Math.min(size.width, size.height);
            // Sides are compared long to long and short to short, so a size's orientation does not
            // matter.
            if (longSide > screenLong || shortSide > screenShort) {
                continue;
            }
            double ratioDiff = Math.abs((double) longSide / shortSide - screenRatio);
            int area = longSide * shortSide;
            // Ratios within 0.01 count as a tie, and the larger area wins. For a 1920x1080 screen
            // (ratio 1.778), 1280x720 is taken first. 1920x1080 then ties and wins on area,
            // 1440x1080 loses on ratio, and 2560x1440 is skipped as too large.
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && area > bestArea)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestArea = area;
            }
        }
        return best;
    }

    public synchronized void closeDriver() {
        // Stopping first cancels the focus loop and any pending frame request before the camera is
        // released.
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        framingRect = null;
        framingRectInPreview = null;
    }

    public synchronized void startPreview() {
        // Calling this again while previewing does nothing.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            if (autoFocusLoop) {
                focusHandler.post(focusTask);
            }
        }
    }

    public synchronized void stopPreview() {
        // Removed before the camera check, so a queued focusTask cannot start even when no preview
        // is running.
        focusHandler.removeCallbacks(focusTask);
        if (camera != null && previewing) {
            if (autoFocusLoop) {
                try {
                    // The error is printed and ignored so the preview still stops.
                    camera.cancelAutoFocus();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            camera.stopPreview();
            previewing = false;
        }
        // Drops any pending frame request, so a frame arriving late is not sent to the decoder.
        previewHandler = null;
    }

    /**
     * The next preview frame is sent to handler as message what, with arg1/arg2 the frame's width
     * and height (camera orientation) and obj the NV21 bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        // Outside a running preview the request is ignored, and the caller gets no message.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * The scan box on screen: a centred square two thirds of the screen's shorter side.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            // On a 1080x1920 screen: side 720, left 180, top 600, giving Rect(180, 600, 900,
            // 1320).
            int side = Math.min(screenResolution.x, screenResolution.y) * 2 / 3;
            int left = (screenResolution.x - side) / 2;
            int top = (screenResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The scan box scaled into the frame as the decoder sees it (turned upright on a portrait
     * screen).
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            // Null until openDriver has set the preview size; in that case nothing is cached and
            // the next call tries again.
            if (previewResolution == null) {
                return null;
            }
            // In portrait the preview's sides are swapped to match the frame as it is after
            // DecodeHandler turns it upright.
            int frameWidth = isPortrait() ? previewResolution.y : previewResolution.x;
            int frameHeight = isPortrait() ? previewResolution.x : previewResolution.y;
            Rect rect = new Rect(frame);
            // Multiplying before dividing keeps precision. Portrait 1080x1920 with a 1280x720
            // preview gives a frame 720 wide and 1280 high, so Rect(180, 600, 900, 1320) becomes
            // Rect(120, 400, 600, 880).
            rect.left = rect.left * frameWidth / screenResolution.x;
            rect.right = rect.right * frameWidth / screenResolution.x;
            rect.top = rect.top * frameHeight / screenResolution.y;
            rect.bottom = rect.bottom * frameHeight / screenResolution.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    public synchronized void openFlashlight() {
        setTorch(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized void closeFlashlight() {
        setTorch(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * Does nothing when no camera is open or the mode is unsupported. It is private and
     * unsynchronized, and is called only from the synchronized torch methods.
     */
    private void setTorch(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
