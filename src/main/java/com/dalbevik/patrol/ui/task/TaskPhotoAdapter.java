/*
 * Shows a list of task photos in a RecyclerView, with an optional add tile fixed at position 0.
 * When that tile is shown, every photo position is shifted by one, and getItemCount,
 * onBindViewHolder and the click handler all correct for this. Photos are loaded from a local path
 * when that file exists, otherwise from a remote URL. Tapping the add tile goes to the
 * PhotoActionListener. Delete removes the entry from the shared list. Tapping a photo opens a
 * read-only preview of the whole list.
 */
package com.dalbevik.patrol.ui.task;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbevik.libs.activity.PhotoPreviewActivity;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.entity.PhotoInfo;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;

import photo.picker.listener.PhotoActionListener;

import java.io.File;
import java.util.ArrayList;

public class TaskPhotoAdapter extends RecyclerView.Adapter<RVHolder<SiteFile>> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * After construction this is the caller's own list, not a copy. Deletions here and setPhotos
     * both change that caller's list.
     */
    private ArrayList<SiteFile> photos = new ArrayList<>();
    private PhotoActionListener photoListener;
    private boolean showAddButton;

    public TaskPhotoAdapter(Context context, ArrayList<SiteFile> files, boolean showAddButton) {
        this.context = context;
        this.photos = files;
        this.showAddButton = showAddButton;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        if (showAddButton) {
            // One extra slot for the add tile. For example, 3 photos give 4 items, and position 2
            // shows photos.get(1).
            return photos.size() + 1;
        }
        return photos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showAddButton && position == 0) {
            return 0;
        }
        return 1;
    }

    public void setOnPhotoActionListener(PhotoActionListener listener) {
        this.photoListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<SiteFile> holder, int position) {
        // The add tile at position 0 has nothing to bind. Every other position reads photos at
        // position - 1.
        if (showAddButton) {
            if (position > 0) {
                holder.info = photos.get(position - 1);
                holder.bind();
            }
        } else {
            holder.info = photos.get(position);
            holder.bind();
        }
    }

    @NonNull
    @Override
    public RVHolder<SiteFile> onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Both view types use the same layout. The view type only decides which holder wires it
        // up.
        View view = inflater.inflate(R.layout.rv_item_site_photo, viewGroup, false);
        return viewType == 0 ? new AddPhotoHolder(view) : new PhotoItemHolder(view);
    }

    public void setShowAddButton(boolean showAddButton) {
        // Besides the item count, this toggles each photo's delete icon, so a full refresh is
        // needed.
        this.showAddButton = showAddButton;
        super.notifyDataSetChanged();
    }

    public void setPhotos(ArrayList<SiteFile> files) {
        // A null argument is ignored and leaves the current photos in place.
        if (files != null) {
            ArrayList<SiteFile> copy = new ArrayList<>(files);
            photos.clear();
            photos.addAll(copy);
            super.notifyDataSetChanged();
        }
    }

    private class PhotoItemHolder extends RVHolder<SiteFile> implements View.OnClickListener {

        ImageView photoImage;
        ImageView deleteIcon;

        @Override
        public void bind() {
            String path = ((SiteFile) info).path;
            // Falls back to the remote form when there is no local path or the file no longer
            // exists. The thumbnail is preferred over the full url when it is set.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                path = "https://files.example/" +
                        (TextUtils.isEmpty(((SiteFile) info).thumbnail)
                                ? ((SiteFile) info).url : ((SiteFile) info).thumbnail);
            }
            ImageUtils.loadImage(photoImage, path, R.drawable.ic_photo_loading, R.drawable.ic_photo_failed);

            // Delete is offered only in the editable mode that shows the add tile.
            deleteIcon.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        }

        public PhotoItemHolder(View itemView) {
            super(itemView);
            deleteIcon = getView(R.id.iv_delete);
            photoImage = getView(R.id.iv_photo);
            deleteIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            int position = getAdapterPosition();
            if (showAddButton) {
                // Turns the adapter position into an index in photos by skipping the add tile.
                position--;
            }
            if (v == deleteIcon) {
                photos.remove(position);
                TaskPhotoAdapter.this.notifyDataSetChanged();
            } else {
                // 显示大图
                ArrayList<PhotoInfo> infoList = new ArrayList<>();
                for (SiteFile file : photos) {
                    PhotoInfo info = new PhotoInfo();
                    // Status 1 marks a photo that was picked locally and keeps its file path.
                    // Other entries are previewed from their remote url.
                    if (file.status == 1) {
                        info.path = file.path;
                    } else {
                        info.path = "https://files.example/" + file.url;
                    }
                    infoList.add(info);
                }
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("key_selected", infoList);
                intent.putExtra("key_position", position);
                intent.putExtra("key_can_edit", false);
                context.startActivity(intent);
            }
        }
    }

    private class AddPhotoHolder extends RVHolder<SiteFile> {

        public AddPhotoHolder(View view) {
            super(view);

            ImageView photoImage = getView(R.id.iv_photo);
            photoImage.setImageResource(R.drawable.photo_add);
            ImageView deleteIcon = getView(R.id.iv_delete);
            deleteIcon.setVisibility(View.GONE);
            view.setOnClickListener(v -> {
                if (RepeatCallFilter.isRepeatedCall(v)) {
                    return;
                }
                // photoListener must be set before the tile can be tapped. The max-count argument
                // is always 0.
                photoListener.onPhotoAction(getAdapterPosition(), 0);
            });
        }
    }
}
