/*
 * Binds one site patrol log into a list row and shows it as one of three states: patrolled when
 * patrol_stamp is positive, skipped when skip is set, and missed otherwise. The constructor finds
 * the views and sets up three nested lists once: skip photos, scene photos and inspection logs.
 * Each bind() first hides every optional section, then shows only those that the state and
 * info.isExpand call for. Tapping the expand area flips isExpand and rebinds the row in place.
 * Tapping the address icon opens LocationShowActivity with the log's coordinates. Subclasses call
 * bind() first and then fill their own views; timeText and statusText are protected so they can
 * reach them.
 */
package com.dalbevik.patrol.ui.patrol;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.dalbevik.libs.base.RVAdapter;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.CoordUtils;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.org.InspectionLogHolder;
import com.dalbevik.patrol.ui.site.LocationShowActivity;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

/**
 * Row holder shared by site log lists; the bound entry is read through the inherited info field,
 * which must be set before bind() runs.
 */
public class SiteLogBaseHolder extends RVHolder<SiteLogInfo> {

    private final View dividerTop;

    protected final TextView timeText;

    private final ImageView expandIcon;

    protected final TextView statusText;
    private final RoundedImageView statusImage;

    private final TextView nameText;
    private final ImageView addressIcon;

    private final View skipLayout;
    private final TextView reasonText;
    private final TextView remarkText;
    private final RecyclerView skipPhotoList;
    private final SitePhotoVideoAdapter skipPhotoAdapter;

    private final View sceneLayout;
    private final RecyclerView scenePhotoList;
    private final SitePhotoVideoAdapter scenePhotoAdapter;

    private final RecyclerView inspectionList;
    private final RVAdapter<InspectionLog> inspectionAdapter;

    public SiteLogBaseHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        // Every tap on the expand area is routed to toggleExpand, which ignores it unless the
        // entry allows expanding.
        getView(R.id.layout_expand).setOnClickListener(this::toggleExpand);
        expandIcon = getView(R.id.iv_expand);
        dividerTop = getView(R.id.iv_divider_top);
        statusImage = getView(R.id.iv_status);
        nameText = getView(R.id.tv_name);
        addressIcon = getView(R.id.iv_address);
        // The context is captured here so the click handler can start an activity without looking
        // it up again.
        addressIcon.setOnClickListener(view -> onAddressClick(context, view));
        timeText = getView(R.id.tv_time);
        statusText = getView(R.id.tv_status);

        skipLayout = getView(R.id.layout_skip);
        reasonText = getView(R.id.tv_reason);
        remarkText = getView(R.id.tv_remark);
        skipPhotoList = getView(R.id.rv_photo_video);
        skipPhotoList.setLayoutManager(PatrolUtils.createLayoutManager(context));
        skipPhotoList.addItemDecoration(PatrolUtils.createDivider(context, 10));
        // Nested scrolling is turned off so this inner horizontal list does not scroll apart from
        // the outer log list.
        skipPhotoList.setNestedScrollingEnabled(false);
        skipPhotoAdapter = new SitePhotoVideoAdapter(context);
        skipPhotoList.setAdapter(skipPhotoAdapter);

        sceneLayout = getView(R.id.layout_scene);
        scenePhotoList = getView(R.id.rv_site_photo_video);
        scenePhotoList.setLayoutManager(PatrolUtils.createLayoutManager(context));
        scenePhotoList.addItemDecoration(PatrolUtils.createDivider(context, 10));
        scenePhotoList.setNestedScrollingEnabled(false);
        scenePhotoAdapter = new SitePhotoVideoAdapter(context);
        scenePhotoList.setAdapter(scenePhotoAdapter);

        inspectionList = getView(R.id.rv);
        inspectionList.setLayoutManager(new LinearLayoutManager(context));
        inspectionList.setNestedScrollingEnabled(false);
        // The anonymous adapter builds an InspectionLogHolder for every inspection row and ignores
        // viewType, so all rows share one layout.
        inspectionAdapter = new RVAdapter<InspectionLog>(context) {
            @Override
            public RVHolder<InspectionLog> onCreateViewHolder(ViewGroup parent, int viewType) {
                return InspectionLogHolder.create(inflater, parent);
            }
        };
        inspectionList.setAdapter(inspectionAdapter);
    }

    /**
     * Rebinds this holder directly instead of notifying the adapter, so only this row's views
     * change and its position is not refreshed.
     */
    private void toggleExpand(View view) {
        if(info.canExpand) {
            info.isExpand = !info.isExpand;
            bind();
        }
    }

    private void onAddressClick(Context context, View view) {
        // A repeated tap that comes too fast is dropped, so only one map screen opens.
        if(RepeatCallFilter.isFastClick(view)) {
            return;
        }
        // The coordinates are checked and then parsed from the entry's stored values; with no
        // coordinates the tap does nothing, and the icon is then hidden anyway.
        if(view == addressIcon && CoordUtils.isNotEmpty(info.latitude, info.longitude)) {
            LatLng latLng = new LatLng(CoordUtils.parseDouble(info.latitude), CoordUtils.parseDouble(info.longitude));
            Intent intent = new Intent(context, LocationShowActivity.class);
            intent.putExtra("location", latLng);
            intent.putExtra("address", info.address);
            context.startActivity(intent);
        }
    }

    @Override
    public void bind() {
        Context context = itemView.getContext();
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not they
        // can expand.
        if(info.canExpand) {
            expandIcon.setVisibility(View.VISIBLE);
            if(info.isExpand) {
                expandIcon.setRotation(90);
            } else {
                expandIcon.setRotation(0);
            }
        } else {
            expandIcon.setVisibility(View.INVISIBLE);
        }

        // The first row has no top divider; because this depends on adapter position, a row that
        // moves must be rebound to update it.
        if(getAdapterPosition() == 0) {
            dividerTop.setVisibility(View.GONE);
        } else {
            dividerTop.setVisibility(View.VISIBLE);
        }

        nameText.setText(info.site_name);
        // The address icon and the three sections below are reset to GONE on every bind because
        // holders are recycled. Without this reset, a row would keep sections left over from the
        // previous entry.
        addressIcon.setVisibility(View.GONE);

        skipLayout.setVisibility(View.GONE);

        sceneLayout.setVisibility(View.GONE);

        inspectionList.setVisibility(View.GONE);

        // The stamp is multiplied by 1000 before formatting, so a stamp of 2 is passed on as 2000.
        if(info.patrol_stamp > 0) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(PatrolUtils.formatTime(info.patrol_stamp * 1000));
            if (CoordUtils.isNotEmpty(info.latitude, info.longitude)) {
                addressIcon.setVisibility(View.VISIBLE);
            }
            // Only situation 1 counts as normal; 0 and any other value are shown as an exception.
            if (info.situation == 1) {
                statusImage.setImageResource(R.color.site_status_normal_light);
                statusImage.setBorderColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                statusText.setText(R.string.site_log_normal);
                statusText.setBackgroundResource(R.drawable.shape_site_log_normal);
            } else {
                statusImage.setImageResource(R.color.site_status_exception_light);
                statusImage.setBorderColor(ContextCompat.getColor(context, R.color.site_status_exception));
                statusText.setText(R.string.site_log_exception);
                statusText.setBackgroundResource(R.drawable.shape_site_log_exception);
            }

            // Inspection logs are filled only while the row is expanded. The scene section also
            // needs at least one photo, and it passes empty lists for the adapter's other two
            // inputs.
            if(info.isExpand) {
                inspectionList.setVisibility(View.VISIBLE);
                inspectionAdapter.setItems(info.inspection_logs);
                if (!info.photoFiles.isEmpty()) {
                    sceneLayout.setVisibility(View.VISIBLE);
                    scenePhotoAdapter.setData(info.photoFiles, new ArrayList<>(), new ArrayList<>());
                }
            }
        } else if (info.skip != null){
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(PatrolUtils.formatTime(info.skip.skip_stamp * 1000));
            statusImage.setImageResource(R.color.site_status_skip_light);
            statusImage.setBorderColor(ContextCompat.getColor(context, R.color.site_status_skip));
            statusText.setText(R.string.site_log_skip_patrol);
            statusText.setBackgroundResource(R.drawable.shape_site_log_skip);

            if (info.isExpand) {
                skipLayout.setVisibility(View.VISIBLE);
                // Types 1, 2 and 3 have their own reason strings; any other type falls back to the
                // generic other-reasons text.
                if (info.skip.type == 1) {
                    reasonText.setText(context.getString(R.string.missing_hardware));
                } else if (info.skip.type == 2) {
                    reasonText.setText(context.getString(R.string.hardware_damaged));
                } else if (info.skip.type == 3) {
                    reasonText.setText(R.string.assign_other_task);
                } else {
                    reasonText.setText(context.getString(R.string.other_reasons));
                }
                remarkText.setText(info.skip.remark);
                skipPhotoAdapter.setData(info.skip.photoFiles, new ArrayList<>(), new ArrayList<>());
                // The count is checked after setData, so the list hides whenever the adapter ends
                // up empty, whatever it was given.
                if (skipPhotoAdapter.getItemCount() == 0) {
                    skipPhotoList.setVisibility(View.GONE);
                } else {
                    skipPhotoList.setVisibility(View.VISIBLE);
                }
            }
        } else {
            statusImage.setImageResource(R.color.site_status_miss_light);
            statusImage.setBorderColor(ContextCompat.getColor(context, R.color.site_status_miss));
            timeText.setText(DateUtils2.format(info.prescribed_date_stamp, "yyyy/MM/dd"));
            statusText.setText(R.string.site_log_miss_patrol);
            statusText.setBackgroundResource(R.drawable.shape_site_log_miss);
        }
    }
}
