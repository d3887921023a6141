/*
 * Plays one voice file at a time for VoiceEditAdapter rows and keeps the active row redrawn while
 * it plays. play resolves a source path for the holder's SiteFile and either toggles pause and
 * resume on the current path or resets the MediaPlayer and prepares the new source asynchronously;
 * the prepared listener then starts playback and the animator. On every animator frame, and after
 * completion or error, the holder is rebound when its resolved path equals currentPath.
 * currentPath and currentHolder are the shared state that ties the callbacks to the row being
 * played.
 */
package com.dalbevik.patrol.ui.patrol;

import android.animation.ValueAnimator;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.dalbevik.patrol.model.entity.SiteFile;

import java.io.File;

public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ValueAnimator.AnimatorUpdateListener {

    private VoiceEditAdapter.VoiceHolder currentHolder;
    /**
     * Runs for as long as playback does, repeating in one-second cycles, and only drives
     * rebinding; its animated value is never read.
     */
    private final ValueAnimator progressAnimator = ValueAnimator.ofFloat(0f, 1f);
    private final MediaPlayer mediaPlayer;
    /**
     * An empty string means nothing is loaded; it is cleared on completion and on error.
     */
    private String currentPath = "";
    private boolean prepared;

    public VoicePlayer() {
        progressAnimator.setDuration(1000);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.addUpdateListener(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The player is stopped and reset only while it is playing; a paused player is left as it is,
     * with currentPath unchanged.
     */
    public void stop() {
        currentHolder = null;
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (currentHolder == null) {
            return;
        }
        SiteFile siteFile = currentHolder.info;
        String path = siteFile.path;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = "https://files.example/" + siteFile.url;
        }
        if (path.equals(currentPath)) {
            currentHolder.bind();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        mediaPlayer.seekTo(0);
        String lastPath = currentPath;
        currentPath = "";
        if (currentHolder == null) {
            return;
        }
        SiteFile siteFile = currentHolder.info;
        String path = siteFile.path;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = "https://files.example/" + siteFile.url;
        }
        if (path.equals(lastPath)) {
            currentHolder.bind();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        String lastPath = currentPath;
        currentPath = "";
        mediaPlayer.reset();
        if (currentHolder == null) {
            return false;
        }
        SiteFile siteFile = currentHolder.info;
        String path = siteFile.path;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = "https://files.example/" + siteFile.url;
        }

        if (path.equals(lastPath)) {
            currentHolder.bind();
        }
        return false;
    }

    public void play(VoiceEditAdapter.VoiceHolder holder) {
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        SiteFile siteFile = holder.info;

        // Files without a local copy are played from their server URL
        String path = siteFile.path;
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = "https://files.example/" + siteFile.url;
        }

        // A second tap on the same path toggles: it pauses if playing, or, once prepared, resumes
        // and restarts the animator if not. Any other holder that was current is rebound first.
        if (path.equals(currentPath)) {
            if (currentHolder != null && currentHolder != holder) {
                currentHolder.bind();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else if (prepared) {
                mediaPlayer.start();
                progressAnimator.start();
            }
        } else {
            // currentPath is set before preparing so that animator frames and callbacks can match
            // it. If setDataSource or prepareAsync throws, the exception is printed and
            // currentPath is cleared.
            currentPath = path;
            if (currentHolder != null && currentHolder != holder) {
                currentHolder.bind();
            }
            try {
                prepared = false;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnPreparedListener(innerPrepareListener);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                currentPath = "";
            }
        }
        // Assigned last, so the comparisons above still see the previous holder.
        currentHolder = holder;
    }

    /**
     * Playback and the animator start only after asynchronous preparation finishes.
     */
    private final MediaPlayer.OnPreparedListener innerPrepareListener = mp -> {
        prepared = true;
        mp.start();
        progressAnimator.start();
    };
}
