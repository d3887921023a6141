/*
 * Shows a shareable summary card for a daily, weekly or monthly work report, and lets the user
 * send it as an image to WeChat or save it to the picture folder. onCreate reads scope, period, a
 * target id and a date stamp in seconds from the launching intent, then sets the header title and
 * date label according to the period. It then calls onRefresh, which fetches the report figures
 * from the server and writes them into the card. Every swipe-to-refresh runs the same onRefresh
 * and toggles the spinner on start, success and error. Sharing and saving render the card view at
 * click time, so figures that have not loaded yet are captured as they stand.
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
import com.dalbevik.patrol.model.entity.WorkShareInfo;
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
import java.util.Calendar;

import photo.picker.http.ErrorToastSubscriber;

/**
 * Acts as both the click listener for the top bar and share buttons and the refresh listener for
 * the swipe layout.
 */
public class ReportShareActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView topTitle;
    private SwipeRefreshLayout refreshLayout;
    /**
     * This view is captured as the shared image, so anything that should appear in the shared
     * picture must sit inside it.
     */
    private View detailLayout;
    private ImageView avatar;
    private TextView nameText;
    private TextView dateText;
    private TextView descriptionText;
    private TextView taskCountText;
    private TextView siteCountText;
    private TextView patrolRankText;

    /**
     * Set up in onCreate and used only by the WeChat share path in onClick.
     */
    private IWXAPI wxApi;

    /**
     * Stays 2 when the intent has no scope extra. Only 0 and 1 are tested, so any other value
     * takes the last branch of each scope check. It is sent to the server unchanged.
     */
    private int scope = 2;
    /**
     * Stays 0 when the extra is missing, which selects the daily branch in onCreate; only 1 and 2
     * are handled specially.
     */
    private int period; //1:周报，2:月报
    /**
     * Passed unchanged to the report request; 0 when the intent carries no targetId.
     */
    private long targetId;
    /**
     * Calendar works in milliseconds, so this is multiplied by 1000 before use in the weekly
     * label.
     */
    private long dateStamp; //时间戳（秒）

    @Override
    public void onClick(View v) {
        // A click the filter reports as a repeat on the same view is ignored, which keeps one tap
        // from launching two captures.
        if (RepeatCallFilter.isRepeatedCall(v)) return;

        switch (v.getId()) {
            case R.id.iv_top_back:
                onBackPressed();
                break;
            // Friend and timeline buttons fall through to one path; the scene is picked inside
            // onNext from the captured view's id.
            case R.id.tv_share_friend:
            case R.id.tv_share_time_line:
                // Without the WeChat app, the action stops at a tip before any rendering happens.
                if (!wxApi.isWXAppInstalled()) {
                    ToastUtils.show(context.getString(R.string.weChat_tips));
                    return;
                }

                // Renders the card as currently shown; on null the method returns before the
                // dialog appears.
                Bitmap bitmap = ImageUtils.viewToBitmap(detailLayout);
                if (bitmap == null) {
                    ToastUtils.show(context.getString(R.string.picture_fail));
                    return;
                }

                // init WXImageObject and WXMediaMessage
                WXImageObject imageObject = new WXImageObject(bitmap);
                WXMediaMessage mediaMessage = new WXMediaMessage();
                // The full snapshot goes into the message now; the compressed thumbnail is
                // attached once the zip step completes.
                mediaMessage.mediaObject = imageObject;

                loadingDialog.show(context.getString(R.string.creating_picture));
                // On an I/O thread: writes the snapshot to a cache file with a second-resolution
                // name, compresses it with a maximum size of 32, deletes the uncompressed file and
                // returns the compressed file's bytes.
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

                // Exactly one message and one thumbnail are combined, so the subscriber sees a
                // single message, or an error if the thumbnail step failed.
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
                                // The current epoch milliseconds after img make each request's
                                // transaction distinct.
                                req.transaction = "img" + System.currentTimeMillis();
                                req.message = mediaMessage;
                                // Timeline button sends to the timeline scene, anything else to a
                                // chat session; each branch logs its own analytics event before
                                // the request is sent.
                                if (v.getId() == R.id.tv_share_time_line) {
                                    MobclickAgent.onEvent(context, "share_friends_circle");
                                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                } else {
                                    MobclickAgent.onEvent(context, "share_friend");
                                    req.scene = SendMessageToWX.Req.WXSceneSession;
                                }
                                wxApi.sendReq(req);
                                // Closes the screen as soon as the request is handed off to
                                // WeChat.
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

                // Saving writes the snapshot on the repository's I/O scheduler, then returns to
                // the main thread for the broadcast and toast.
                Observable.just(bitmap2).compose(PatrolRepository.ioSchedulers())
                        .map(bmp -> {
                            String fileName = "P" + DateUtils2.formatNow("yyyyMMdd_HHmmss") + ".jpg";
                            // The file name is appended straight to the directory string, which
                            // therefore has to end with a separator.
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
                                // The scan broadcast registers the new file with the media store
                                // so it shows in gallery apps; the toast reports the folder.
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
        setContentView(R.layout.activity_today_work_share);

        // Each extra falls back to the field's current value, so missing extras leave scope at 2
        // and the other three at zero.
        scope = getIntent().getIntExtra("scope", scope);
        period = getIntent().getIntExtra("period", period);
        targetId = getIntent().getLongExtra("targetId", targetId);
        dateStamp = getIntent().getLongExtra("date_stamp", dateStamp);

        initViews();

        String wxAppId = getString(R.string.wx_app_id);
        wxApi = WXAPIFactory.createWXAPI(context, wxAppId);
        wxApi.registerApp(wxAppId);

        ImageUtils.loadRelativeImage(avatar, SharedPrefs.getString("user_avatar"));
        nameText.setText(SharedPrefs.getString("user_name"));

        // Monthly reports show the month of dateStamp as yyyy-MM.
        if (period == 2) { // 月报
            topTitle.setText(getString(R.string.report_monthly_share));
            if (scope == 0) {
                getString(R.string.personal_monthly);
            } else if (scope == 1) {
                getString(R.string.department_monthly);
            } else {
                getString(R.string.project_monthly);
            }
            dateText.setText(DateUtils2.formatTime2(dateStamp, "yyyy-MM"));
        } else if (period == 1) { // 周报
            topTitle.setText(getString(R.string.weekly_sharing));
            if (scope == 0) {
                getString(R.string.personal_weekly);
            } else if (scope == 1) {
                getString(R.string.department_weekly);
            } else {
                getString(R.string.project_weekly);
            }

            // The weekly label covers seven days, the start day plus six; for example, dateStamp
            // 86400 seconds becomes 86,400,000 ms here.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateStamp * 1000);
            long startTime = calendar.getTimeInMillis();
            int startYear = calendar.get(Calendar.YEAR);
            // Adding to DAY_OF_MONTH carries into the next month or year when needed, so the end
            // can fall in a different year from the start.
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            long endTime = calendar.getTimeInMillis();
            int endYear = calendar.get(Calendar.YEAR);
            String formatStartTime = DateUtils2.formatTime(startTime, "yyyy/MM/dd～");
            String formatEndTime;
            // When the week stays within one year, the end is shown as MM/dd right after the ～
            // that closes the start pattern. A week that starts in the last days of December ends
            // in the next year, so its end keeps the full yyyy/MM/dd.
            if (startYear == endYear) {
                formatEndTime = DateUtils2.formatTime(endTime, "MM/dd");
            } else {
                formatEndTime = DateUtils2.formatTime(endTime, "yyyy/MM/dd");
            }
            String weekDate = formatStartTime + formatEndTime;
            dateText.setText(weekDate);
        } else { // 日报
            topTitle.setText(getString(R.string.daily_share));
            if (scope == 0) {
                getString(R.string.personal_daily);
            } else if (scope == 1) {
                getString(R.string.department_daily);
            } else {
                getString(R.string.project_daily);
            }
            // Daily reports, including the default when period is missing, show dateStamp as
            // yyyy-MM-dd.
            dateText.setText(DateUtils2.formatTime2(dateStamp, "yyyy-MM-dd"));
        }
        String title = getString(R.string.work_summary); // 描述中统一使用工作总结
        descriptionText.setText(getString(R.string.report_share_description, getString(R.string.app_name), title));

        // Loads the figures once on open; later loads come only from the swipe gesture.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // The spinner is turned on here and turned off in both onNext and onError, so a failed
        // request does not leave it running.
        refreshLayout.setRefreshing(true);

        // Sends the same four values read from the intent; what onCreate reads decides which
        // report is fetched.
        PatrolApiClient.getInstance().getWorkShareInfo(period, scope, targetId, dateStamp)
                .compose(bindLifecycleDefault())
                .subscribe(new ErrorToastSubscriber<HttpResult<WorkShareInfo>>() {
                    @Override
                    public void onNext(HttpResult<WorkShareInfo> result) {
                        refreshLayout.setRefreshing(false);

                        WorkShareInfo workShareInfo = result.data;
                        taskCountText.setText(String.valueOf(workShareInfo.patrol_task_count));
                        // This figure is the sum of patrolled sites and handled problems, so 5
                        // sites and 3 handled problems display as 8.
                        siteCountText.setText(String.valueOf(workShareInfo.patrol_site_count + workShareInfo.problem_handled_count));
                        patrolRankText.setText(String.valueOf(workShareInfo.patrol_rank));
                    }

                    @Override
                    public void onError(Throwable t) {
                        // The base error handling runs first, then the spinner is cleared.
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Sets the thumbnail bytes on the message in place, mirroring the assignment done inside the
     * zip function.
     */
    static void setThumb(WXMediaMessage message, byte[] thumbData) {
        message.thumbData = thumbData;
    }

    /**
     * Besides caching the views and wiring the buttons, this attaches onRefresh to the swipe
     * layout. onRefresh reads refreshLayout, so this has to run before onCreate's first refresh.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);

        topTitle = (TextView) findCachedView(R.id.tv_top_title);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        detailLayout = findCachedView(R.id.layout_detail);
        avatar = (ImageView) findCachedView(R.id.iv_avatar);
        nameText = (TextView) findCachedView(R.id.tv_name);
        dateText = (TextView) findCachedView(R.id.tv_date);
        descriptionText = (TextView) findCachedView(R.id.tv_description);
        taskCountText = (TextView) findCachedView(R.id.tv_task_count);
        siteCountText = (TextView) findCachedView(R.id.tv_site_count);
        patrolRankText = (TextView) findCachedView(R.id.tv_patrol_rank);

        findCachedView(R.id.tv_share_friend).setOnClickListener(this);
        findCachedView(R.id.tv_share_time_line).setOnClickListener(this);
        findCachedView(R.id.tv_share_save_local).setOnClickListener(this);
    }
}
