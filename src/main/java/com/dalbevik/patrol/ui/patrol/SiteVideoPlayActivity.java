/*
 * Plays one video given as the "url" extra. A path that exists locally plays immediately; anything
 * else is downloaded into the app directory first while a circular progress shows the percent,
 * then played on completion. Playback progress comes from an endlessly repeating ValueAnimator
 * that copies the VideoView position into a progress bar on each frame. onDestroy cancels the
 * animator and pauses the download tied to downloadListener.
 */
package com.dalbevik.patrol.ui.patrol;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.CircularProgressBar;
import com.dalbevik.patrol.test.R;

import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

public class SiteVideoPlayActivity extends SwipeBackActivity implements View.OnClickListener,
        ValueAnimator.AnimatorUpdateListener{
    private VideoView videoView;
    private ImageView playButton;
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;
    private MediaController mediaController;
    private CircularProgressBar downloadProgress;

    /**
     * Holds either a local file path or a name that is appended to a fixed base address for
     * download.
     */
    private String videoUrl = "";

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        videoView = (VideoView) findCachedView(R.id.videoview);
        progressBar = (ProgressBar) findCachedView(R.id.pb);
        playButton = (ImageView) findCachedView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        // The play button stays blank and disabled until playVideo runs, so it cannot be tapped
        // while a download is pending.
        playButton.setImageResource(R.color.transparent);
        playButton.setEnabled(false);
        downloadProgress = (CircularProgressBar) findCachedView(R.id.downProgress);
        // The 0-to-1 value itself is never used; the infinite animator only serves as a per-frame
        // tick for onAnimationUpdate.
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Progress is in milliseconds, matching the max that the prepared listener sets from the
        // duration.
        progressBar.setProgress(videoView.getCurrentPosition());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_top_back) {
            if (RepeatCallFilter.isRepeatedCall(view)) return;
            finish();
        } else if (id == R.id.iv_video_play) {
            // Pausing shows the play icon; resuming clears it and restarts the progress ticker.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.site_video_play);
            } else {
                videoView.start();
                playButton.setImageResource(R.color.transparent);
                progressAnimator.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_video_play);
        initViews();
        videoUrl = getIntent().getStringExtra("url");
        // An empty or missing extra toasts, finishes and returns, so no download or playback is
        // set up.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.showToast(context.getString(R.string.play_fail));
            finish();
            return;
        }
        File file = new File(videoUrl);
        if (file.exists()) {
            playVideo(videoUrl);
        } else {
            // Takes the text after the last '/'. With no '/', lastIndexOf gives -1 and
            // substring(0) returns the whole string, which the equals check catches. For example,
            // "a/b.mp4" gives "b.mp4", while "clip" becomes "video_" plus the current millis plus
            // an extension.
            String fileName = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
            if (TextUtils.isEmpty(fileName) || fileName.equals(videoUrl)) {
                fileName = "video_" + System.currentTimeMillis();
                // The type is guessed from the name; when none is found, or it has no known
                // extension, ".mp4" is used.
                String type = URLConnection.getFileNameMap().getContentTypeFor(videoUrl);
                if (TextUtils.isEmpty(type)) {
                    fileName += ".mp4";
                } else {
                    // The content type is mapped back to a file extension.
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                    fileName += TextUtils.isEmpty(extension) ? ".mp4" : "." + extension;
                }
            }
            try {
                // If getCanonicalPath throws, the trace is printed and no download starts.
                String savePath =  FileUtils.getAppDir(context).getCanonicalPath() + File.separator + fileName;
                FileDownloader.setup(context);
                // The task is tagged with videoUrl and writes to savePath; downloadListener
                // receives its callbacks.
                com.liulishuo.filedownloader.BaseDownloadTask task = FileDownloader.getImpl().create("https://media.service.example/" + videoUrl);
                task.setTag(videoUrl);
                task.setPath(savePath);
                task.setListener(downloadListener);
                task.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) { }

        @Override
        protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
            e.printStackTrace();
            ToastUtils.showToast(context.getString(R.string.download_error));
        }

        @Override
        protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Guards against an unknown or zero total. Example: 512 of 2048 bytes gives 25.0,
            // shown as "25".
            float percentValue = totalBytes > 0 ? soFarBytes * 100f / totalBytes : 0;
            downloadProgress.setProgress(percentValue);
            downloadProgress.setText(String.format(Locale.getDefault(),"%.0f", percentValue));
        }

        @Override
        protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            float percentValue = totalBytes > 0 ? soFarBytes * 100f / totalBytes : 0;
            downloadProgress.setProgress(percentValue);
            downloadProgress.setText(String.format(Locale.getDefault(),"%.0f", percentValue));
        }

        @Override
        protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
            // Plays from the file the task actually wrote rather than from videoUrl.
            playVideo(task.getTargetFilePath());
        }

        @Override
        protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {

        }
    };

    @Override
    protected void onDestroy() {
        progressAnimator.cancel();
        // Pauses tasks bound to this listener so no callback reaches the views after the screen is
        // destroyed.
        FileDownloader.getImpl().pause(downloadListener);
        super.onDestroy();
    }

    /**
     * Enables the play button, hides the download progress and attaches a hidden MediaController
     * before starting playback.
     */
    private void playVideo(String videoPath) {
        playButton.setEnabled(true);
        downloadProgress.setVisibility(View.GONE);
        mediaController = new MediaController(SiteVideoPlayActivity.this);
        videoView.setVideoPath(videoPath);
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        mediaController.setVisibility(View.INVISIBLE);
        videoView.start();
        videoView.setOnPreparedListener(mediaPlayer -> {
            progressBar.setMax(mediaPlayer.getDuration());
            progressBar.setProgress(mediaPlayer.getCurrentPosition());
            progressAnimator.start();
        });
        videoView.setOnCompletionListener(mediaPlayer -> {
            progressAnimator.cancel();
            // On completion playback rewinds to the start and the play icon returns, so a tap
            // replays from zero.
            mediaPlayer.seekTo(0);
            progressBar.setProgress(0);
            playButton.setImageResource(R.drawable.site_video_play);
        });
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            progressAnimator.cancel();
            ToastUtils.showToast(context.getString(R.string.play_error));
            // Returning false leaves the error unhandled here, so VideoView's own error handling
            // still runs after the toast.
            return false;
        });
    }
}
