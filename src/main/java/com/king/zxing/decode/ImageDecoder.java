/*
 * Decodes a QR code from an image file. The file is loaded downsampled to roughly fit 450 by 800,
 * turned into an RGB luminance source and handed to a QR reader. decodeToText supplies UTF-8 and
 * try-harder hints and goes through decodeText and decodeResult into decodeScaled, which tries up
 * to three binarizations in turn and returns null when none succeed or the image cannot be loaded.
 */
package com.king.zxing.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;

import java.util.HashMap;
import java.util.Map;

public final class ImageDecoder {

    public static String decodeToText(String imagePath) {

        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, true);

        return decodeText(imagePath, hints);
    }


    public static Result decodeResult(String imagePath, Map<DecodeHintType, ?> hints) {
        // 450 by 800 bounds the downsampling; the decoded bitmap can end up larger or smaller.
        return decodeScaled(imagePath, 450, 800, hints);
    }


    public static String decodeText(String imagePath, Map<DecodeHintType, ?> hints) {

        Result result = decodeResult(imagePath, hints);

        // Null when loading or every decode attempt failed.
        return result != null ? result.getText() : null;
    }


    public static Result decodeScaled(String imagePath, int outWidth, int outHeight, Map<DecodeHintType, ?> hints) {
        Result result = null;
        com.google.zxing.qrcode.QRCodeReader reader;
        LuminanceSource source;
        try {
            reader = new com.google.zxing.qrcode.QRCodeReader();

            // A file that cannot be decoded into a bitmap makes toRgbSource throw, which the catch
            // below turns into a null result.
            source = toRgbSource(loadScaledBitmap(imagePath, outWidth, outHeight));
            if (source == null) {
                return result;
            }
        } catch (Exception error) {
            ZXingLog.warn(error.getMessage());
            return result;
        }

        // Each attempt below only runs while the previous ones failed
        boolean needSetLuminanceSourceNull = true;
        try {
            result = reader.decode(new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source)), hints);
            needSetLuminanceSourceNull = false;
        } catch (Exception re) {
        }

        if (needSetLuminanceSourceNull) {
            try {
                // Inverting the luminance lets light codes on a dark background be read.
                result = reader.decode(new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source.invert())), hints);
                needSetLuminanceSourceNull = false;
            } catch (Exception re) {
            }
        }

        boolean allAttemptsFailed = false;
        if (needSetLuminanceSourceNull) {
            try {
                // The global histogram binarizer thresholds the whole image at once instead of by
                // local blocks.
                result = reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
            } catch (Exception re) {
                allAttemptsFailed = true;
            }
        }

        try {
            if (allAttemptsFailed && source.isRotateSupported()) {
                try {
                    source.rotateCounterClockwise();
                } catch (Exception e) {
                }
            }
            // Errors while resetting are only logged, so any result already found is still
            // returned.
            reader.reset();
        } catch (Exception error) {
            ZXingLog.warn(error.getMessage());
        }
        return result;
    }

    private static Bitmap loadScaledBitmap(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, options);
        // Factors are truncated ratios: a 1350 by 2400 file against 450 by 800 gives 3 and 3, so
        // sampleSize is 3, which BitmapFactory rounds down to a power of two, 2.
        int sw = options.outWidth > width ? (int) (((float) options.outWidth) / ((float) width)) : 1;
        int sh = options.outHeight > height ? (int) (((float) options.outHeight) / ((float) height)) : 1;
        int sampleSize = Math.max(sw, sh);
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }

    private static RGBLuminanceSource toRgbSource(@NonNull Bitmap bitmap) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // One ARGB int per pixel, so a 450 by 800 bitmap takes 360,000 entries.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return new RGBLuminanceSource(w, h, pixels);

    }
}
