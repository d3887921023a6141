/*
 * Header row that shows a site patrol's photos in a four-column grid, with the photo list and the
 * edit flag fixed at construction. bind() does nothing, so the grid changes only through
 * refreshPhotos after the caller edits the photos, or through updatePhotos to replace them. Taps
 * on photos reach the listener set with setPhotoListener.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.view.View;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import photo.picker.listener.PhotoActionListener;

import com.dalbevik.libs.base.RVDivider;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.task.TaskPhotoAdapter;

import java.util.ArrayList;

public class SitePatrolHeaderPhotoHolder extends RVHolder {

    private TaskPhotoAdapter photoAdapter;
    private RecyclerView photoList;

    public SitePatrolHeaderPhotoHolder(View itemView, ArrayList<SiteFile> siteFiles,
                                       boolean canEdit) {
        super(itemView);
        Context context = itemView.getContext();

        photoList = getView(R.id.rv_photo);
        photoList.setLayoutManager(new GridLayoutManager(context, 4));
        photoList.addItemDecoration(new RVDivider(context, R.color.transparent, 10));
        photoList.setNestedScrollingEnabled(false);

        photoAdapter = new TaskPhotoAdapter(context, siteFiles, canEdit);
        photoList.setAdapter(photoAdapter);
    }

    public void setPhotoListener(PhotoActionListener listener) {
        photoAdapter.setOnPhotoActionListener(listener);
    }

    public void refreshPhotos() {
        // Redraws every grid cell from whatever the adapter holds now, with no range updates.
        photoAdapter.notifyDataSetChanged();
    }

    /**
     * Left empty because the header's content comes from the constructor and the photo methods,
     * not from bound data.
     */
    @Override
    public void bind() {

    }

    public void updatePhotos(ArrayList<SiteFile> files) {
        // Always shows the add button again after replacing the photos.
        photoAdapter.setPhotos(files);
        photoAdapter.setShowAddButton(true);
    }
}
