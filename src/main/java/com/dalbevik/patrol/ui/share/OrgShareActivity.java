/*
 * Shows an organization invitation card with the user's avatar, the organization name and a QR
 * code, and lets the user send that card as an image to a WeChat chat or timeline, or save it to
 * the device's picture folder. onCreate takes the organization id and name from the launching
 * intent, falling back to stored preferences, and fills the card. It encodes the invite link into
 * a QR bitmap on an I/O thread and sets it on the main thread. Each share or save starts by
 * rendering detailLayout into a bitmap, so whatever the card shows at click time is what gets sent
 * or saved. Each successful share or save finishes the activity.
 */
package com.dalbevik.patrol.ui.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ImageCompressor;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.http.PatrolRepository;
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

import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

public class OrgShareActivity extends BaseActivity implements View.OnClickListener {
    private TextView topTitle;
    private TextView projectName;
    /**
     * Root of the card area that is rendered to a bitmap for every share and save; a null
     * rendering stops the action with a toast.
     */
    private View detailLayout;
    private ImageView avatar;
    private ImageView qrCode;

    /**
     * Assigned and registered in onCreate; onClick uses it both to check that the WeChat app is
     * installed and to send the request.
     */
    private IWXAPI wxApi;

    @Override
    public void onClick(View v) {
        // Returns early when the filter reports this click as a repeat of the same view, so a
        // quick double tap does not start two shares or two saves.
        if (RepeatCallFilter.isRepeatedCall(v)) return;

        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            // Both WeChat buttons run the same path; which scene to send to is decided later in
            // onNext from the captured view's id.
            case R.id.tv_share_friend:
            case R.id.tv_share_time_line:
                // With no WeChat app installed there is nowhere to send, so only a tip is shown
                // and no bitmap is rendered.
                if (!wxApi.isWXAppInstalled()) {
                    ToastUtils.show(context.getString(R.string.weChat_tips));
                    return;
                }

                // Captures the card as it looks right now; on null the method returns before the
                // loading dialog is shown or any background work starts.
                Bitmap bitmap = ImageUtils.viewToBitmap(detailLayout);
                if (bitmap == null) {
                    ToastUtils.show(context.getString(R.string.picture_fail));
                    return;
                }

                // init WXImageObject and WXMediaMessage
                WXImageObject imageObject = new WXImageObject(bitmap);
                // The full-size snapshot becomes the message image; thumbData is filled in later
                // by the zip step.
                WXMediaMessage mediaMessage = new WXMediaMessage();
                mediaMessage.mediaObject = imageObject;

                // Shown before the background work begins; the same dialog object is passed to the
                // ErrorToastSubscriber below.
                loadingDialog.show(context.getString(R.string.creating_picture));
                // Builds the thumbnail on an I/O thread. The snapshot is written to a cache file
                // named bitmap_ plus a second-resolution timestamp, compressed with a maximum size
                // of 32, and the compressed file's bytes become thumbData.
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
                            // Only the uncompressed snapshot is removed here; the compressed file
                            // is still needed for the read on the next line.
                            file.delete();
                            return FileUtils.readBytes(thumbFile);
                        });

                // zipWith pairs the one message with the one thumbnail array, so a single combined
                // message is emitted only after both are ready; a failure while building the
                // thumbnail reaches the subscriber's onError instead of onNext.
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
                                // Prefixing the epoch milliseconds gives each send its own
                                // transaction string.
                                req.transaction = "img" + System.currentTimeMillis();
                                req.message = mediaMessage;
                                // v is the button captured from onClick: the timeline button
                                // selects the timeline scene and the friend button a single chat
                                // session, each logging its own analytics event.
                                if (v.getId() == R.id.tv_share_time_line) {
                                    MobclickAgent.onEvent(context, "share_friends_circle");
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                } else {
                                    MobclickAgent.onEvent(context, "share_friend");
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                }
                                wxApi.sendReq(req);
                                // The activity closes right after the request is handed to WeChat,
                                // without waiting for any reply.
                                finish();
                            }
                        });
                break;
            case R.id.tv_share_save_local:
                Bitmap bitmap2 = ImageUtils.viewToBitmap(detailLayout);
                if (bitmap2 == null) {
                    ToastUtils.show(context.getString(R.string.save_picture_fail));
                    return;
                }

                // The file write runs through the repository's I/O scheduler transformer; the
                // result is then observed on the main thread for the broadcast and the toast.
                Observable.just(bitmap2).compose(PatrolRepository.ioSchedulers())
                        .map(bmp -> {
                            String fileName = "P" + DateUtils2.formatNow("yyyyMMdd_HHmmss") + ".jpg";
                            // The directory string is joined to the file name without a separator,
                            // so it must already end in one.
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
                                // The scan broadcast lets gallery apps pick up the new file; the
                                // toast then names the folder it was written to.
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
        setContentView(R.layout.activity_org_share);

        // Intent extras win. The stored org id is the default when the extra is absent, and a
        // missing or empty name also falls back to the stored one.
        long userOrgId = getIntent().getLongExtra("user_org_id", SharedPrefs.getLong("user_org_id"));
        String orgName = getIntent().getStringExtra("user_org_name");
        if (TextUtils.isEmpty(orgName)) orgName = SharedPrefs.getString("user_org_name");

        initViews();

        String wxAppId = getString(R.string.wx_app_id);
        // Created and registered before onCreate returns, so it is ready before any click can
        // reach onClick.
        wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
        wxApi.registerApp(wxAppId);

        topTitle.setText(context.getString(R.string.invite_member));
        ImageUtils.loadRelativeImage(avatar, SharedPrefs.getString("user_avatar"));
        // The organization name is formatted into the invite tip string.
        projectName.setText(getString(R.string.tip_invite_member_scan, orgName));

        // Runs the QR encoding off the main thread; only the finished bitmap is delivered on the
        // main thread to the ImageView.
        Observable.just(userOrgId)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(orgId -> {
                    // No separator is added before the path, so a stored domain must end with a
                    // slash, as the default does.
                    String domain = SharedPrefs.getString("url_domain", "https://service.example/");
                    // For organization id 42, the URL is the domain followed by
                    // app/system/download?operate=invite&organization_id=42.
                    String url = domain + "app/system/download" + "?operate=invite&organization_id=" + orgId;
                    // Produces a square code 170dp wide, converted to pixels, drawn in black.
                    return QRCodeEncoder.syncEncodeQRCode(url, ImageUtils.dpToPx(170), Color.BLACK);
                })
                .compose(bindLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        qrCode.setImageBitmap(bitmap);
                    }
                });
    }

    /**
     * Writes the thumbnail bytes into the message in place, the same assignment the zip function
     * makes inline.
     */
    static void setThumb(WXMediaMessage message, byte[] thumbData) {
        message.thumbData = thumbData;
    }

    /**
     * Looks each view up once and registers this activity as the click listener for back and the
     * three share buttons. Every view field read later in onCreate and onClick is assigned here,
     * so this must run first.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        topTitle = (TextView) findCachedView(R.id.tv_top_title);
        projectName = (TextView) findCachedView(R.id.tv_project_name);

        detailLayout = findCachedView(R.id.layout_detail);
        avatar = (ImageView) findCachedView(R.id.iv_avatar);
        qrCode = (ImageView) findCachedView(R.id.iv_qr_code);

        findCachedView(R.id.tv_share_friend).setOnClickListener(this);
        findCachedView(R.id.tv_share_time_line).setOnClickListener(this);
        findCachedView(R.id.tv_share_save_local).setOnClickListener(this);
    }
}
