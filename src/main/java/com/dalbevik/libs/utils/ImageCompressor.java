/*
 * Sets up one image compression job. create or with makes an instance whose CompressOptions point
 * at a subfolder of the app cache, and setMaxSize and prepare adjust that instance in a chain.
 * compress then hands the options and the source file to CompressEngine, and clearCache removes
 * the cache folder recursively.
 */
package com.dalbevik.libs.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class ImageCompressor {
    private static String defaultCacheDir = "luban_disk_cache";
    /**
     * Shared by every chained setter; only targetSize is changed here, and the other options keep
     * their defaults.
     */
    private CompressOptions options;
    private File sourceFile;

    private ImageCompressor(File cache) {
        options = new CompressOptions(cache);
    }

    public static ImageCompressor create(Context context, File sourceFile) {
        ImageCompressor compressor = new ImageCompressor(getDefaultCacheDir(context));
        compressor.sourceFile = sourceFile;
        return compressor;
    }

    public static ImageCompressor with(Context context, File sourceFile) {
        return create(context, sourceFile);
    }

    /**
     * A new CompressEngine is built on each call, so option changes made between calls take effect
     * on the next one.
     */
    public File compressFile() throws Exception {
        return new CompressEngine(options).compress(sourceFile);
    }

    public File compress() throws Exception {
        return compressFile();
    }

    /**
     * Empties the cache directory before a new compression.
     */
    public ImageCompressor prepare() {
        return clearCache();
    }

    public ImageCompressor setMaxSize(int maxSize) {
        options.targetSize = maxSize;
        return this;
    }

    private static File getDefaultCacheDir(Context context) {
        return getCacheSubdir(context, defaultCacheDir);
    }

    /**
     * mkdirs returns false when the folder already exists, so the second test accepts an existing
     * directory. The method returns null when there is no cache dir, when creation fails, or when
     * a plain file holds the name.
     */
    private static File getCacheSubdir(Context context, String subdirName) {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            File result = new File(cacheDir, subdirName);
            if (!result.mkdirs() && (!result.exists() || !result.isDirectory())) {
                // File wasn't able to create a directory, or the result exists but not a directory
                return null;
            }
            return result;
        }
        if (Log.isLoggable("Luban", Log.ERROR)) {
            Log.e("Luban", "default disk cache dir is null");
        }
        return null;
    }

    /**
     * Deletes the cache folder itself, not only its contents.
     */
    public ImageCompressor clearCache() {
        if (options.cacheDir.exists()) {
            deleteRecursively(options.cacheDir);
        }
        return this;
    }

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
