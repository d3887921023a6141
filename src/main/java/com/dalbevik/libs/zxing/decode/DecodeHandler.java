/*
 * The constructor builds the reader's hints, starts a HandlerThread named decode with its own
 * handler, starts the preview and requests the first frame. Each frame goes from CameraManager to
 * the decode thread. It comes back to this main-thread handler as MSG_SUCCEEDED or MSG_FAILED,
 * which either ends the loop or requests the next frame. MSG_DECODE and MSG_QUIT go to the
 * decode-thread handler; MSG_SUCCEEDED and MSG_FAILED go to this one. Once running is false,
 * nothing more reaches the activity, and the flag is never set back to true.
 */
package com.dalbevik.libs.zxing.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalbevik.libs.zxing.CaptureActivity;
import com.dalbevik.libs.zxing.camera.CameraManager;
import com.dalbevik.libs.zxing.view.ResultPointForwarder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scan loop of CaptureActivity on the main thread: asks the camera for one frame, has a
 * background thread decode the part inside the scan box, and either delivers the text to
 * handleDecode or asks for the next frame. Without formats, QR codes and the common 1D codes are
 * looked for.
 */
public final class DecodeHandler extends Handler {

    private static final int MSG_DECODE = 1;
    private static final int MSG_SUCCEEDED = 2;
    private static final int MSG_FAILED = 3;
    private static final int MSG_QUIT = 4;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    /**
     * After the hints are set in the constructor, the reader is used only on the decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread;
    private final Handler decoder;
    private boolean running;

    public DecodeHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty collection falls back to this fixed set.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        // A character set hint is added only when one is given.
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        if (activity.getViewfinderView() != null) {
            // Points found while decoding are passed to the viewfinder as they appear.
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointForwarder(activity.getViewfinderView()));
        }
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Bound to the decode thread's looper, so decode runs off the main thread.
        decoder = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == MSG_QUIT) {
                    // Quitting the looper ends the thread, which lets quitSynchronously's join
                    // return.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            }
        };

        running = true;
        // The preview must start first, because requestPreviewFrame ignores requests while no
        // preview is running.
        cameraManager.startPreview();
        requestFrame();
    }

    private void requestFrame() {
        cameraManager.requestPreviewFrame(decoder, MSG_DECODE);
        // The viewfinder is redrawn each time a frame is requested.
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        // Results that arrive after a success or after quitSynchronously are dropped here.
        if (!running) {
            return;
        }
        if (message.what == MSG_SUCCEEDED) {
            // Cleared before handleDecode and no new frame is requested, so the loop delivers only
            // one result.
            running = false;
            activity.handleDecode(((Result) message.obj).getText(), message.getData() == null ? null
                    : (Bitmap) message.getData().getParcelable("barcode_bitmap"));
        } else if (message.what == MSG_FAILED) {
            // A frame with no code starts the next round of the loop.
            requestFrame();
        }
    }

    /**
     * Runs on the decode thread. On a portrait screen the landscape frame is turned upright first
     * so it matches the scan box.
     */
    private void decode(byte[] data, int width, int height) {
        if (cameraManager.isPortrait()) {
            byte[] rotated = new byte[data.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Turns the frame 90 degrees clockwise: pixel (x, y) moves to row x, column
                    // height-1-y. With width 4 and height 2, (0,0) goes to index 1 and (0,1) to
                    // index 0. Only the first width*height bytes (the NV21 luminance plane) are
                    // moved, and PlanarYUVLuminanceSource reads only those.
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int tmp = width;
            width = height;
            height = tmp;
        }
        Result result = null;
        PlanarYUVLuminanceSource source = null;
        // The box is already in upright-frame coordinates, so it matches the swapped width and
        // height.
        Rect rect = cameraManager.getFramingRectInPreview();
        // A missing box, or one outside the frame, skips decoding and counts as a failed frame. An
        // out-of-range crop would make the PlanarYUVLuminanceSource constructor throw.
        if (rect != null && rect.left >= 0 && rect.top >= 0 && rect.right <= width && rect.bottom <= height) {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // nothing found in this frame
            } finally {
                // Reset after every attempt, in success or failure, so each frame is decoded fresh
                // with the hints set earlier.
                reader.reset();
            }
        }
        if (result != null) {
            Message message = obtainMessage(MSG_SUCCEEDED, result);
            // source is non-null here, because a result is produced only after source has been
            // built. The thumbnail shows the cropped scan area.
            int[] pixels = source.renderThumbnail();
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, source.getThumbnailWidth(),
                    source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putParcelable("barcode_bitmap", bitmap);
            message.setData(bundle);
            message.sendToTarget();
        } else {
            obtainMessage(MSG_FAILED).sendToTarget();
        }
    }

    /**
     * Stops the loop and the camera preview and waits (at most half a second) for the decode
     * thread to end, so no frame is delivered after the caller closes the camera.
     */
    public void quitSynchronously() {
        // Cleared first, so any result already queued is ignored by handleMessage.
        running = false;
        cameraManager.stopPreview();
        // MSG_QUIT is queued behind any MSG_DECODE already waiting, so that frame is decoded
        // before the looper quits.
        decoder.obtainMessage(MSG_QUIT).sendToTarget();
        try {
            // Returns after 500 ms even if the decode thread has not ended.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Removes results the decode thread posted before it stopped.
        removeMessages(MSG_SUCCEEDED);
        removeMessages(MSG_FAILED);
    }
}
