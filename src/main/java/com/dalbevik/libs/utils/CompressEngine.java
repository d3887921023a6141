/*
 * Makes a smaller copy of a picture file in the options' cache directory and returns it, or
 * returns the source itself when it is already small enough. compress does the work: it decodes
 * the picture down-sampled and turns it upright through readDegree and rotate. It then encodes it
 * in memory, lowering quality and then halving its size until the bytes fit, and only at the end
 * writes the file. Every setting comes from the CompressOptions passed in.
 */
package com.dalbevik.libs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Compresses one picture into the cache directory of the options: the picture is decoded
 * down-sampled, turned upright by its EXIF orientation, then written with falling quality (and, if
 * that is not enough, smaller dimensions) until it fits targetSize kilobytes. A targetSize of 0
 * means no size limit; a source already within threshold kilobytes is returned as it is.
 */
class CompressEngine {

    private static final int MAX_SIDE = 1920;
    private static final int DEFAULT_QUALITY = 90;
    private static final int MIN_QUALITY = 10;

    private final CompressOptions options;

    CompressEngine(CompressOptions options) {
        this.options = options;
    }

    File compress(File source) throws IOException {
        // threshold and targetSize are in kilobytes, so both are multiplied by 1024; a threshold
        // of 0 or less turns this shortcut off.
        if (options.threshold > 0 && source.length() <= options.threshold * 1024L) {
            return source;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + source);
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles the sample size while half of the longest side, at the next step, stays at or
        // above 1920. For example, a 4000-pixel side gets sample 2 (about 2000 pixels) and stops
        // there, because 4000 / 4 = 1000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= MAX_SIDE) {
            decode.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }
        // The encoded output carries no EXIF orientation, so the pixels themselves are turned
        // upright here.
        bitmap = rotate(bitmap, readDegree(source));

        int quality = options.quality > 0 ? options.quality : DEFAULT_QUALITY;
        long limit = options.targetSize * 1024L;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(options.format, quality, stream);
        // Each pass lowers quality by 10 but not below 10 (90, 80 … 10); once at 10, each pass
        // halves width and height instead. A bitmap with a side of 1 ends the loop even if it is
        // still too big. PNG ignores quality, so for PNG only the halving shrinks the bytes.
        while (limit > 0 && stream.size() > limit) {
            if (quality > MIN_QUALITY) {
                quality = Math.max(MIN_QUALITY, quality - 10);
            } else if (bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
                bitmap.recycle();
                bitmap = smaller;
            } else {
                break;
            }
            stream.reset();
            bitmap.compress(options.format, quality, stream);
        }
        bitmap.recycle();

        // clearCache removes the directory itself, so it is made again here.
        if (options.cacheDir != null) {
            options.cacheDir.mkdirs();
        }
        String suffix = options.format == Bitmap.CompressFormat.PNG ? ".png"
                : options.format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        // The name joins the current time in milliseconds, a random number from 0 to 999 and the
        // suffix for the format.
        File target = new File(options.cacheDir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + suffix);
        FileOutputStream out = new FileOutputStream(target);
        try {
            stream.writeTo(out);
            out.flush();
        } finally {
            StreamUtils.close(out);
        }
        return target;
    }

    /**
     * Any EXIF orientation other than the three plain rotations, and any file whose EXIF cannot be
     * read, counts as 0 degrees.
     */
    private static int readDegree(File source) {
        try {
            ExifInterface exif = new ExifInterface(source.getAbsolutePath());
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may hand back the same bitmap, so the source is recycled only when a new
        // one was made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
