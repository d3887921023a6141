/*
 * Receives the outcome of an image save from PhotoPreviewActivity's pager. On success it asks the
 * media scanner to index the saved file and toasts the folder string it received. On error it lets
 * the base subscriber handle the LoadingDialog, then toasts a save-failed message.
 */
package com.dalbevik.libs.activity;

import android.content.Intent;
import android.net.Uri;

import app.res.StringResources;
import photo.picker.http.ErrorToastSubscriber;
import com.dalbevik.libs.dialog.LoadingDialog;
import com.dalbevik.libs.utils.ToastUtils;

import java.io.File;

class SaveImageObserver extends ErrorToastSubscriber<String> {

    final PhotoPreviewActivity.PhotoPagerAdapter owner;
    final File file;

    SaveImageObserver(PhotoPreviewActivity.PhotoPagerAdapter owner, LoadingDialog errorToastAble, File file) {
        super(errorToastAble);
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void onError(Throwable e) {
        super.onError(e);
        ToastUtils.showToast(owner.activity.ctx.getString(StringResources.save_failed_lib));
    }

    @Override
    public void onNext(String result) {
        //通知图库更新
        Intent galleryIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan target is the file given at construction, not the result string, which is only
        // shown in the toast.
        galleryIntent.setData(Uri.fromFile(file));
        owner.activity.sendBroadcast(galleryIntent);

        ToastUtils.showToast(String.format(owner.activity.ctx.getString(StringResources.save_folder_s), result));
    }

}
