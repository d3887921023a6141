/*
 * Adds a new patrol path, or shows, edits or deletes an existing one, together with its ordered
 * list of sites. An "info" extra holding a PathInfo selects edit mode, and the path detail is then
 * fetched; without that extra the screen adds a new path. The sites list is handed to the adapter
 * as its data. Row removal and clearing change that list directly, and a save sends its ids in
 * list order. Saving or deleting ends with setResult and finish. onBackPressed compares the
 * current name and sites with pathInfo to decide whether to confirm leaving.
 */
package com.dalbevik.patrol.ui.path;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SitePickActivity;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;
import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 线路编辑
 */
public class PathEditActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnItemDragListener, BaseQuickAdapter.OnItemChildClickListener {
    private TextView titleView;
    private TextView commitView;
    private TextView countView;
    private TextView clearView;
    private TextView deleteView;
    private TextView sortView;
    private TextView addView;
    private EditText nameEdit;
    private RefreshView refreshView;
    private View topCardLayout;
    private BaseItemDraggableAdapter<SiteInfo, BaseViewHolder> adapter;
    private PathInfo pathInfo;  // 正在编辑的线路
    /**
     * Backing list of the adapter built in initViews. Its order is the site order sent on save and
     * compared on back press.
     */
    private ArrayList<SiteInfo> sites = new ArrayList<>();
    /**
     * Also gates editing: without it an existing path is read-only, and convert hides the per-row
     * delete icon.
     */
    private boolean canDelete = false;  // 是否有删除权限
    private boolean sortMode = false;  // 是否在排序模式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_edit);
        // Views are bound first because every branch below uses the fields that initViews sets.
        initViews();
        pathInfo = (PathInfo) getIntent().getSerializableExtra("info");
        // The same role check decides both editing and deletion on this screen.
        canDelete = PatrolUtils.isAuditRole();
        // In add mode there is nothing to load, so the spinner is stopped instead of calling
        // onRefresh, which reads pathInfo.id. The card and sort controls stay hidden until sites
        // are picked, and delete stays hidden because there is no saved path.
        if (pathInfo == null) {
            titleView.setText(context.getString(R.string.add_path));
            commitView.setVisibility(View.VISIBLE);
            refreshView.stopRefresh();
            topCardLayout.setVisibility(View.GONE);
            sortView.setVisibility(View.GONE);
            deleteView.setVisibility(View.GONE);
        } else {
            titleView.setText(context.getString(R.string.path_detail));
            nameEdit.setText(pathInfo.name);
            // Puts the cursor after the last character of the loaded name.
            nameEdit.setSelection(nameEdit.length());
            // Without the role the detail is read-only: save, name editing, clear, delete, sort
            // and add are all hidden.
            if (!canDelete) {
                commitView.setVisibility(View.GONE);
                nameEdit.setEnabled(false);
                clearView.setVisibility(View.GONE);
                deleteView.setVisibility(View.GONE);
                sortView.setVisibility(View.GONE);
                addView.setVisibility(View.GONE);
            }
            refreshView.onRefresh();  // 获取线路下的点位列表
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page analytics run only for the add screen. onPause checks the same condition, so each
        // page start has a matching end.
        if (pathInfo == null) {
            MobclickAgent.onPageStart(context.getString(R.string.add_path));
            MobclickAgent.onResume(context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pathInfo == null) {
            MobclickAgent.onPageEnd(context.getString(R.string.add_path));
            MobclickAgent.onPause(context);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker that returns no data leaves the list untouched.
        if (data == null) return;
        switch (requestCode) {
            // Request code 1 is the one used when opening SitePickActivity from the add button.
            case 1:  // 选择点位
                ArrayList<SiteInfo> result = (ArrayList<SiteInfo>) data.getSerializableExtra("infos");
                // The picked list replaces the adapter data as a whole, so sites dropped in the
                // picker disappear here too.
                adapter.replaceData(result);
                if (result.isEmpty()) {
                    topCardLayout.setVisibility(View.GONE);
                    sortView.setVisibility(View.GONE);
                } else {
                    topCardLayout.setVisibility(View.VISIBLE);
                    sortView.setVisibility(View.VISIBLE);
                    // For example, three picked sites format the point_count_in_path string with
                    // 3.
                    countView.setText(String.format(context.getString(R.string.point_count_in_path), result.size()));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In add mode, leaving is confirmed only when something was entered: a name or at least
        // one site.
        if (pathInfo == null) {
            if (nameEdit.length() > 0 || !sites.isEmpty()) {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
                dialog.setRightButton(context.getString(R.string.return_), () -> {
                    // Calls the superclass directly so that the confirmed exit does not re-enter
                    // this override and reopen the dialog.
                    PathEditActivity.super.onBackPressed();
                    return true;
                });
                dialog.show();
            } else {
                super.onBackPressed();
            }
        } else {
            // The path counts as unchanged only if the trimmed name equals the stored name and
            // both lists hold the same sites in the same order. A pure reorder, for example
            // [A,B] becoming [B,A], counts as a change and asks before exiting.
            boolean equals = nameEdit.getText().toString().trim().equals(pathInfo.name);
            if (!sites.equals(pathInfo.sites)) {
                equals = false;
            }
            if (equals) {
                super.onBackPressed();
            } else {
                CustomDialog dialog = new CustomDialog(context);
                dialog.setTitleText(context.getString(R.string.confirm_exit_info_not_saved));
                dialog.setRightButton(context.getString(R.string.return_), () -> {
                    PathEditActivity.super.onBackPressed();
                    return true;
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Drops a click that RepeatCallFilter reports as a repeat for this view, so one tap cannot
        // open two dialogs or send two requests.
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        int i = v.getId();
        if (i == R.id.iv_top_back) {
            onBackPressed();

        } else if (i == R.id.tv_clear) { // 清空点位
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.clear_point));
            dialog.setMessageText(context.getString(R.string.confirm_clear_point));
            dialog.setRightButton(context.getString(R.string.clear), () -> {
                // Clearing empties the list in place and hides the count card. Nothing is sent to
                // the server until save.
                sites.clear();
                adapter.notifyDataSetChanged();
                topCardLayout.setVisibility(View.GONE);
                return true;
            });
            dialog.show();

        } else if (i == R.id.tv_delete) { // 删除线路
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.delete_path));
            dialog.setMessageText(context.getString(R.string.confirm_delete_path));
            dialog.setRightButton(context.getString(R.string.delete), () -> {
                // The loading dialog is shown before subscribing and is passed to
                // PathDeleteSubscriber, which finishes this activity on success.
                loadingDialog.showWithTitle(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deletePath(pathInfo.id)
                        .compose(bindLifecycle())
                        .subscribe(new PathDeleteSubscriber(PathEditActivity.this, loadingDialog));
                return true;
            });
            dialog.show();

        } else if (i == R.id.tv_site_sort) { // 排序点位
            // Flipping the mode rebinds every row, so convert shows or hides the drag handle that
            // enableDragItem ties dragging to.
            sortMode = !sortMode;
            adapter.notifyDataSetChanged();

        } else if (i == R.id.tv_site_add) { // 添加点位
            Intent intent = new Intent(context, SitePickActivity.class);
            // The current sites are passed as "infos". The picker's reply is read in
            // onActivityResult under request code 1.
            intent.putExtra("infos", sites);
            startActivityForResult(intent, 1);

        } else if (i == R.id.tv_top_commit) { // 创建线路或更新线路信息
            // A name made only of spaces trims to empty and is rejected like a blank one.
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(context.getString(R.string.toast_path_name));
                return;
            }
            if (sites.isEmpty()) {
                ToastUtils.showToast(context.getString(R.string.toast_select_point));
                return;
            }
            // Ids are added in list order, so reordering changes the array. For example, sites A
            // (id 7) then B (id 3) give [7,3].
            JSONArray ids = new JSONArray();
            for (SiteInfo info : sites) {
                ids.put(info.id);
            }

            // One subscriber serves both create and update. It tells them apart by whether
            // pathInfo is null when the response arrives.
            ErrorToastSubscriber<HttpResult<PathInfo>> subscriber = new ErrorToastSubscriber<HttpResult<PathInfo>>(loadingDialog) {
                @Override
                public void onNext(HttpResult<PathInfo> result) {
                    // The returned path takes the name as currently typed, trimmed in the same way
                    // as the one sent.
                    result.data.name = nameEdit.getText().toString().trim();
                    if (pathInfo == null) {
                        MobclickAgent.onEvent(context, "add_path");
                        ToastUtils.showToast(context.getString(R.string.add_path_success));
                    } else {
                        ToastUtils.showToast(context.getString(R.string.modify_success));
                        // Keeps the local pathInfo in line with the saved id and name before the
                        // activity finishes.
                        pathInfo.id = result.data.id;
                        pathInfo.name = result.data.name;
                    }
                    Intent intent = new Intent();
                    // The caller receives the server's path object under "info", carrying the name
                    // set above.
                    intent.putExtra("info", result.data);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };
            if (pathInfo == null) {
                loadingDialog.showWithTitle(context.getString(R.string.adding));
                PatrolApiClient.getInstance().createPath(name, ids)
                        .compose(bindLifecycle())
                        .subscribe(subscriber);
            } else {
                loadingDialog.showWithTitle(context.getString(R.string.modified));
                PatrolApiClient.getInstance().updatePath(pathInfo.id, name, ids)
                        .compose(bindLifecycle())
                        .subscribe(subscriber);
            }
        }
    }

    @Override
    public void onRefresh() { // 刷新列表
        // Used for an existing path, since it reads pathInfo.id.
        PatrolApiClient.getInstance().getPathDetail(pathInfo.id)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<PathInfo>() {
                    @Override
                    public void onNext(PathInfo result) {
                        refreshView.stopRefresh();
                        // The fetched path becomes the new baseline that onBackPressed compares
                        // against, and its sites fill the list.
                        pathInfo = result;
                        nameEdit.setText(result.name);
                        nameEdit.setSelection(nameEdit.length());
                        adapter.replaceData(result.sites);
                        // With 0 sites the card is hidden; with 4, the count string is formatted
                        // with 4.
                        if (sites.isEmpty()) {
                            topCardLayout.setVisibility(View.GONE);
                        } else {
                            topCardLayout.setVisibility(View.VISIBLE);
                            countView.setText(String.format(context.getString(R.string.point_count_in_path), sites.size()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After the base handling, the error message is shown inside the refresh
                        // view.
                        super.onError(e);
                        refreshView.showError(ApiException.getErrorMessage(e));
                    }
                });
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The only child click registered in convert is the row's delete icon, so any child click
        // removes the site at that position.
        if (RepeatCallFilter.isRepeatedCall(view)) return;
        // 删除点位
        sites.remove(position);
        adapter.notifyDataSetChanged();
        // The count card follows the remaining size: removing the last site hides it.
        if (sites.isEmpty()) {
            topCardLayout.setVisibility(View.GONE);
        } else {
            topCardLayout.setVisibility(View.VISIBLE);
            countView.setText(String.format(context.getString(R.string.point_count_in_path), sites.size()));
        }
    }

    /**
     * Drag start and drag end need no handling; only the move step restyles rows.
     */
    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
    }

    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        // During a move both rows follow the same rule as convert. The row at the last index (size
        // minus one) gets the bottom card background with 7dp bottom padding; any other row gets
        // the center background with no bottom padding. For example, with three sites, index 2 is
        // the bottom row.
        BaseViewHolder sourceHolder = (BaseViewHolder) source;
        int adapterPosition = sourceHolder.getAdapterPosition();
        int padding = ImageUtils.dpToPx(5);
        if (adapterPosition == sites.size() - 1) {
            sourceHolder.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
            sourceHolder.itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
        } else {
            sourceHolder.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
            sourceHolder.itemView.setPadding(padding, 0, padding, 0);
        }
        // The target row is restyled by the same rule as the source row.
        BaseViewHolder targetHolder = (BaseViewHolder) target;
        if (targetHolder.getAdapterPosition() == sites.size() - 1) {
            targetHolder.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
            targetHolder.itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
        } else {
            targetHolder.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
            targetHolder.itemView.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
    }


    /**
     * Binds views and listeners and builds the draggable adapter on the sites list. onCreate calls
     * it before using any of these fields.
     */
    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(this);
        titleView = (TextView) findCachedView(R.id.tv_top_title);
        commitView = (TextView) findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);
        commitView.setText(context.getString(R.string.save));
        nameEdit = (EditText) findCachedView(R.id.et_name);
        topCardLayout = findCachedView(R.id.layout_card_item_top);
        countView = (TextView) findCachedView(R.id.tv_count);
        clearView = (TextView) findCachedView(R.id.tv_clear);
        clearView.setOnClickListener(this);
        deleteView = (TextView) findCachedView(R.id.tv_delete);
        deleteView.setOnClickListener(this);
        sortView = (TextView) findCachedView(R.id.tv_site_sort);
        sortView.setOnClickListener(this);
        addView = (TextView) findCachedView(R.id.tv_site_add);
        addView.setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BaseItemDraggableAdapter<SiteInfo, BaseViewHolder>(R.layout.rv_item_path_edit, sites) {
            @Override
            protected void convert(BaseViewHolder helper, SiteInfo item) {
                // The last row closes the card with the bottom drawable and extra bottom padding;
                // every other row uses the center drawable.
                int adapterPosition = helper.getAdapterPosition();
                int padding = ImageUtils.dpToPx(5);
                if (adapterPosition == sites.size() - 1) {
                    helper.itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    helper.itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    helper.itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    helper.itemView.setPadding(padding, 0, padding, 0);
                }
                // Registers the delete icon so that its taps reach onItemChildClick.
                helper.addOnClickListener(R.id.iv_delete);
                helper.setText(R.id.tv_name, item.name);
                helper.setGone(R.id.iv_drag_sort, sortMode);  // 排序模式下显示
                helper.setGone(R.id.iv_delete, canDelete);  // 有权限删除时显示
            }
        };
        // 设置拖动排序
        ItemDragAndSwipeCallback mItemDragAndSwipeCallback = new ItemDragAndSwipeCallback(adapter);
        // Rows can be dragged only up or down.
        mItemDragAndSwipeCallback.setDragMoveFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(mItemDragAndSwipeCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        // Dragging is tied to the iv_drag_sort handle, which convert shows only in sort mode.
        adapter.enableDragItem(mItemTouchHelper, R.id.iv_drag_sort, false);
        adapter.setOnItemDragListener(this);

        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
        // refreshView is bound last, but before onCreate calls stopRefresh or onRefresh on it.
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
    }
}
