/*
 * Binds one inspection record into a list row: a coloured status badge and, only when the record
 * can expand, its entered value, chosen options, remark, device check items, photos, videos and
 * signatures, and voice clips. The constructor builds four nested lists once per holder. Each list
 * has its own adapter and nested scrolling turned off, so the outer list does all the scrolling.
 * bind() refills those adapters from the current info each time the holder is reused. A needHide
 * flag, gathered from the remark, check, photo and voice sections, decides whether the whole
 * detail block is shown.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.patrol.SitePhotoVideoAdapter;
import com.dalbevik.patrol.ui.patrol.VoiceEditAdapter;

import java.util.ArrayList;
import java.util.List;

public class InspectionLogHolder extends RVHolder<InspectionLog> {
    Context context;
    TextView nameView;
    RoundTextView statusView;
    TextView valueView;
    BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> optionAdapter;
    RecyclerView optionRecycler;
    View detailLayout;
    TextView remarkView;
    RecyclerView checkRecycler;
    BaseQuickAdapter<InspectionOptionLog, BaseViewHolder> checkAdapter;
    RecyclerView photoRecycler;
    SitePhotoVideoAdapter photoAdapter;
    RecyclerView voiceRecycler;
    VoiceEditAdapter voiceAdapter;

    /**
     * Private so rows are only built through create(), which inflates the matching layout; every
     * id looked up below must exist there, or the layout-manager calls that follow would hit a
     * null view.
     */
    private InspectionLogHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        nameView = getView(R.id.tv_name);
        statusView = getView(R.id.tv_status);
        valueView = getView(R.id.tv_value);
        optionRecycler = getView(R.id.rv_option);
        optionRecycler.setLayoutManager(new LinearLayoutManager(context));
        optionRecycler.setNestedScrollingEnabled(false);
        // Option rows show only the description; which options reach this adapter is decided in
        // bind(), where only checked ones are passed.
        optionAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_option) {
            @Override
            protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                TextView nameView = helper.getView(R.id.tv_name);
                nameView.setText(item.description);
            }
        };
        optionRecycler.setAdapter(optionAdapter);
        detailLayout = getView(R.id.layout_detail);
        remarkView = getView(R.id.tv_remark);
        checkRecycler = getView(R.id.rv_check);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context);
        flexboxLayoutManager.setAlignItems(2);
        checkRecycler.setLayoutManager(flexboxLayoutManager);
        checkRecycler.setNestedScrollingEnabled(false);
        // Both nested adapters bind the same InspectionOptionLog type with different row layouts,
        // so the same checked options look different in the option section and the device check
        // section.
        checkAdapter = new BaseQuickAdapter<InspectionOptionLog, BaseViewHolder>(R.layout.rv_item_site_inspection_check) {
            @Override
            protected void convert(BaseViewHolder helper, InspectionOptionLog item) {
                TextView nameView = helper.getView(R.id.tv_name);
                nameView.setText(item.description);
            }
        };
        checkRecycler.setAdapter(checkAdapter);
        photoRecycler = getView(R.id.rv_photo_video);
        photoRecycler.setLayoutManager(PatrolUtils.createPhotoLayoutManager(context));
        photoRecycler.addItemDecoration(PatrolUtils.createSpaceDecoration(context, 10.0F));
        photoRecycler.setNestedScrollingEnabled(false);
        // The photo and voice adapters are created once per holder and refilled in bind(), so
        // their contents always mirror the last bound record.
        photoAdapter = new SitePhotoVideoAdapter(context);
        photoRecycler.setAdapter(photoAdapter);
        voiceRecycler = getView(R.id.rv_voice);
        voiceRecycler.setLayoutManager(new LinearLayoutManager(context));
        voiceRecycler.addItemDecoration(PatrolUtils.createLineDecoration(context));
        voiceRecycler.setNestedScrollingEnabled(false);
        voiceAdapter = new VoiceEditAdapter(context);
        voiceRecycler.setAdapter(voiceAdapter);
    }

    public static InspectionLogHolder create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.rv_item_member_site_inspection_log, parent, false);
        return new InspectionLogHolder(view);
    }

    @Override
    public void bind() {
        // Starts true and is cleared by any detail section that has content; the value and option
        // sections never clear it, so a record with only a value or options still hides
        // detailLayout.
        boolean needHide = true;
        nameView.setText(info.inspection_name);
        RoundViewDelegate roundViewDelegate = statusView.getDelegate();
        // Only situation 1 counts as normal; every other value, including 0 or any unknown code,
        // is drawn as an exception with red text.
        if (info.situation == 1) {
            statusView.setText(context.getString(R.string.site_log_normal));
            statusView.setTextColor(ContextCompat.getColor(context, R.color.top_bar_bg));
            roundViewDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_normal_light));

        } else {
            statusView.setText(context.getString(R.string.site_log_exception));
            statusView.setTextColor(ContextCompat.getColor(context, R.color.red_ff));
            roundViewDelegate.setBackgroundColor(ContextCompat.getColor(context, R.color.site_status_exception_light));
        }
        // Every section below sets its visibility in both directions because the holder is
        // recycled and would otherwise keep the previous record's state.
        if (info.canExpand) {
            // The value line needs both an edit-type record and non-empty text; an empty or null
            // value hides it.
            if (info.isEditValue() && !TextUtils.isEmpty(info.value)) {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(info.value);
            } else {
                valueView.setVisibility(View.GONE);
            }

            if (info.isSingleChoice() || info.isMultiChoice()) {
                optionRecycler.setVisibility(View.VISIBLE);
                List<InspectionOptionLog> selectedList = new ArrayList<>();
                // Only checked options are kept; for example, three options with only the second
                // checked give a one-item list. option_logs must be non-null here, since the
                // for-each loop dereferences it.
                for (InspectionOptionLog optionLog : info.option_logs) {
                    if (optionLog.isChecked()) {
                        selectedList.add(optionLog);
                    }
                }
                optionAdapter.replaceData(selectedList);
            } else {
                optionRecycler.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(info.remark)) {
                remarkView.setVisibility(View.GONE);
            } else {
                needHide = false;
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText(info.remark);
            }

            // Device records apply the same checked filter but feed the flex check list, which is
            // hidden when nothing is checked, so an empty selection never clears needHide.
            if (info.isDevice()) {
                List<InspectionOptionLog> selectedList = new ArrayList<>();
                for (InspectionOptionLog optionLog : info.option_logs) {
                    if (optionLog.isChecked()) {
                        selectedList.add(optionLog);
                    }
                }
                checkAdapter.replaceData(selectedList);

                if (selectedList.isEmpty()) {
                    checkRecycler.setVisibility(View.GONE);
                } else {
                    needHide = false;
                    checkRecycler.setVisibility(View.VISIBLE);
                }
            } else {
                checkRecycler.setVisibility(View.GONE);
            }

            // Visibility is decided from the adapter's item count after setData rather than from
            // any one of the three lists, so a single photo, video or signature is enough to show
            // the section.
            photoAdapter.setData(
                info.photoFiles,
                info.videoFiles,
                info.signatureFiles
            );
            if (photoAdapter.getItemCount() == 0) {
                photoRecycler.setVisibility(View.GONE);
            } else {
                needHide = false;
                photoRecycler.setVisibility(View.VISIBLE);
            }

            // voiceFiles must be non-null, because isEmpty is called on it directly.
            voiceAdapter.setData(info.voiceFiles);
            if (info.voiceFiles.isEmpty()) {
                voiceRecycler.setVisibility(View.GONE);
            } else {
                needHide = false;
                voiceRecycler.setVisibility(View.VISIBLE);
            }

            // For example, a record with an empty remark, no checked device items, no files and no
            // voice clips keeps needHide true, and the detail block collapses.
            if (needHide) {
                detailLayout.setVisibility(View.GONE);
            } else {
                detailLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Only these three views are touched for a collapsed record; the other sections keep
            // their last state until the row is bound to an expandable record again.
            valueView.setVisibility(View.GONE);
            optionRecycler.setVisibility(View.GONE);
            detailLayout.setVisibility(View.GONE);
        }
    }
}
