/*
 * Shows a completion card for one patrol task with the user's avatar and name, today's date, and
 * the task's day count, site count and duration. The user can send the card as an image to WeChat
 * or save it to the picture folder. onCreate takes the task id from the launching intent and calls
 * onRefresh, which fetches the task figures and writes them into the card; swipe-to-refresh calls
 * the same method again. The duration is shown in minutes when it is 60 or more and in seconds
 * otherwise. Sharing and saving render the card view at click time, and each success finishes the
 * activity.
 */
package com.dalbevik.patrol.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ImageCompressor;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.TaskShareInfo;
import com.dalbevik.patrol.model.http.PatrolRepository;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import photo.picker.http.ErrorToastSubscriber;

public class TaskShareActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;
    /**
     * The card rendered for every share and save; only what is drawn inside it ends up in the
     * image.
     */
    private View detailLayout;
    private ImageView avatar;
    private TextView nameText;
    private TextView dateText;
    private TextView descriptionText;
    private TextView dayCountText;
    private TextView siteCountText;
    private TextView durationText;
    private TextView durationUnitText;

    /**
     * Created and registered in onCreate; onClick relies on it to check for the WeChat app and to
     * send the request.
     */
    private IWXAPI wxApi;

    /**
     * Zero when the intent carries no task_id extra; sent unchanged to getTaskShare on every
     * refresh.
     */
    private long taskId;

    @Override
    public void onClick(View v) {
        // Clicks that the filter flags as repeats of the same view are dropped, so one gesture
        // yields at most one share or save.
        if (RepeatCallFilter.isRepeatedCall(v)) return;

        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            // One path serves both WeChat buttons; the captured view id later selects the timeline
            // or chat scene.
            case R.id.tv_share_friend:
            case R.id.tv_share_time_line:
                // Stops with a tip when WeChat is absent, before rendering or showing the dialog.
                if (!wxApi.isWXAppInstalled()) {
                    ToastUtils.show(context.getString(R.string.weChat_tips));
                    return;
                }

                // Renders the card in its current state; a null result ends the action right away.
                Bitmap bitmap = ImageUtils.viewToBitmap(detailLayout);
                if (bitmap == null) {
                    ToastUtils.show(context.getString(R.string.picture_fail));
                    return;
                }

                // init WXImageObject and WXMediaMessage
                WXImageObject imageObject = new WXImageObject(bitmap);
                WXMediaMessage mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;

                // The dialog appears before any background work; the subscriber below receives the
                // same dialog object.
                loadingDialog.show(context.getString(R.string.creating_picture));
                // The thumbnail is produced on an I/O thread. The snapshot is saved under the
                // cache directory with a second-resolution name, compressed with a maximum size of
                // 32, and the uncompressed file is deleted. The compressed bytes are then
                // returned.
                Observable<byte[]> thumbSource = Observable.just(bitmap).observeOn(Schedulers.io())
                        .map(source -> {
                            // 压缩为缩略图
                            String filePath = context.getCacheDir().getCanonicalPath()
                                    + File.separator
                                    + "bitmap_" + DateUtils2.formatNow("yyyyMMdd_HHmmss");
                            FileUtils.saveBitmap(filePath, source);
                            File file = new File(filePath);
                            ImageCompressor compressHelper = ImageCompressor.with(context, file);
                            compressHelper.prepare();
                            compressHelper.setMaxSize(32);
                            File thumbFile = compressHelper.compress();
                            file.delete();
                            return FileUtils.readBytes(thumbFile);
                        });

                // The zip waits for both the message and the thumbnail bytes, so onNext runs once
                // with a complete message; any failure while compressing goes to onError.
                Observable.just(mediaMessage).compose(PatrolRepository.ioSchedulers())
                        .zipWith(thumbSource, (WXMediaMessage message, byte[] thumbData) -> {
                            message.thumbData = thumbData;
                            return message;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindLifecycleDefault())
                        .subscribe(new ErrorToastSubscriber<WXMediaMessage>(loadingDialog) {
                            @Override
                            public void onNext(WXMediaMessage mediaMessage) {
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                // The transaction string combines img with the current epoch
                                // milliseconds, giving each send its own value.
                                req.transaction = "img" + System.currentTimeMillis();
                                req.message = mediaMessage;
                                // Chooses the scene from the button that was clicked and logs the
                                // matching analytics event before sending.
                                if (v.getId() == R.id.tv_share_time_line) {
                                    MobclickAgent.onEvent(context, "share_friends_circle");
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                } else {
                                    MobclickAgent.onEvent(context, "share_friend");
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                }
                                wxApi.sendReq(req);
                                // The activity closes once the request has been passed to WeChat.
                                finish();
                            }
                        });
                break;
            case R.id.tv_share_save_local:
                Bitmap bitmap2 = ImageUtils.viewToBitmap(detailLayout);
                if (bitmap2 == null) {
                    ToastUtils.show(context.getString(R.string.picture_fail));
                    return;
                }

                // The save runs the file write on the repository's I/O scheduler and comes back to
                // the main thread to notify the gallery and show the folder.
                Observable.just(bitmap2).compose(PatrolRepository.ioSchedulers())
                        .map(bmp -> {
                            String fileName = "P" + DateUtils2.formatNow("yyyyMMdd_HHmmss") + ".jpg";
                            // No separator is inserted, so the picture directory string must
                            // already end with one.
                            String path = FileUtils.getPictureDir(context) + fileName;
                            FileUtils.saveBitmap(path, bmp);
                            return path;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindLifecycleDefault())
                        .subscribe(new ErrorToastSubscriber<String>() {
                            @Override
                            public void onNext(String path) {
                                MobclickAgent.onEvent(context, "share_photo");

                                //把文件插入到系统图库
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                // The scan broadcast makes the saved file appear in gallery apps,
                                // and the toast tells the user which folder holds it.
                                Uri uri = Uri.fromFile(new File(path));
                                intent.setData(uri);
                                sendBroadcast(intent);//发送广播
                                ToastUtils.show(String.format(context.getString(R.string.save_folder_s), FileUtils.getPictureDir(context)));
                                finish();
                            }
                        });
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_complete_share);

        // Falls back to the field's initial zero when the extra is missing.
        taskId = getIntent().getLongExtra("task_id", taskId);
        initViews();

        String wxAppId = getString(R.string.wx_app_id);
        wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
        wxApi.registerApp(wxAppId);

        ImageUtils.loadRelativeImage(avatar, SharedPrefs.getString("user_avatar"));
        nameText.setText(SharedPrefs.getString("user_name"));
        // This label shows the device's current date in M-d form without leading zeros, not a date
        // taken from the task.
        dateText.setText(DateUtils2.formatNow("M-d"));

        descriptionText.setText(getString(R.string.share_complete_task, getString(R.string.app_name)));

        // First load happens here; later loads are triggered only by swiping.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Refreshing is switched on here and off in both result callbacks, so the spinner stops
        // whether the request succeeds or fails.
        refreshLayout.setRefreshing(true);

        PatrolApiClient.getInstance().getTaskShare(taskId)
                .compose(bindLifecycleDefault())
                .subscribe(new ErrorToastSubscriber<HttpResult<TaskShareInfo>>() {
                    @Override
                    public void onNext(HttpResult<TaskShareInfo> result) {
                        refreshLayout.setRefreshing(false);

                        dayCountText.setText(result.data.patrol_days + "");
                        siteCountText.setText(result.data.site_count + "");
                        // The value is treated as seconds. For example, 125 shows 2 with the
                        // minute unit because integer division drops the remaining 5 seconds, and
                        // 45 shows 45 with the second unit. Zero or a negative value shows 0
                        // minutes.
                        int duration = result.data.patrol_duration;
                        if (duration >= 60) {
                            durationText.setText(duration / 60 + "");
                            durationUnitText.setText(context.getString(R.string.minute));
                        } else if (duration > 0) {
                            durationText.setText(duration + "");
                            durationUnitText.setText(context.getString(R.string.second));
                        } else {
                            durationText.setText("0");
                            durationUnitText.setText(context.getString(R.string.minute));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Lets the base class handle the error before clearing the spinner.
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Writes the thumbnail bytes into the message in place, the same step the zip function
     * performs.
     */
    static void setThumb(WXMediaMessage message, byte[] thumbData) {
        message.thumbData = thumbData;
    }

    /**
     * Caches every card view, hooks the swipe layout to onRefresh and registers the click listener
     * on back and the three share buttons. onRefresh and onClick both depend on these fields, so
     * this runs before the first refresh.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        detailLayout = findCachedView(R.id.layout_detail);
        avatar = (ImageView) findCachedView(R.id.iv_avatar);
        nameText = (TextView) findCachedView(R.id.tv_name);
        dateText = (TextView) findCachedView(R.id.tv_date);
        descriptionText = (TextView) findCachedView(R.id.tv_description);
        dayCountText = (TextView) findCachedView(R.id.tv_day_count);
        siteCountText = (TextView) findCachedView(R.id.tv_site_count);
        durationText = (TextView) findCachedView(R.id.tv_duration);
        durationUnitText = (TextView) findCachedView(R.id.tv_duration_unit);

        findCachedView(R.id.tv_share_friend).setOnClickListener(this);
        findCachedView(R.id.tv_share_time_line).setOnClickListener(this);
        findCachedView(R.id.tv_share_save_local).setOnClickListener(this);
    }
}
