/*
 * Shows an ordered list of sites passed in as "infos" and returns that list under "infos" on
 * confirm. When canSort is true, rows can be dragged by a handle to reorder and removed with a
 * delete icon. When canSort is false, confirm, delete and drag handles are hidden and the list is
 * view-only. The adapter is built on the sites list, and deletions remove entries from that same
 * list. Any drag or delete sets edited, which makes back ask before leaving.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

/**
 * 对任务的巡检点顺序排序
 */
public class SiteSortActivity extends SwipeBackActivity implements View.OnClickListener, OnItemDragListener, BaseQuickAdapter.OnItemChildClickListener {
    private BaseItemDraggableAdapter adapter;
    /**
     * Becomes true after a delete or a finished drag and is never reset. It only controls the exit
     * prompt.
     */
    private boolean edited;
    /**
     * Defaults to true and is overwritten by the "canSort" extra in onCreate.
     */
    private boolean canSort = true;
    private ArrayList<SiteInfo> sites = new ArrayList<>();

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = findCachedView(R.id.tv_top_title);
        TextView commitView = findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);
        RecyclerView recyclerView = findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setNestedScrollingEnabled(false);
        // canSort is read from the intent before initViews is called, so this branch sees the
        // value that was passed in.
        if (canSort) {
            titleView.setText(context.getString(R.string.point_sort));
            commitView.setText(context.getString(R.string.confirm));
        } else {
            commitView.setVisibility(View.GONE);
            titleView.setText(context.getString(R.string.task_target));
        }

        adapter = new BaseItemDraggableAdapter<SiteInfo, BaseViewHolder>(R.layout.rv_item_site_sort, sites) {
            @Override
            protected void convert(BaseViewHolder helper, SiteInfo item) {
                // The position label is 1-based, so adapter index 0 shows "1".
                helper.setText(R.id.tv_position, "" + (helper.getAdapterPosition() + 1));
                if (canSort) {
                    helper.addOnClickListener(R.id.iv_delete);
                } else {
                    // Hides the delete icon and drag handle, and delete clicks are registered only
                    // in sortable mode.
                    helper.setGone(R.id.iv_delete, false);
                    helper.setGone(R.id.iv_drag_sort, false);
                }
                helper.setText(R.id.tv_name, item.name);
            }
        };

        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter);
        // Drag moves are limited to up and down.
        itemDragAndSwipeCallback.setDragMoveFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN); //DOWN | UP
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Dragging starts from the iv_drag_sort handle rather than by a long press anywhere on the
        // row.
        adapter.enableDragItem(itemTouchHelper, R.id.iv_drag_sort, false);
        adapter.setOnItemDragListener(this);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Drags and deletions set edited, so leaving after either shows the unsaved-changes prompt.
        if (edited) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
            // Calls the superclass back directly, so confirming does not pass through this
            // override and prompt again.
            dialog.setConfirmButton(context.getString(R.string.return_), () -> {
                SiteSortActivity.super.onBackPressed();
                return true;
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v))
            return;
        int viewId = v.getId();
        if (viewId == R.id.iv_top_back) {
            onBackPressed();
        } else if (viewId == R.id.tv_top_commit) {
            Intent intent = new Intent();
            // Returns the current list as it stands, whether or not it was edited.
            intent.putExtra("infos", sites);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_sort);

        Intent intent = getIntent();
        sites = (ArrayList<SiteInfo>) intent.getSerializableExtra("infos");
        canSort = intent.getBooleanExtra("canSort", canSort);
        initViews();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (RepeatCallFilter.isRepeatedCall(view))
            return;
        // `position` indexes the same list the adapter shows. A full notifyDataSetChanged
        // renumbers every remaining row's position label.
        sites.remove(position);
        edited = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
        edited = true;
    }

    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
    }

    /**
     * convert is not rerun while a row moves, so the two rows being swapped get their labels
     * rewritten from their new adapter positions. Example: dragging row 3 above row 2 relabels
     * them "2" and "3".
     */
    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        BaseViewHolder sourceHolder = (BaseViewHolder) source;
        sourceHolder.setText(R.id.tv_position, "" + (sourceHolder.getAdapterPosition() + 1));
        BaseViewHolder targetHolder = (BaseViewHolder) target;
        targetHolder.setText(R.id.tv_position, "" + (targetHolder.getAdapterPosition() + 1));

    }
}
