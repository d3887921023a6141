/*
 * Lists a site record's photos, videos and signatures in one RecyclerView, laid out as three
 * consecutive blocks in that order. An adapter position is mapped to a block, and to an index
 * within it, by subtracting the sizes of the blocks before it; this is done when choosing view
 * types, binding and deleting. Each holder loads a local file when it exists and otherwise a
 * server address built from the item's relative url or thumbnail. Taps open a photo preview or a
 * video player. Delete buttons appear only when the adapter is editable, and they remove the item
 * from its list and refresh the whole adapter.
 */
package com.dalbevik.patrol.ui.patrol;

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
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;

import java.io.File;
import java.util.ArrayList;

public class SitePhotoVideoAdapter extends RecyclerView.Adapter<RVHolder<SiteFile>> {
    private ArrayList<SiteFile> photos;
    private ArrayList<SiteFile> videos;
    private ArrayList<SiteFile> signatures;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Only the two-argument constructor sets this. The one-argument constructor leaves it false,
     * which hides every delete button.
     */
    private boolean editable;

    public SitePhotoVideoAdapter(Context context) {
        photos = new ArrayList<>();
        videos = new ArrayList<>();
        signatures = new ArrayList<>();

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return photos.size() + videos.size() + signatures.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 2 photos, 1 video and 3 signatures, positions 0–1 are type 0, position
        // 2 is type 1, and positions 3–5 are type 2.
        if (position < photos.size()) {
            return 0;
        } else if (position < photos.size() + videos.size()) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The given lists are kept by reference, not copied, so deletions made through the holders
     * also change the caller's lists.
     */
    public void setData(ArrayList<SiteFile> photos, ArrayList<SiteFile> videos, ArrayList<SiteFile> signatures) {
        this.photos = photos;
        this.videos = videos;
        this.signatures = signatures;
        super.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<SiteFile> holder, int position) {
        if (position < photos.size()) {
            holder.info = photos.get(position);
        } else if (position < photos.size() + videos.size()) {
            // The index is shifted back past the photo block. With 2 photos, position 2 is video
            // 0.
            holder.info = videos.get(position - photos.size());
        } else if (position < photos.size() + videos.size() + signatures.size()) {
            holder.info = signatures.get(position - photos.size() - videos.size());
        }
        holder.bind();
    }


    @NonNull
    @Override
    public RVHolder<SiteFile> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than 1 or 2 falls back to the photo layout.
        if (viewType == 1) {
            return new VideoHolder(inflater.inflate(R.layout.rv_item_site_video, parent, false));
        } else if (viewType == 2) {
            return new SignatureHolder(inflater.inflate(R.layout.rv_item_site_signature, parent, false));
        } else {
            return new PhotoHolder(inflater.inflate(R.layout.rv_item_site_photo, parent, false));
        }
    }

    private class PhotoHolder extends RVHolder<SiteFile> implements View.OnClickListener {
        ImageView deleteButton;
        ImageView photoView;

        public PhotoHolder(View inflate) {
            super(inflate);
            deleteButton = getView(R.id.iv_delete);
            photoView = getView(R.id.iv_photo);
            deleteButton.setOnClickListener(this);
            inflate.setOnClickListener(this);
        }

        @Override
        public void bind() {
            String path = info.path;
            // If the local path is empty or its file is gone, the server copy is used. The
            // thumbnail is preferred, and url is used when the thumbnail is empty.
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                path = "https://server.example/" + (TextUtils.isEmpty(info.thumbnail) ? info.url : info.thumbnail);
            }
            ImageUtils.loadImage(photoView, path, R.drawable.ic_photo_loading, R.drawable.ic_photo_failed);
            deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            // Skips taps that arrive after the holder has been detached from a position, which
            // would otherwise index the lists with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == deleteButton) {
                // Photos are the first block, so the adapter position is the photo index directly.
                photos.remove(getAdapterPosition());
                SitePhotoVideoAdapter.super.notifyDataSetChanged();
            } else {
                // The preview receives every photo, not just the tapped one. Local files are used
                // for status 1 and the full url (not the thumbnail) otherwise, and the preview
                // opens read-only at the tapped photo.
                ArrayList<PhotoInfo> photoInfos = new ArrayList<>();
                PhotoInfo photoInfo;
                for (SiteFile siteFile : photos) {
                    photoInfo = new PhotoInfo();
                    if (siteFile.status == 1) {
                        photoInfo.path = siteFile.path;
                    } else {
                        photoInfo.path = "https://server.example/" + siteFile.url;
                    }
                    photoInfos.add(photoInfo);
                }
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("key_selected", photoInfos);
                intent.putExtra("key_position", getAdapterPosition());
                intent.putExtra("key_can_edit", false);
                context.startActivity(intent);
            }
        }
    }

    private class SignatureHolder extends RVHolder<SiteFile> implements View.OnClickListener {
        ImageView deleteButton;
        ImageView photoView;

        public SignatureHolder(View inflate) {
            super(inflate);
            deleteButton = getView(R.id.iv_delete);
            photoView = getView(R.id.iv_photo);
            deleteButton.setOnClickListener(this);
            inflate.setOnClickListener(this);
        }

        @Override
        public void bind() {
            String path = info.path;
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                // Unlike photos, signatures fall back to url only, since no thumbnail is
                // consulted.
                path = "https://server.example/" + info.url;
            }
            ImageUtils.loadImage(photoView, path, R.drawable.ic_photo_loading, R.drawable.ic_photo_failed);
            deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (v == deleteButton) {
                // The index is shifted past photos and videos. For example, with 3 photos and 2
                // videos, position 6 removes signature 1.
                signatures.remove(getAdapterPosition() - photos.size() - videos.size());
                SitePhotoVideoAdapter.super.notifyDataSetChanged();
            } else {
                ArrayList<PhotoInfo> photoInfos = new ArrayList<>();
                PhotoInfo photoInfo;
                for (SiteFile siteFile : signatures) {
                    photoInfo = new PhotoInfo();
                    if (siteFile.status == 1) {
                        photoInfo.path = siteFile.path;
                    } else {
                        photoInfo.path = "https://server.example/" + siteFile.url;
                    }
                    photoInfos.add(photoInfo);
                }
                Intent intent = new Intent(context, PhotoPreviewActivity.class);
                intent.putExtra("key_selected", photoInfos);
                // The start index uses the same shift, so it points into the signature-only
                // preview list.
                intent.putExtra("key_position", getAdapterPosition() - photos.size() - videos.size());
                intent.putExtra("key_can_edit", false);
                context.startActivity(intent);
            }
        }
    }

    private class VideoHolder extends RVHolder<SiteFile> implements View.OnClickListener {
        ImageView deleteButton;
        ImageView photoView;

        public VideoHolder(View inflate) {
            super(inflate);
            photoView = getView(R.id.iv_photo);
            deleteButton = getView(R.id.iv_delete);
            deleteButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            // A thumbnail that exists on disk is loaded directly. Anything else is treated as a
            // server path, with black shown until it loads.
            if (!TextUtils.isEmpty(info.thumbnail) && new File(info.thumbnail).exists()) {
                ImageUtils.loadImage(photoView, info.thumbnail, R.color.black);
            } else {
                ImageUtils.loadImage(photoView, "https://server.example/" + info.thumbnail, R.color.black);
            }
            deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if (deleteButton == v) {
                // Local recordings are removed from disk together with their thumbnail
                if (info.status == 1) {
                    new File(info.path).delete();
                    new File(info.thumbnail).delete();
                }
                // Videos follow the photo block, so the photo count is subtracted to get the video
                // index.
                videos.remove(getAdapterPosition() - photos.size());
                SitePhotoVideoAdapter.super.notifyDataSetChanged();
            } else {
                // A local recording whose file has disappeared is dropped from the list with a
                // toast instead of being played.
                if (info.status == 1 && !new File(info.path).exists()) {
                    ToastUtils.showToast(context.getString(R.string.video_has_been_deleted));
                    videos.remove(getAdapterPosition() - photos.size());
                    SitePhotoVideoAdapter.super.notifyDataSetChanged();
                    return;
                }
                Intent intent = new Intent(context, SiteVideoPlayActivity.class);
                // Local recordings play from their file path; others use the url string as stored.
                intent.putExtra("url", info.status == 1 ? info.path : info.url);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Same setup as the one-argument constructor, but it also sets whether delete buttons are
     * shown.
     */
    public SitePhotoVideoAdapter(Context context, boolean editable) {
        photos = new ArrayList<>();
        videos = new ArrayList<>();
        signatures = new ArrayList<>();

        this.context = context;
        this.editable = editable;
        inflater = LayoutInflater.from(context);
    }
}
