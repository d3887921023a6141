/*
 * Mutable compression settings: JPEG by default, a cache directory set at construction, and int
 * fields that start at zero.
 */
package com.dalbevik.libs.utils;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Image compressor options
 */

class CompressOptions {

    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    File cacheDir;
    int targetSize;
    int quality;
    int threshold;

    CompressOptions(File cache) {
        this.cacheDir = cache;
    }


}
