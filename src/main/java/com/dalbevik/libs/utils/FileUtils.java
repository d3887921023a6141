/*
 * Static file helpers for copying streams through a javax.crypto Cipher, saving bitmaps, looking
 * up app and picture directories, measuring or deleting a tree, and reading whole files.
 * copyFileWithCipher opens both files and hands the streams to copyStreamWithCipher, which does
 * the chunked transfer. The copy and save methods signal failure by returning false and printing
 * the stack trace rather than throwing.
 */
package com.dalbevik.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

public class FileUtils {

    /**
     * Null streams give false, and a null cipher is replaced by NullCipher, which passes bytes
     * through unchanged. Closing the CipherInputStream also closes the input stream it wraps, but
     * the output stream is left open for the caller to close.
     */
    public static boolean copyStreamWithCipher(InputStream inputStream, OutputStream outputStream, Cipher cipher) {
        if (inputStream == null || outputStream == null) {
            return false;
        }
        if (cipher == null) {
            cipher = new NullCipher();
        }
        CipherInputStream ci = null;
        try {
            ci = new CipherInputStream(inputStream, cipher);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = ci.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.close(ci);
        }
    }

    public static boolean saveBitmap(String dest, Bitmap bitmap) {
        if (TextUtils.isEmpty(dest) || bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            File desc = new File(dest);
            // File.delete removes a directory only when it is empty. If a non-empty directory sits
            // at dest, it survives, opening the stream fails with an IOException, and the method
            // returns false.
            if (desc.exists() && desc.isDirectory()) {
                desc.delete();
            }
            if (!desc.exists()) {
                File parent = desc.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                desc.createNewFile();
            }
            // Always JPEG at full quality, whatever the extension in dest. The FileOutputStream is
            // closed in the finally block.
            out = new FileOutputStream(desc);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.close(out);
        }
    }

    /**
     * Unlike copyStreamWithCipher, this method returns false for a null cipher, and also for an
     * empty path or a missing source. The destination and its parent directories are created
     * before the streams open, and both streams are closed in finally whatever the copy returns.
     */
    public static boolean copyFileWithCipher(String src, String dest, Cipher cipher) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            return false;
        }
        File srcFile = new File(src);
        if (!srcFile.exists()) {
            return false;
        }
        if (cipher == null) {
            return false;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File destFile = new File(dest);
            if (destFile.exists() && destFile.isDirectory()) {
                destFile.delete();
            }
            if (!destFile.exists()) {
                File parent = destFile.getParentFile();
                if (!parent.exists()) parent.mkdirs();
                destFile.createNewFile();
            }
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            return copyStreamWithCipher(in, out, cipher);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            StreamUtils.close(in);
            StreamUtils.close(out);
        }
    }

    public static void copyFile(String src, String dest) {
        // The boolean result is dropped, so the caller cannot tell whether the copy succeeded.
        copyFileWithCipher(src, dest, new NullCipher());
    }

    /**
     * Ensures an app-specific "DalbeVik" directory exists under external files, replacing a plain
     * file of that name.
     */
    public static File getDalbeVikDir(Context context) {
        final File dalbevik = new File(context.getExternalFilesDir(null), "DalbeVik");
        if (dalbevik.exists()) {
            if (!dalbevik.isDirectory()) {
                dalbevik.delete();
                dalbevik.mkdirs();
            }
        } else {
            dalbevik.mkdirs();
        }
        return dalbevik;
    }

    public static File getAppDir(Context context) {
        return getDalbeVikDir(context);
    }

    /**
     * Returns the same path string as getDiskCachePath, with a trailing separator.
     */
    public static String getPictureDir(Context context) {
        return getDiskCachePath(context);
    }

    /**
     * Uses the DCIM folder at the root of external storage when it is mounted, and the app's
     * internal cache directory otherwise, creating the folder if it is missing. The returned path
     * ends with a separator, so a file name can be appended directly.
     */
    public static String getDiskCachePath(Context context) {
        String cachePath = "";
        try {
            if (isExternalStorageMounted()) {
                cachePath = Environment.getExternalStorageDirectory().getCanonicalPath()
                        + File.separator
                        + "DCIM"
                        + File.separator;

            } else {
                cachePath = context.getCacheDir().getCanonicalPath() + File.separator;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cachePath;
    }

    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only media returns false.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;

    }

    public static long getSize(String path, ArrayList<String> excludes) {
        return getSizeOrDelete(path, excludes, false);
    }

    /**
     * Sums the file lengths under path recursively. With deleteOrStat true it deletes each file
     * instead and counts it as 0, leaving the directories in place. excludes must not be null and
     * is matched by exact string. Children are passed on as canonical paths, so entries below the
     * top level must be canonical to match. Example: a folder holding files of 10 and 20 bytes
     * gives 30; excluding the 20-byte file's canonical path gives 10.
     */
    public static long getSizeOrDelete(String path, ArrayList<String> excludes, boolean deleteOrStat) {
        if (excludes.contains(path)) {
            return 0;
        }
        final File file = new File(path);
        if (!file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            final File[] contents = file.listFiles();
            // listFiles returns null when the directory cannot be listed, which counts as 0.
            if (contents == null) {
                return 0;
            }
            long size = 0;
            for (File f : contents) {
                try {
                    size += getSizeOrDelete(f.getCanonicalPath(), excludes, deleteOrStat);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return size;
        } else {
            if (deleteOrStat) {
                file.delete();
                return 0;
            }
            return file.length();
        }
    }

    /**
     * Loads the whole file into memory in 1 KB reads. It returns null for a null or missing file
     * and on a read error, so callers must check for null.
     */
    public static byte[] readBytes(File file) {
        if(file == null || file.exists() == false) return null;
        InputStream input = null;
        ByteArrayOutputStream bytes = null;
        try {
            input = new FileInputStream(file);
            bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) != -1) {
                bytes.write(buf, 0, len);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            StreamUtils.close(input);
            StreamUtils.close(bytes);
        }
    }

}
