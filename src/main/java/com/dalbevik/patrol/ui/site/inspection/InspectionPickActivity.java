/*
 * Lets the user pick inspection items, grouped by category, and returns the picked list to the
 * caller. The incoming selection arrives in the intent and is kept in selectedInfos. Each refresh,
 * whether from a swipe, the refresh view or a keyword edit, loads the groups for the trimmed
 * keyword. Before the adapter gets the reply, each group's selected count is rebuilt from that
 * list. Tapping checkboxes on rows or groups edits the list and the counts together, and the
 * confirm button hands the list back under the same "infos" key.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.ClearableTextWatcher;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.data.local.InspectionCache;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.widget.GuideDialog;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionPickActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private RefreshView refreshView;
    private ExpandableListView expandableListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView confirmText;
    private EditText keywordEdit;
    /**
     * The list the adapter was built on; replies go in through adapter.setData.
     */
    private ArrayList<InspectionGroup> groups = new ArrayList<>();
    /**
     * Shared by both holders and the commit button; a row counts as selected when contains finds
     * it by equals.
     */
    private ArrayList<InspectionInfo> selectedInfos = new ArrayList<>();
    private InspectionGroupAdapter adapter;
    /**
     * Raised once per refresh so that only the newest request's reply or error is applied.
     */
    private int refreshSeq;

    /**
     * Runs on the main thread before delivery. It resets every group's selectCount and
     * recounts it from selectedInfos, so the counts always come from the selection and not from
     * leftover values.
     */
    private void applyGroupSelectCounts(HttpResult<ArrayList<InspectionGroup>> t) throws Exception {
        // Maps each group id to its group so that every selected item finds its category in one
        // lookup.
        android.support.v4.util.LongSparseArray<InspectionGroup> groupSparseArray = new android.support.v4.util.LongSparseArray<>();
        for (InspectionGroup group : t.data) {
            group.selectCount = 0;
            groupSparseArray.put(group.id, group);
        }
        for (InspectionInfo inspectionInfo : selectedInfos) {
            // A category_id of 0 means the item came without one, so the local cache is asked. If
            // the cache has no match, the id stays 0 and the item adds to no group's count unless
            // a group has id 0.
            if (inspectionInfo.category_id == 0) {
                //没有category_id, 从本地缓存中查找
                InspectionInfo info = InspectionCache.findById(inspectionInfo.id);
                if (info != null) {
                    inspectionInfo.category_id = info.category_id;
                }
            }
            // Items whose category is not in this reply, for example when a keyword filters it
            // out, are skipped but stay selected.
            InspectionGroup group = groupSparseArray.get(inspectionInfo.category_id);
            if (group != null) {
                group.selectCount++;
            }
        }
    }

    private void initViews() {
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackClick(v));
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_item_choose));

        confirmText = findView(R.id.tv_top_commit);
        confirmText.setOnClickListener(this);

        keywordEdit = findView(R.id.et_keyword);
        // The clear icon is handed to the watcher, and every text change runs a new refresh.
        keywordEdit.addTextChangedListener(new ClearableTextWatcher(keywordEdit,
                (editText, sequence, start, before, count) -> {
                    onKeywordChanged(editText, sequence, start, before, count);
                }).setClearView((View) findView(R.id.iv_keyword_clear)).build());

        findView(R.id.tv_add).setOnClickListener(this);

        refreshView = findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        swipeRefreshLayout = findView(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        expandableListView = findView(R.id.elv);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onKeywordChanged(EditText editText, CharSequence sequence, int start, int before, int count) {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        String keyword = keywordEdit.getText().toString().trim();
        // Each search builds its own seq. When typing "ab" starts requests 1 and 2, the reply to
        // request 1 finds refreshSeq at 2 and is dropped, whatever order the replies arrive in.
        final int seq = ++refreshSeq;
        // The select counts are computed on the main-thread scheduler, where the selection is
        // edited, just before the adapter is updated.
        ApiService.getInstance().getInspectionGroups(keyword)
                .compose(bindToLifecycle())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(t -> applyGroupSelectCounts(t))
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<InspectionGroup>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<InspectionGroup>> t) {
                        // Stale replies return before touching the swipe spinner, so the spinner
                        // stays on until the newest request ends.
                        if (seq != refreshSeq) {
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);

                        adapter.setData(t.data);

                        if (groups.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.showContent();
                        }

                        // The guide dialog appears after each successful load until its next-step
                        // click saves the flag.
                        if(!PrefUtils.getBoolean("tips_inspection_pick")) {
                            GuideDialog dialog = new GuideDialog(InspectionPickActivity.this.context);
                            dialog.setContentView(R.layout.dialog_tips_inspection_pick);
                            dialog.setClickIds(R.id.iv_next_step);
                            dialog.setOnClickListener((dialog1, position) -> {
                                PrefUtils.putBoolean("tips_inspection_pick", true);
                                return true;
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A stale error is ignored just as a stale reply is, so an old failure
                        // cannot hide newer content.
                        if (seq != refreshSeq) {
                            return;
                        }
                        super.onError(e);
                        swipeRefreshLayout.setRefreshing(false);
                        refreshView.showError(ApiException.getErrorMessage(e));
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen that returns no intent triggers no reload.
        if(data == null) {
            return;
        }
        // Code 1 comes from the add screen and code 2 from the detail screen; either may change
        // the items, so the list is reloaded.
        if (requestCode == 1 || requestCode == 2) {
            onRefresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are dropped, so one tap cannot open two add screens or finish twice.
        if (ClickUtils.isFastClick(v)) {
            return;
        }

        int id = v.getId();
        if(id == R.id.tv_add) {
            startActivityForResult(new Intent(context, InspectionEditMarkdownActivity.class), 1);

        } else if(id == R.id.tv_top_commit) {
            Intent intent = new Intent();
            // The same "infos" key is read in onCreate, so a caller can pass the returned list
            // back in to resume the selection.
            intent.putExtra("infos", selectedInfos);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_pick);

        // With no "infos" extra the pick starts empty.
        selectedInfos = (ArrayList<InspectionInfo>) getIntent().getSerializableExtra("infos");
        if (selectedInfos == null) {
            selectedInfos = new ArrayList<>();
        }

        initViews();
        // The confirm label shows the starting count and is rewritten after every selection
        // change.
        confirmText.setText(String.format(context.getString(R.string.confirm_d), selectedInfos.size()));
        adapter = new InspectionGroupAdapter(context, groups);
        expandableListView.setAdapter(adapter);
        // The refresh view's listener is this activity, which starts the first load.
        refreshView.startRefresh();
    }

    /**
     * Adapts groups to the expandable list, with each group's inspections list as its children.
     */
    private class InspectionGroupAdapter extends ELVAdapter<InspectionGroup, InspectionInfo> {

        public InspectionGroupAdapter(Context context, ArrayList<InspectionGroup> list) {
            super(context, list);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new InspectionGroupHolder(View.inflate(context, R.layout.elv_group_site_pick, null));
        }

        @Override
        protected ELVChildHolder<InspectionInfo> createChildHolder(Context context, int groupPosition) {
            return new InspectionChildHolder(View.inflate(context, R.layout.elv_child_inspection_pick, null));
        }

        @Override
        protected ArrayList<InspectionInfo> getChildren(InspectionGroup group) {
            return group.inspections;
        }

        private class InspectionChildHolder extends ELVChildHolder<InspectionInfo> implements View.OnClickListener {

            private TextView nameView;
            private ImageView statusIcon;

            public InspectionChildHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                nameView = getView(R.id.tv_name);
                statusIcon = getView(R.id.iv_status);
                statusIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                nameView.setText(data.name);
                // The checkbox state comes from the shared selection and not from the row, so a
                // reload keeps selected rows checked.
                if (selectedInfos.contains(data)) {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                if (v == itemView) {
                    if (ClickUtils.isFastClick(v)) {
                        return;
                    }
                    // Before the detail screen opens, the item is tagged with its group's name;
                    // code 2 makes the list reload on return.
                    data.category_name = getGroup(groupPosition).name;
                    Intent intent = new Intent(InspectionGroupAdapter.this.context, InspectionDetailActivity.class);
                    intent.putExtra("info", (Serializable) data);
                    startActivityForResult(intent, 2);

                } else if (v == statusIcon) {
                    // A checkbox tap toggles the item and moves its group's count by one, keeping
                    // the "(n/total)" label in line without a reload.
                    InspectionGroup group = getGroup(groupPosition);
                    if (selectedInfos.contains(data)) {
                        selectedInfos.remove(data);
                        group.selectCount--;
                    } else {
                        selectedInfos.add(data);
                        group.selectCount++;
                    }
                    adapter.notifyDataSetChanged();
                    confirmText.setText(String.format(InspectionGroupAdapter.this.context.getString(R.string.confirm_d), selectedInfos.size()));
                }
            }
        }

        private class InspectionGroupHolder extends ELVGroupHolder<InspectionGroup> implements View.OnClickListener {

            ImageView expandIcon;
            TextView nameView;
            ImageView statusIcon;

            public InspectionGroupHolder(View itemView) {
                super(itemView);

                expandIcon = getView(R.id.iv_expand);
                nameView = getView(R.id.tv_name);

                statusIcon = getView(R.id.iv_status);
                statusIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // needExpand opens a group once, on its first bind, then is cleared so the user
                // can collapse it again.
                if (!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    expandableListView.expandGroup(groupPosition);
                }

                if (expanded) {
                    // The arrow turns 90 degrees to point down while the group is open.
                    expandIcon.setRotation(90f);
                } else {
                    expandIcon.setRotation(0f);
                }

                int childCount = data.inspections.size();
                // For example, a group named Fire with 2 of 5 items selected shows "Fire  (2/5)".
                nameView.setText(String.format("%s  (%d/%d)", data.name, data.selectCount, childCount));
                // The group checkbox is on only when every child is selected; an empty group
                // always shows it off.
                if (childCount > 0 && data.selectCount == childCount) {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusIcon.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            /**
             * Only the group's checkbox has this listener; tapping the rest of the header is left
             * to the list's own expand handling.
             */
            @Override
            public void onClick(View v) {
                ArrayList<InspectionInfo> infos = data.inspections;
                int size = infos.size();
                if (size > 0) {
                    // When all are selected, the tap clears the group; otherwise it selects the
                    // whole group.
                    if (data.selectCount == size) {
                        selectedInfos.removeAll(infos);
                        data.selectCount = 0;
                    } else {
                        // Removing the group's items before adding them all keeps out duplicates.
                        // With 1 of 3 selected, 1 is removed, 3 are added, and the count becomes
                        // 3.
                        selectedInfos.removeAll(infos);
                        selectedInfos.addAll(infos);
                        data.selectCount = size;
                    }
                    adapter.notifyDataSetChanged();
                    confirmText.setText(String.format(InspectionGroupAdapter.this.context.getString(R.string.confirm_d),
                            selectedInfos.size()));
                }
            }
        }
    }
}
