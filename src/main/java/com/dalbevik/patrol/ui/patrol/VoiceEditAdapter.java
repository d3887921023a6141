/*
 * Lists recorded voice files as rows with their length, a progress bar and an optional delete
 * button. When a VoicePlayer is set, each bind compares the row's playback key with the player's
 * current path. Only the matching row takes its progress and max from the player, and every other
 * row is reset. Tapping a row hands the holder to the player, while tapping the delete button
 * removes the entry and deletes its local file only for status 1.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;

import java.io.File;
import java.util.ArrayList;

public class VoiceEditAdapter extends RVAdapter<SiteFile> {

    class VoiceHolder extends RVHolder<SiteFile> implements View.OnClickListener {

        ProgressBar progressBar;
        TextView timeView;
        ImageView deleteView;

        public VoiceHolder(View view) {
            super(view);

            progressBar = getView(R.id.pb);
            timeView = getView(R.id.tv_time);
            deleteView = getView(R.id.iv_delete);
            deleteView.setOnClickListener(this);

            itemView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            // Rounds the duration to a whole number followed by two apostrophes, e.g. 12.6 becomes
            // 13''.
            timeView.setText(String.format("%.0f''", info.duration));
            if (player != null) {
                // local file while it still exists, otherwise the remote url
                String key = info.path;
                // The key must equal what the player reports as its current path; a missing or
                // deleted local file falls back to the remote form built from info.url.
                if (TextUtils.isEmpty(key) || !new File(key).exists()) {
                    key = "https://files.example/" + info.url;
                }
                if (key.equals(player.getCurrentPath())) {
                    progressBar.setMax(player.getDuration());
                    int position = player.getPosition();
                    progressBar.setProgress(position);
                    // A position above 0 means playback has moved, so the time switches to white
                    // with the white icon; otherwise it stays blue.
                    if (position > 0) {
                        timeView.setTextColor(ContextCompat.getColor(context, R.color.white));
                        timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_voice_status_white, 0, 0, 0);
                    } else {
                        timeView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                        timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_voice_status_blue, 0, 0, 0);
                    }
                } else {
                    // The cast truncates: a duration of 12.6 gives a max of 12.
                    progressBar.setMax((int) info.duration);
                    progressBar.setProgress(0);
                    timeView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                    timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_voice_status_blue, 0, 0, 0);
                }
            } else {
                progressBar.setMax((int) info.duration);
                progressBar.setProgress(0);
                timeView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.site_voice_status_blue, 0, 0, 0);
            }

            // setEditMode does not rebind, so the button only appears or disappears on the next
            // bind.
            deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (deleteView == v) {
                int position = getAdapterPosition();
                // A negative position means the holder is no longer bound to an item, so the tap
                // is ignored.
                if (position < 0) {
                    return;
                }
                if (info.status == 1) {
                    new File(info.path).delete();
                }
                // Removes the entry from the adapter's list and redraws every row.
                data.remove(position);
                notifyDataSetChanged();
            } else {
                if (player != null) {
                    player.play(this);
                }
            }
        }
    }

    private VoicePlayer player;
    private boolean editMode = false;

    public VoiceEditAdapter(Context context) {
        super(context);
    }

    public VoiceEditAdapter(Context context, ArrayList<SiteFile> data) {
        super(context, data);
    }

    public void setPlayer(VoicePlayer player) {
        this.player = player;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @NonNull
    @Override
    public VoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VoiceHolder(inflater.inflate(R.layout.rv_item_site_voice, parent, false));
    }
}
