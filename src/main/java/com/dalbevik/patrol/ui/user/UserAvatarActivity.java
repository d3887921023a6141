/*
 * Lets the user view their avatar, replace it by picking, cropping and uploading a photo, and save
 * it to their profile. Tapping the change button opens the photo picker (request 1). The picked
 * path goes to a square crop (request 2), whose output becomes avatarFile, is previewed and
 * reveals the save button. Saving compresses and uploads the file, writes the returned URL to the
 * profile's "avatar" field, then shows it and stores it under the "user_avatar" preference that
 * onCreate reads.
 */
package com.dalbevik.patrol.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.activity.PhotoPickActivity;
import com.dalbevik.libs.activity.UCropActivity;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.test.R;
import com.yalantis.ucrop.UCrop;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import java.io.File;
import java.net.URLConnection;

/**
 * 查看和修改用户头像
 */
public class UserAvatarActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * commitView stays hidden until a crop succeeds, and is hidden again after a successful save.
     */
    private TextView commitView, changeAvatarView;
    private ImageView avatarView;
    private RequestManager requestManager;
    /**
     * Cropped image waiting to be saved; null until the first successful crop, and deleted in
     * onDestroy.
     */
    private File avatarFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop can return no intent, and both branches read extras from it,
        // so nothing is done then.
        if (data == null) return;
        if (requestCode == 1) {
            String headImage = data.getStringExtra("key_selected");
            // headImage is the picked file path, read from the picker's "key_selected" extra.
            File file = new File(headImage);
            if (!file.exists()) {
                ToastUtils.showToast(context.getString(R.string.photo_not_exist));
                return;
            }
            File dir = FileUtils.getAppDir(context);
            // Every crop writes to the same fixed file in the app dir, so a new crop overwrites
            // the previous one.
            Uri destinationUri = Uri.fromFile(new File(dir,
                    "user_avatar.jpg"));
            // The UCrop intent is redirected to the library's UCropActivity class;
            // withAspectRatio(1, 1) forces a square avatar.
            startActivityForResult(UCrop.of(Uri.fromFile(new File(headImage)), destinationUri)
                    .withAspectRatio(1, 1)
                    .getIntent(context).setClass(context, UCropActivity.class),
                    2);
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                String path = resultUri.getPath();
                // Kept in a field so the save button and onDestroy can reach the cropped file.
                avatarFile = new File(resultUri.getPath());
                commitView.setVisibility(View.VISIBLE);
                String contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(path);
                // Every crop reuses one path, so the Glide cache key includes the file's
                // last-modified time through MediaStoreSignature. A new crop changes that time and
                // the key, and the preview is not served from cache.
                RequestOptions requestOptions = new RequestOptions()
                        .signature(new MediaStoreSignature(contentTypeFor, avatarFile
                                .lastModified(), 0))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA);
                requestManager
                        .load(path)
                        .apply(requestOptions)
                        .into(avatarView);
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // Only errors that UCrop reports are shown; any other result code, such as a
                // cancel, is ignored.
                final Throwable cropError = UCrop.getError(data);
                if (cropError == null) return;
                cropError.printStackTrace();
                ToastUtils.showToast(ApiException.getErrorMessage(cropError));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that RepeatCallFilter flags as repeats are dropped, so a double tap does not start
        // two pickers or two uploads.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.tv_change_avatar:
                Intent cameraIntent = new Intent(context, PhotoPickActivity.class);
                // Asks the picker for a single photo.
                cameraIntent.putExtra("key_single", true);
                startActivityForResult(cameraIntent, 1);
                break;
            case R.id.tv_top_commit:
                // Saving is refused if nothing has been cropped yet or the cropped file no longer
                // exists.
                if (avatarFile == null || !avatarFile.exists()) {
                    ToastUtils.showToast(context.getString(R.string.avatar_not_exist));
                    return;
                }
                loadingDialog.show(context.getString(R.string.updating_avatar));
                // Compresses, uploads the compressed file to get its URL, then sets the profile's
                // "avatar" field to that URL. In doOnNext the profile reply's data is replaced
                // with the uploaded URL, so onNext shows and stores the URL rather than what the
                // server returned there.
                Observable.just(avatarFile)
                        .compose(PatrolRepository.ioSchedulers())
                        .map((Function<File, File>) PatrolUtils::compressImage)
                        .flatMap((Function) ((Function<File, ObservableSource>) file -> PatrolApiClient.getInstance().uploadFile(file)
                                .compose(bindLifecycle())))
                        .flatMap((Function) ((Function<String, ObservableSource>) avatarUrl -> PatrolApiClient.getInstance()
                                .updateProfile("avatar", avatarUrl)
                                .compose(bindLifecycle())
                                .doOnNext((Consumer<HttpResult>) result -> result.data = avatarUrl)))
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                ToastUtils.showToast(context.getString(R.string.modify_success));
                                // The save button hides until another crop is made.
                                commitView.setVisibility(View.GONE);
                                ImageUtils.loadRelativeImage(avatarView, result.data);
                                // Stored so that this screen's onCreate and the profile screen
                                // load the new avatar.
                                SharedPrefs.putString("user_avatar", result.data);
                            }
                        });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_avatar);
        initViews();
        // This Glide manager is used only for the local crop preview; remote avatars are loaded
        // through ImageUtils.
        requestManager = com.bumptech.glide.Glide.with(context);
        // Hidden because nothing has been cropped yet.
        commitView.setVisibility(View.GONE);
        ImageUtils.loadRelativeImage(avatarView, SharedPrefs.getString("user_avatar"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cropped file is removed whether or not it was saved.
        if (avatarFile != null && avatarFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            avatarFile.delete();
        }
    }

    private void initViews() {
        // Back just finishes, and any unsaved crop is dropped.
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());
        final TextView titleView = findCachedView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.view_avatar));
        commitView = findCachedView(R.id.tv_top_commit);
        commitView.setText(context.getString(R.string.save));
        commitView.setOnClickListener(this);
        avatarView = findCachedView(R.id.iv_avatar);
        changeAvatarView = findCachedView(R.id.tv_change_avatar);
        changeAvatarView.setOnClickListener(this);
    }
}
