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

import d.c.a.j;
import d.c.a.p.f_2;
import d.c.a.q.c_2;

import e.a.g_2;
import e.a.h_2;
import e.a.p.d_2;
import e.a.p.e_2;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;

import java.io.File;
import java.net.URLConnection;

/**
 * 查看和修改用户头像
 */
public class UserAvatarActivity extends SwipeBackActivity implements View.OnClickListener {
    private TextView commitView, changeAvatarView;
    private ImageView avatarView;
    private j requestManager;
    private File avatarFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 1) {
            String headImage = data.getStringExtra("key_selected");
            File file = new File(headImage);
            if (!file.exists()) {
                ToastUtils.showToast(context.getString(R.string.photo_not_exist));
                return;
            }
            File dir = FileUtils.getAppDir(context);
            Uri destinationUri = Uri.fromFile(new File(dir,
                    "user_avatar.jpg"));
            startActivityForResult(UCrop.of(Uri.fromFile(new File(headImage)), destinationUri)
                    .withAspectRatio(1, 1)
                    .getIntent(context).setClass(context, UCropActivity.class),
                    2);
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                String path = resultUri.getPath();
                avatarFile = new File(resultUri.getPath());
                commitView.setVisibility(View.VISIBLE);
                String contentTypeFor = URLConnection.getFileNameMap().getContentTypeFor(path);
                f_2 requestOptions = new f_2()
                        .a(new c_2(contentTypeFor, avatarFile
                                .lastModified(), 0))
                        .a(com.bumptech.glide.load.n.j.c);
                requestManager
                        .a(path)
                        .a(requestOptions)
                        .a(avatarView);
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                if (cropError == null) return;
                cropError.printStackTrace();
                ToastUtils.showToast(ApiException.getErrorMessage(cropError));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        switch (v.getId()) {
            case R.id.tv_change_avatar:
                Intent cameraIntent = new Intent(context, PhotoPickActivity.class);
                cameraIntent.putExtra("key_single", true);
                startActivityForResult(cameraIntent, 1);
                break;
            case R.id.tv_top_commit:
                if (avatarFile == null || !avatarFile.exists()) {
                    ToastUtils.showToast(context.getString(R.string.avatar_not_exist));
                    return;
                }
                loadingDialog.show(context.getString(R.string.updating_avatar));
                g_2.a(avatarFile)
                        .a(PatrolRepository.getInstance())
                        .b((e_2<File, File>) PatrolUtils::compressImage)
                        .a((e_2) ((e_2<File, h_2>) file -> PatrolApiClient.getInstance().uploadFile(avatarFile)
                                .compose(bindLifecycle())))
                        .a((e_2) ((e_2<String, h_2>) avatarUrl -> PatrolApiClient.getInstance()
                                .updateProfile("avatar", avatarUrl)
                                .compose(bindLifecycle())
                                .a((d_2<HttpResult>) result -> result.data = avatarUrl)))
                        .compose(bindLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                ToastUtils.showToast(context.getString(R.string.modify_success));
                                commitView.setVisibility(View.GONE);
                                ImageUtils.loadRelativeImage(avatarView, result.data);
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
        requestManager = d.c.a.c_2.e(context);
        commitView.setVisibility(View.GONE);
        ImageUtils.loadRelativeImage(avatarView, SharedPrefs.getString("user_avatar"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (avatarFile != null && avatarFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            avatarFile.delete();
        }
    }

    private void initViews() {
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
