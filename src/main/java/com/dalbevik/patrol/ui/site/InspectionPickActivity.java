/*
 * Shows inspection standards grouped by category in an expandable list and lets the user tick
 * items, returning the ticked list to the caller. Each load searches categories by the typed
 * keyword, then recomputes each category's selected count from selectedInfos before the adapter
 * shows them. selectedInfos is the single shared selection: group checkboxes, child checkboxes,
 * the confirm button count and the returned result all read or change it. Two child screens feed
 * back in: request 1 adds a new standard, request 2 comes back from a detail screen and drops the
 * opened item, relying on positions saved when it was opened.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.SwipeBackActivity;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.InspectionDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionType;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.libs.base.BaseDialog;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionPickActivity extends SwipeBackActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Backing list handed to the adapter, so the adapter and this activity see the same category
     * objects.
     */
    private ArrayList<InspectionType> types = new ArrayList<>();
    /**
     * Shared selection; each group's selectCount must match how many of its inspections are in
     * this list.
     */
    private ArrayList<InspectionInfo> selectedInfos = new ArrayList<>();
    private InspectionPickAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private RefreshView refreshView;
    private ExpandableListView expandableListView;
    private EditText keywordEdit;
    private TextView commitView;
    /**
     * Positions of the child last opened for detail, read back when request 2 returns.
     */
    private int groupPosition = 0;
    private int childPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_pick);
        // The caller's previous selection arrives as the "infos" extra, the same key the result is
        // returned under; a missing extra becomes an empty list.
        selectedInfos = (ArrayList<InspectionInfo>) getIntent().getSerializableExtra("infos");
        if (selectedInfos == null) {
            selectedInfos = new ArrayList<>();
        }
        initViews();
        commitView.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
        adapter = new InspectionPickAdapter(context, types);
        expandableListView.setAdapter(adapter);
        // refreshView is only assigned in initViews, so this first load needs initViews to have
        // run above.
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // An empty or whitespace-only field gives an empty keyword after trim.
        String keyword = keywordEdit.getText().toString().trim();
        PatrolApiClient.getInstance().searchInspectionTypes(keyword)
                .compose(bindLifecycle())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext((Consumer<HttpResult>) result -> {
                    LongSparseArray<InspectionType> map = new LongSparseArray<>();
                    // This callback runs on the main thread, where selectedInfos is changed, so the
                    // counts are rebuilt before the adapter ever sees the new list.
                    for (InspectionType item : (ArrayList<InspectionType>) result.data) {
                        // Counts are reset so they come only from selectedInfos, never from values
                        // carried on the fetched items.
                        item.selectCount = 0;
                        map.put(item.id, item);
                    }
                    for (InspectionInfo info : selectedInfos) {
                        // A selected info with category 0 is looked up in the local store and its
                        // category id is filled in place, so later reloads skip the lookup; if
                        // nothing is found it stays 0.
                        if (info.inspection_category_id == 0) {
                            InspectionInfo newInfo = InspectionDao.findById(info.id);
                            if (newInfo != null) {
                                info.inspection_category_id = newInfo.inspection_category_id;
                            }
                        }
                        // LongSparseArray.get returns null for an unknown id, so selections whose
                        // category is not in this result are not counted anywhere. Example:
                        // categories 3 and 7, selections in 3, 3 and 7 give selectCount 2 and 1.
                        InspectionType type = map.get(info.inspection_category_id);
                        if (type != null) {
                            type.selectCount++;
                        }
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<InspectionType>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<InspectionType>> result) {
                        refreshLayout.setRefreshing(false);
                        adapter.setItems(result.data);
                        if (types.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                        // The dialog cannot be cancelled and the flag is written only in its click
                        // listener, so the tip shows after each successful load until that
                        // listener has run.
                        if (!SharedPrefs.getBoolean("tips_inspection_pick")) {
                            BaseDialog dialog = new BaseDialog(context);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_tips_inspection_pick);
                            dialog.setClickIds(R.id.iv_next_step);
                            dialog.setOnClickListener((di, which) -> {
                                di.dismiss();
                                SharedPrefs.putBoolean("tips_inspection_pick", true);
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        // Both the pull-to-refresh spinner and the placeholder view are updated,
                        // since either can start a load.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                    }
                });
    }

    private void initViews() {
        findCachedView(R.id.iv_top_back).setOnClickListener(view -> {
            finish();
        });
        ((TextView) findCachedView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_item_choose));
        commitView = (TextView) findCachedView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);

        keywordEdit = (EditText) findCachedView(R.id.et_keyword);
        // Each keyword edit reloads the list through the same onRefresh used by both refresh
        // controls, with the helper's debounce applied.
        TextInputHelper helper = new TextInputHelper(keywordEdit, (t, s, start, before, count) -> {
            onRefresh();
        });
        helper.setClearView(findCachedView(R.id.iv_keyword_clear));
        helper.setDebounce();
        keywordEdit.addTextChangedListener(helper);

        findCachedView(R.id.tv_add).setOnClickListener(this);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        expandableListView = (ExpandableListView) findCachedView(R.id.elv);
    }

    @Override
    public void onClick(View v) {
        // Quick repeated taps on the same view are dropped so the result is not set twice or the
        // add screen opened twice.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_top_commit:
                Intent data = new Intent();
                // The whole selection is returned, including items whose category was not in the
                // last search.
                data.putExtra("infos", selectedInfos);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.tv_add:
                startActivityForResult(new Intent(context, InspectionEditMarkdownActivity.class), 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without an Intent is ignored for both request codes.
        if (data == null) {
            return;
        }
        if (requestCode == 1) {
            // 新增巡查标准后插入 id 为 0 的分组并选中，没有该分组时刷新列表
            InspectionInfo newInfo = (InspectionInfo) data.getSerializableExtra("info");
            // The new standard is put at the top of the category with id 0 and selected at once;
            // if there is no such category, no data, or no info, the list is reloaded instead.
            if (newInfo != null && !types.isEmpty()) {
                for (InspectionType type : types) {
                    if (type.id == 0) {
                        selectedInfos.add(newInfo);
                        commitView.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
                        type.selectCount++;
                        // This list is what the adapter reads as that group's children, so the
                        // insert appears after notifyDataSetChanged.
                        type.inspections.add(0, newInfo);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
            onRefresh();
        } else if (requestCode == 2) {
            //从详情页返回后移除该项并刷新列表
            ArrayList<InspectionInfo> infos = types.get(groupPosition).inspections;
            InspectionInfo info = infos.get(childPosition);
            // 已选中的话直接从中移除然后刷新
            selectedInfos.remove(info);
            commitView.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
            // The group's selectCount is not changed here; the onRefresh that follows rebuilds it
            // from selectedInfos.
            infos.remove(childPosition);
            adapter.notifyDataSetChanged();
            onRefresh();
        }
    }

    /**
     * Groups are categories and children are each category's inspections list, so changing those
     * lists changes what is shown.
     */
    private class InspectionPickAdapter extends ELVAdapter<InspectionType, InspectionInfo> {

        public InspectionPickAdapter(Context context, ArrayList<InspectionType> datas) {
            super(context, datas);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            return new InspectionGroupHolder(View.inflate(context, R.layout.elv_group_site_mgr, null));
        }

        @Override
        protected ArrayList<InspectionInfo> getChildItems(InspectionType group) {
            return group.inspections;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            return new InspectionItemHolder(View.inflate(context, R.layout.elv_child_inspection_pick, null));
        }

        //父View
        private class InspectionGroupHolder extends ELVGroupHolder<InspectionType>
                implements View.OnClickListener {

            View layout = getView(R.id.layout_card_item);
            ImageView expandIcon = (ImageView) getView(R.id.iv_expand);
            TextView nameText = (TextView) getView(R.id.tv_name);
            ImageView statusIcon;

            public InspectionGroupHolder(View convertView) {
                super(convertView);
                statusIcon = (ImageView) getView(R.id.iv_status);
                statusIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // needExpand is one-shot: the group is expanded on its first bind and the flag
                // cleared so later binds don't expand it again.
                if (!expanded && data.needExpand) {
                    // 展开父列表
                    expanded = true;
                    data.needExpand = false;
                    expandableListView.expandGroup(groupPosition);
                }
                int padding = ImageUtils.dpToPx(5);
                // An expanded group with children uses the top card piece and no bottom padding so
                // its children continue the card; collapsed or empty groups close the card with
                // 7dp bottom padding.
                if (expanded) {
                    expandIcon.setRotation(90);
                    if (getChildrenCount(groupPosition) == 0) {
                        layout.setBackgroundResource(R.drawable.card_item_bg);
                        layout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                    } else {
                        layout.setBackgroundResource(R.drawable.card_item_bg_top);
                        layout.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    expandIcon.setRotation(0);
                    layout.setBackgroundResource(R.drawable.card_item_bg);
                    layout.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                }
                int childCount = data.inspections.size();
                // For example a category named Fire with 2 of 5 selected shows "Fire  (2/5)".
                nameText.setText(String.format("%s  (%d/%d)", data.name, data.selectCount, childCount));
                // The group checkbox is on only when every child is selected; an empty group
                // always shows it off.
                if (childCount > 0 && data.selectCount == childCount) {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // 选择或反选全部
                ArrayList<InspectionInfo> allInspections = data.inspections;
                int count = allInspections.size();
                if (count > 0) {
                    // Example with 4 children: if all 4 are selected they are all removed and the
                    // count becomes 0; if 2 are selected, those 2 are removed first and all 4
                    // added, so none is listed twice and the count becomes 4.
                    if (data.selectCount == count) {
                        selectedInfos.removeAll(allInspections);
                        data.selectCount = 0;
                    } else {
                        selectedInfos.removeAll(allInspections);
                        selectedInfos.addAll(allInspections);
                        data.selectCount = count;
                    }
                    adapter.notifyDataSetChanged();
                    commitView.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
                }
            }
        }

        //子View
        private class InspectionItemHolder extends ELVChildHolder<InspectionInfo> implements View.OnClickListener {
            View itemLayout;
            private TextView nameText;
            private ImageView statusIcon;

            public InspectionItemHolder(View itemView) {
                super(itemView);
                // Both the row and its checkbox use this listener; onClick tells them apart by the
                // clicked view.
                itemView.setOnClickListener(this);

                itemLayout = getView(R.id.layout_card_item);
                nameText = (TextView) getView(R.id.tv_name);
                statusIcon = (ImageView) getView(R.id.iv_status);
                statusIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // The last child closes the card with a bottom piece and 7dp padding; other
                // children use the middle piece.
                if (isLastChild) {
                    itemLayout.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    itemLayout.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    itemLayout.setBackgroundResource(R.drawable.card_item_bg_center);
                    itemLayout.setPadding(padding, 0, padding, 0);
                }

                nameText.setText(data.name);
                // Ticked state comes from the list's contains, so it depends on InspectionInfo
                // equality, not on a flag stored on the item.
                if (selectedInfos.contains(data)) {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                if (v == itemView) {
                    if (RepeatCallFilter.isRepeatedCall(v)) {
                        return;
                    }
                    // Saved on the activity so onActivityResult for request 2 can find and remove
                    // this child.
                    InspectionPickActivity.this.groupPosition = groupPosition;
                    InspectionPickActivity.this.childPosition = childPosition;
                    // 进入详情页
                    Intent intent = new Intent(context, InspectionDetailActivity.class);
                    intent.putExtra("info", (Serializable) data);
                    startActivityForResult(intent, 2);
                } else if (v == statusIcon) {
                    // The group's count is moved by one alongside the add or remove so the group
                    // label and checkbox stay in step with selectedInfos.
                    InspectionType group = (InspectionType) getGroup(groupPosition);
                    // 添加到或从已选列表中移除
                    if (selectedInfos.contains(data)) {
                        selectedInfos.remove(data);
                        group.selectCount -= 1;
                    } else {
                        selectedInfos.add(data);
                        group.selectCount += 1;
                    }

                    adapter.notifyDataSetChanged();
                    commitView.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
                }
            }
        }
    }
}
