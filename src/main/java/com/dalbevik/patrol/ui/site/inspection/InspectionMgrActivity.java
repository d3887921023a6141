/*
 * Shows inspection items grouped into categories in an expandable list, with keyword search,
 * pull-to-refresh and adding, renaming and deleting categories. onRefresh is the one load path:
 * the swipe layout, the RefreshView (both given this activity as listener), every keyword change
 * and a return from the editor or detail screen all end in it, and it hands the server's search
 * result to the adapter. Category changes go to ApiService first and are applied to the local list
 * only in the success callback, without a reload. The activity's groups list is the one passed to
 * the adapter, and the inner holders reach back into the activity for listView, loadingDialog and
 * startActivityForResult.
 */
package com.dalbevik.patrol.ui.site.inspection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import common.network.api.observer.ErrorMessages;
import common.network.api.observer.HttpObserver;
import common.network.api.observer.ProgressObserver;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.utils.ClearableTextWatcher;
import com.dalbevik.libs.utils.ClickUtils;
import com.dalbevik.libs.utils.DebugUtils;
import com.dalbevik.libs.utils.PrefUtils;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionGroup;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.http.ApiService;
import com.dalbevik.patrol.test.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class InspectionMgrActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View topBarLayout;
    private View searchLayout;
    private EditText keywordEdit;
    private View searchCancelView;
    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView listView;

    /**
     * List handed to the adapter at construction; onRefresh and addGroup read it to decide the
     * empty state and to check for duplicate names.
     */
    private ArrayList<InspectionGroup> groups = new ArrayList<>();
    private InspectionGroupAdapter adapter;
    /**
     * Set when a child row is opened, recording which group and child were last sent to the detail
     * screen.
     */
    private int selectedGroupIndex = 0;
    private int selectedChildIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_mgr);

        initViews();

        // The adapter must exist before the first load, because onRefresh's success callback calls
        // adapter.setData.
        adapter = new InspectionGroupAdapter(context, groups);
        listView.setAdapter(adapter);

        // Starts the first load; RefreshView has this activity as its refresh listener from
        // initViews.
        refreshView.load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes only when the started screen delivered a result intent, so backing out with no
        // data leaves the list untouched.
        if (data == null) {
            return;
        }
        // Request 1 is the new-inspection editor and 2 is the inspection detail screen; both may
        // have changed the groups, so the list is reloaded from the server.
        if (requestCode == 1 || requestCode == 2) {
            onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // While the search bar is open, back closes it through the cancel button, so the keyword
        // clear, the bar swap and the keyboard hiding run the same way as a tap on cancel.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchCancelView.performClick();
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        topBarLayout = findView(R.id.layout_top_bar);
        findView(R.id.iv_top_back).setOnClickListener(this::onBackClick);
        ((TextView) findView(R.id.tv_top_title)).setText(context.getString(R.string.inspection_msg));
        ImageView searchIcon = (ImageView) findView(R.id.iv_top_option);
        searchIcon.setImageResource(R.drawable.top_bar_search);
        searchIcon.setOnClickListener(this::onSearchClick);

        searchLayout = findView(R.id.layout_search);
        // Search starts hidden; onSearchClick and onSearchCancelClick swap it with the top bar.
        searchLayout.setVisibility(View.GONE);
        keywordEdit = (EditText) findView(R.id.et_keyword);
        // Each text change, including the clear button and setText, reaches onKeywordChanged and
        // so issues a new search.
        keywordEdit.addTextChangedListener(new ClearableTextWatcher(keywordEdit, this::onKeywordChanged)
                .attachClearView(findView(R.id.iv_keyword_clear)));
        searchCancelView = findView(R.id.tv_search_cancel);
        searchCancelView.setOnClickListener(this::onSearchCancelClick);

        findView(R.id.tv_add).setOnClickListener(this);
        findView(R.id.tv_add_group).setOnClickListener(this);
        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        listView = (ExpandableListView) findView(R.id.elv);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Replaces the top bar with the search bar and focuses the field so the soft keyboard has a
     * target to open on.
     */
    private void onSearchClick(View v) {
        topBarLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        keywordEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(keywordEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Ignores the change details and reloads with the whole trimmed text of the field.
     */
    private void onKeywordChanged(EditText editText, CharSequence s, int start, int before, int count) {
        onRefresh();
    }

    private void onSearchCancelClick(View v) {
        // Clearing only non-empty text avoids a needless request; when text is cleared, the
        // watcher reloads the unfiltered list.
        if (keywordEdit.length() > 0) {
            keywordEdit.setText("");
        }
        searchLayout.setVisibility(View.GONE);
        topBarLayout.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the cancel view's window token, which shares the window with the keyword field.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onRefresh() {
        // An empty keyword after trimming asks the server for all groups; for example "  pump " is
        // sent as "pump".
        String keyword = keywordEdit.getText().toString().trim();
        ApiService.getInstance()
                .searchInspectionGroups(keyword)
                .compose(bindLifecycle())
                .subscribe(new HttpObserver<HttpResult<ArrayList<InspectionGroup>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<InspectionGroup>> result) {
                        // Both success and error end the swipe spinner, since either source may
                        // have started the load.
                        refreshLayout.setRefreshing(false);
                        adapter.setData(result.data);
                        // Empty or content is decided from groups, the list shared with the
                        // adapter, after setData has run.
                        if (groups.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.showContent();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                        refreshView.showError(ErrorMessages.getMessage(e));
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Drops a repeated tap on the same view within the fast-click window, so one tap cannot
        // open two editors or two dialogs.
        if (ClickUtils.isFastClick(v)) return;

        switch (v.getId()) {
            case R.id.tv_add:
                startActivityForResult(new Intent(context, InspectionEditMarkdownActivity.class), 1);
                break;

            case R.id.tv_add_group:
                final CustomDialog dialog = new CustomDialog(context);
                dialog.setTitle(getString(R.string.add_category));
                dialog.setHint(getString(R.string.hint_add_category));
                // Category names are capped at 15 characters in the dialog input, the same limit
                // the rename dialog uses.
                dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                dialog.setOnConfirm(() -> addGroup(dialog));
                dialog.show();
                break;
        }
    }

    /**
     * Returns false when the name is empty or already taken, and true once the request has been
     * sent; the dialog receives this value through setOnConfirm.
     */
    private boolean addGroup(CustomDialog dialog) {
        final String name = dialog.getText();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(context.getString(R.string.toast_hint_add_category));
            return false;
        }

        // Case-insensitive match against the loaded groups, so "Pumps" is rejected when "pumps" is
        // listed.
        for (InspectionGroup group : groups) {
            if (name.equalsIgnoreCase(group.name)) {
                ToastUtils.show(context.getString(R.string.have_same_category));
                return false;
            }
        }

        loadingDialog.show(context.getString(R.string.submitting));
        ApiService.getInstance()
                .addInspectionGroup(name)
                .compose(bindLifecycle())
                .subscribe(new ProgressObserver<HttpResult<InspectionGroup>>(loadingDialog) {
                    @Override
                    public void onNext(HttpResult<InspectionGroup> result) {
                        // The server's group is given the typed name and the user's organization
                        // id from preferences; with user_org_id 42 the new group gets 42, so bind
                        // shows its edit and delete icons.
                        InspectionGroup group = result.data;
                        group.name = name;
                        group.organization_id = PrefUtils.getLong("user_org_id");
                        // Appended locally instead of reloading, so the new group appears at the
                        // end whatever the server order.
                        groups.add(group);
                        adapter.notifyDataSetChanged();
                    }
                });

        return true;
    }

    private class InspectionGroupAdapter extends ELVAdapter<InspectionGroup, InspectionInfo> {

        public InspectionGroupAdapter(Context context, ArrayList<InspectionGroup> groups) {
            super(context, groups);
        }


        @Override
        protected ArrayList<InspectionInfo> getInspections(InspectionGroup group) {
            return group.inspections;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupPosition) {
            return new InspectionGroupHolder(View.inflate(context, R.layout.elv_group_site_group_mgr, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int type) {
            return new InspectionChildHolder(View.inflate(context, R.layout.elv_child_inspection_pick, null));
        }

        private class InspectionGroupHolder extends ELVGroupHolder<InspectionGroup> implements View.OnClickListener {

            ImageView expandIcon;
            TextView groupNameView;
            ImageView deleteIcon;
            ImageView editIcon;

            InspectionGroupHolder(View itemView) {
                super(itemView);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                groupNameView = (TextView) getView(R.id.tv_name);
                deleteIcon = (ImageView) getView(R.id.iv_delete);
                deleteIcon.setOnClickListener(this);
                editIcon = (ImageView) getView(R.id.iv_edit);
                editIcon.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot request: it is cleared as the group expands, so a later
                // bind does not reopen a group the user has collapsed.
                if (!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    listView.expandGroup(groupPosition);
                }

                // The arrow points right when collapsed and is turned 90 degrees when expanded.
                if (expanded) {
                    expandIcon.setRotation(90);
                } else {
                    expandIcon.setRotation(0);
                }

                // Edit and delete are offered only for groups owned by the user's organization; a
                // zero organization id never matches, even if the stored preference is also zero.
                // INVISIBLE keeps the icons' space so names line up across rows.
                if (data.organization_id != 0 && data.organization_id == PrefUtils.getLong("user_org_id")) {
                    deleteIcon.setVisibility(View.VISIBLE);
                    editIcon.setVisibility(View.VISIBLE);
                } else {
                    deleteIcon.setVisibility(View.INVISIBLE);
                    editIcon.setVisibility(View.INVISIBLE);
                }

                // Shows the name with its child count, for example "Valves  (3)".
                groupNameView.setText(data.name + "  (" + data.inspections.size() + ")");
            }

            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastClick(v)) return;

                // One listener serves both icons; the view reference picks the dialog, and the
                // edit dialog opens with the current name filled in.
                if (v == deleteIcon) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitle(getString(R.string.delete_category));
                    dialog.setMessage(getString(R.string.confirm_delete_category));
                    dialog.setOnConfirm(this::deleteGroup);
                    dialog.show();
                } else if (v == editIcon) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitle(context.getString(R.string.edit_group));
                    dialog.setText(data.name);
                    dialog.setHint(context.getString(R.string.hint_edit_group));
                    dialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    dialog.setOnConfirm(() -> renameGroup(dialog));
                    dialog.show();
                }
            }

            /**
             * Returns true right away so the confirm dialog does not wait for the network; the
             * local list changes only after the server accepts the deletion.
             */
            private boolean deleteGroup() {
                loadingDialog.show(getString(R.string.deleting));
                ApiService.getInstance()
                        .deleteInspectionGroup(data.id)
                        .compose(bindLifecycle())
                        .subscribe(new ProgressObserver<HttpResult<String>>(loadingDialog) {

                            @Override
                            public void onNext(HttpResult<String> result) {
                                // Move the deleted group's inspections into the uncategorized group (id 0)
                                Iterator<InspectionInfo> iterator = data.inspections.iterator();
                                while (iterator.hasNext()) {
                                    iterator.next().category_id = 0;
                                }

                                // Finds the uncategorized group, id 0, or inserts a new one at the
                                // top to receive the orphaned items.
                                InspectionGroup group = null;
                                for (InspectionGroup item : list) {
                                    if (item.id == 0) {
                                        group = item;
                                        break;
                                    }
                                }
                                if (group == null) {
                                    group = new InspectionGroup();
                                    list.add(0, group);
                                }

                                // Counts carry over; deleting a group with 3 items and selectCount
                                // 1 into an uncategorized group of 2 leaves it with 5 items and
                                // its selectCount raised by 1.
                                group.inspections.addAll(data.inspections);
                                group.selectCount += data.selectCount;

                                // The deleted group leaves the adapter's list only after its items
                                // have been moved out of it.
                                list.remove(data);
                                adapter.notifyDataSetChanged();
                            }
                        });

                return true;
            }

            private boolean renameGroup(CustomDialog dialog) {
                final String name = dialog.getText();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(context.getString(R.string.toast_hint_add_category));
                    return false;
                }

                // The unchanged check is case-sensitive but the duplicate loop below is not and
                // includes this group, so renaming "Fire" to "fire" is rejected as a duplicate of
                // itself.
                if (name.equals(data.name)) {
                    ToastUtils.show(context.getString(R.string.name_not_changed));
                    return false;
                }

                for (InspectionGroup group : list) {
                    if (name.equalsIgnoreCase(group.name)) {
                        ToastUtils.show(context.getString(R.string.have_same_category));
                        return false;
                    }
                }

                loadingDialog.show(context.getString(R.string.submitting));
                ApiService.getInstance()
                        .renameInspectionGroup(data.id, name)
                        .compose(bindLifecycle())
                        .subscribe(new ProgressObserver<HttpResult<String>>(loadingDialog) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                // Updates the name and rebinds only this holder instead of
                                // notifying the whole adapter.
                                data.name = name;
                                bind();
                            }
                        });

                return true;
            }
        }

        private class InspectionChildHolder extends ELVChildHolder<InspectionInfo> implements View.OnClickListener {

            private TextView nameView;

            InspectionChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameView = (TextView) getView(R.id.tv_name);
                ImageView typeIcon = (ImageView) getView(R.id.iv_status);
                typeIcon.setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                // Debug builds prefix the item type to its name to make rows easier to tell apart.
                if (DebugUtils.isDebug()) {
                    nameView.setText(data.type + " " + data.name);
                } else {
                    nameView.setText(data.name);
                }
            }

            @Override
            public void onClick(View v) {
                if (v == itemView) {
                    if (ClickUtils.isFastClick(v)) return;
                    selectedGroupIndex = groupPosition;
                    selectedChildIndex = childPosition;
                    // Copies the parent group's name into the item so the detail screen can show
                    // its category; the item is sent whole in the intent as a Serializable.
                    data.category_name = ((InspectionGroup) getGroup(groupPosition)).name;
                    Intent intent = new Intent(context, InspectionDetailActivity.class);
                    intent.putExtra("info", (Serializable) data);
                    // Request code 2 makes onActivityResult reload the list when the detail screen
                    // returns data.
                    startActivityForResult(intent, 2);
                }
            }
        }
    }

}
