/*
 * Fills a photo-picker grid from a photo list, optionally with a camera tile at adapter position 0
 * that shifts every photo down one slot. Binding and click handling map adapter positions back to
 * list indexes, and taps go to the listener as action codes: 1 for a photo cell, 2 for its select
 * badge, 3 for the camera tile. Selection state comes from the shared selectedPhotos list, which
 * this adapter only reads. In single-choice mode the badge and the overlay are hidden. Images load
 * through a Glide RequestManager bound to the constructor's context.
 */
package photo.picker.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.entity.PhotoInfo;

import app.res.DrawableIds;
import app.res.Layouts;
import app.res.ViewIdResources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import photo.picker.listener.PhotoActionListener;

import java.util.ArrayList;

public class PhotoAdapter extends RVAdapter<PhotoInfo> {

    /**
     * singleChoice is fixed at construction; showCamera starts false until setShowCamera changes
     * it.
     */
    private boolean singleChoice, showCamera;
    private ArrayList<PhotoInfo> selectedPhotos;
    private PhotoActionListener listener;
    private RequestManager requestManager;

    public PhotoAdapter(Context context, ArrayList<PhotoInfo> photos, ArrayList<PhotoInfo> selectedPhotos, boolean singleChoice, PhotoActionListener listener) {
        super(context, photos);
        this.selectedPhotos = selectedPhotos;
        this.singleChoice = singleChoice;
        this.listener = listener;
        requestManager = Glide.with(context);
    }

    @Override
    public int getItemCount() {
        // With the camera tile on, there is one extra cell; for example, 5 photos give 6 cells,
        // with the camera at 0.
        return showCamera ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the camera cell; onCreateViewHolder treats every other type as a photo
        // cell.
        return showCamera && position == 0 ? 1 : super.getItemViewType(position);
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
        // The whole list is refreshed because every photo's position shifts by one when the tile
        // appears or disappears.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RVHolder<PhotoInfo> holder, int position) {
        if (showCamera) {
            // The camera cell is not bound; for example, adapter position 3 binds the photo at
            // list index 2.
            if (position != 0) super.onBindViewHolder(holder, position - 1);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @NonNull
    @Override
    public RVHolder<PhotoInfo> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both holder kinds inflate the same layout; the photo holder hides its camera section.
        if (viewType == 1) return new CameraViewHolder(inflater.inflate(Layouts.gv_item_photo, parent, false));
        else return new PhotoViewHolder(inflater.inflate(Layouts.gv_item_photo, parent, false));
    }

    /*******************
     * private class
     *******************/

    private class CameraViewHolder extends RVHolder<PhotoInfo> implements View.OnClickListener {

        public CameraViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports code 3 with the raw adapter position, which is 0 while the tile is shown.
            if (listener != null) listener.onPhotoAction(3, getAdapterPosition());
        }
    }

    private class PhotoViewHolder extends RVHolder<PhotoInfo> implements View.OnClickListener {

        ImageView imageView, filterView, selectView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The shared layout carries a camera section that photo cells never show.
            getView(ViewIdResources.ll_item_camera).setVisibility(View.GONE);
            imageView = (ImageView) getView(ViewIdResources.iv_item_photo);
            filterView = (ImageView) getView(ViewIdResources.iv_item_filter);
            selectView = (ImageView) getView(ViewIdResources.iv_item_status);
            // The badge has its own listener, so a tap on it reports code 2 rather than the cell's
            // code 1.
            selectView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            // Loads the photo path center-cropped, showing a placeholder while it loads and a
            // fallback drawable if the load fails.
            requestManager.load(info.path)
                    .apply(new RequestOptions().placeholder(DrawableIds.photo_default_loading).error(DrawableIds.photo_default_loadfailed).centerCrop())
                    .into(imageView);
            if (singleChoice) {
                selectView.setVisibility(View.GONE);
                filterView.setVisibility(View.GONE);
            } else {
                selectView.setVisibility(View.VISIBLE);
                // List.contains relies on PhotoInfo.equals, so whether a cell shows as selected
                // depends on how PhotoInfo defines equality.
                if (selectedPhotos.contains(info)) {
                    filterView.setVisibility(View.VISIBLE);
                    selectView.setImageResource(DrawableIds.cb_photo_pick_on);
                } else {
                    filterView.setVisibility(View.GONE);
                    selectView.setImageResource(DrawableIds.cb_photo_pick_off);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Converts back to a list index; with the camera tile shown, adapter position 4
            // becomes photo index 3.
            int position = showCamera ? getAdapterPosition() - 1 : getAdapterPosition();
            if (v == itemView) {
                if (listener != null) listener.onPhotoAction(1, position);
            } else if (v == selectView) {
                if (listener != null) listener.onPhotoAction(2, position);
            }
        }
    }

}
