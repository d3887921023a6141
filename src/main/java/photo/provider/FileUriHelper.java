package photo.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands files of this app to other apps (camera, installer, media scanner). From Android 7 on a
 * raw file:// Uri may not leave the app, so the Uri comes from the app's FileProvider, whose
 * authority is "<package name>.fileprovider" and whose shared folders are in xml/file_paths.
 */
public class FileUriHelper {

    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getUri(context, file);
    }

    /**
     * Puts the file's Uri and type into the intent and lets the receiving app read it (and write
     * it when writeAble). The caller starts the intent.
     */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        intent.setDataAndType(getUri(context, file), type);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    public static void startActivityForFile(Context context, Intent intent, String type, File file, boolean writeAble) {
        setIntentDataAndType(context, intent, type, file, writeAble);
    }
}
