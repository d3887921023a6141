/*
 * Shows inspection items grouped by inspection type in an expandable list. The list is reloaded
 * from searchInspectionTypes, using the current keyword, on pull-to-refresh, on a refreshView
 * request and on every keyword change. The add button opens InspectionEditMarkdownActivity with
 * request code 1. Tapping an item records its group and child positions and opens
 * InspectionDetailActivity with request code 2. onActivityResult uses those codes to patch the
 * list before reloading it, and a search bar replaces the top bar while searching.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionType;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

public class InspectionMgrActivity extends SwipeBackActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private View layoutTopBar, layoutSearch, tvSearchCancel;
    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView expandableListView;
    private EditText etKeyword;

    /**
     * Group list handed to the adapter in onCreate; each type's inspections list supplies that
     * group's children.
     */
    private ArrayList<InspectionType> types = new ArrayList<>();
    private InspectionTypeAdapter adapter;
    /**
     * Positions of the last item opened for detail; onActivityResult removes that child when
     * request 2 returns.
     */
    private int selectedGroup = 0;
    private int selectedChild = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches need result data; without it the list is left as it is.
        if (data == null) {
            return;
        }

        // A returned "info" item is inserted at the top of the type whose id is 0, with no reload.
        // If there is no info, no groups, or no type with id 0, the list is reloaded instead. The
        // add path of InspectionEditMarkdownActivity returns an Intent with no extras, so adding
        // always ends in onRefresh.
        if (requestCode == 1) {
            InspectionInfo information = (InspectionInfo) data.getSerializableExtra("info");
            if (information != null && !types.isEmpty()) {
                for (InspectionType type : types) {
                    if (type.id == 0) {
                        type.inspections.add(0, information);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }

            onRefresh();
        } else if (requestCode == 2) {
            // Removes the item recorded when it was tapped, then reloads so the list matches the
            // server. This runs for any result that carries data.
            types.get(selectedGroup).inspections.remove(selectedChild);
            adapter.notifyDataSetChanged();

            onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, back acts like the cancel button and closes the search bar instead of
        // the screen.
        if (layoutSearch.getVisibility() == View.VISIBLE) {
            tvSearchCancel.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_mgr);

        initViews();

        adapter = new InspectionTypeAdapter(context, types);
        expandableListView.setAdapter(adapter);

        // Starts the first load through refreshView, whose refresh listener is this activity (set
        // in initViews).
        refreshView.onRefresh();
    }

    @Override
    public void onRefresh() {
        // An empty box sends an empty keyword. The same method serves pull-to-refresh,
        // refreshView's listener and every keystroke in the search box.
        String keyword = etKeyword.getText().toString().trim();
        PatrolApiClient.getInstance()
                .searchInspectionTypes(keyword)
                .compose(bindLifecycle())
                .subscribe(new BaseSubscriber<HttpResult<ArrayList<InspectionType>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<InspectionType>> response) {
                        refreshLayout.setRefreshing(false);
                        // The choice between the empty view and hiding refreshView reads types,
                        // the list given to the adapter in onCreate.
                        adapter.setItems(response.data);
                        if (types.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.hide();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                        // On failure the spinner stops and refreshView shows the message taken
                        // from the throwable.
                        refreshView.showFailedWithTips(ApiException.getErrorMessage(t));
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }

        int id = v.getId();
        if (id == R.id.tv_add) {
            // Request code 1 sends the result to the insert-or-reload branch of onActivityResult.
            startActivityForResult(new Intent(context, InspectionEditMarkdownActivity.class), 1);
        }
    }

    private void initViews() {
        layoutTopBar = findCachedView(R.id.layout_top_bar);
        findCachedView(R.id.iv_top_back).setOnClickListener(v -> finish());

        TextView tvTopTitle = (TextView) findCachedView(R.id.tv_top_title);
        tvTopTitle.setText(context.getString(R.string.inspection_msg));

        ImageView ivTopOption = (ImageView) findCachedView(R.id.iv_top_option);
        ivTopOption.setImageResource(R.drawable.top_bar_search);
        // The search icon swaps the top bar for the search bar, focuses the keyword box and asks
        // for the soft keyboard; imm can be null, hence the check.
        ivTopOption.setOnClickListener(v -> {
            layoutTopBar.setVisibility(View.GONE);
            layoutSearch.setVisibility(View.VISIBLE);
            etKeyword.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etKeyword, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        layoutSearch = findCachedView(R.id.layout_search);
        layoutSearch.setVisibility(View.GONE);
        etKeyword = (EditText) findCachedView(R.id.et_keyword);
        // Every text change calls onRefresh, so the results follow the keyword as it is typed or
        // cleared.
        TextInputHelper textInputHelper = new TextInputHelper(etKeyword,
                (input, s, start, before, count) -> onRefresh());
        textInputHelper.setClearView(findCachedView(R.id.iv_keyword_clear));
        etKeyword.addTextChangedListener(textInputHelper);
        tvSearchCancel = findCachedView(R.id.tv_search_cancel);
        tvSearchCancel.setOnClickListener(v -> {
            // Clearing a non-empty keyword goes through the watcher, so leaving search also
            // reloads the unfiltered list.
            if (etKeyword.length() > 0) {
                etKeyword.setText("");
            }

            layoutSearch.setVisibility(View.GONE);
            layoutTopBar.setVisibility(View.VISIBLE);

            InputMethodManager imm = (InputMethodManager) context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager
                        .HIDE_NOT_ALWAYS);
            }
        });

        findCachedView(R.id.tv_add).setOnClickListener(this);

        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        expandableListView = (ExpandableListView) findCachedView(R.id.elv);
    }

    /**
     * Groups are inspection types, and the children of each group are that type's inspections
     * list.
     */
    private class InspectionTypeAdapter extends ELVAdapter<InspectionType, InspectionInfo> {

        public InspectionTypeAdapter(Context context, ArrayList<InspectionType> groups) {
            super(context, groups);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            View rootView = View.inflate(context, R.layout.elv_group_site_mgr, null);
            return new InspectionTypeHolder(rootView);
        }

        @Override
        protected ArrayList<InspectionInfo> getChildItems(InspectionType group) {
            return group.inspections;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            View rootView = View.inflate(context, R.layout.elv_child_inspection_pick, null);
            return new InspectionInfoHolder(rootView);
        }

        private class InspectionTypeHolder extends ELVGroupHolder<InspectionType> {

            View layoutCard;
            ImageView ivExpand;
            TextView tvName;

            public InspectionTypeHolder(View itemView) {
                super(itemView);

                layoutCard = getView(R.id.layout_card_item);
                ivExpand = (ImageView) getView(R.id.iv_expand);
                tvName = (TextView) getView(R.id.tv_name);

                getView(R.id.iv_status).setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                // needExpand is a one-shot flag on the type: the first bind that sees it expands
                // the group and clears the flag, so later binds leave the user's collapse alone.
                if (!expanded && data.needExpand) {
                    expanded = true;
                    data.needExpand = false;
                    expandableListView.expandGroup(groupPosition);
                }

                int padding = ImageUtils.dpToPx(5);
                // The card shape follows the children. An expanded group with children uses the
                // top piece with no bottom padding, so its child cards join it. An expanded empty
                // group, or any collapsed group, uses the whole card with 7dp bottom padding.
                if (expanded) {
                    ivExpand.setRotation(90);

                    if (getChildrenCount(groupPosition) == 0) {
                        layoutCard.setBackgroundResource(R.drawable.card_item_bg);
                        layoutCard.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils
                                .dpToPx(7));
                    } else {
                        layoutCard.setBackgroundResource(R.drawable.card_item_bg_top);
                        layoutCard.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                    }
                } else {
                    ivExpand.setRotation(0);

                    layoutCard.setBackgroundResource(R.drawable.card_item_bg);
                    layoutCard.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils
                            .dpToPx(7));
                }

                // The header shows the name and the child count; for example, a type named A with
                // 3 inspections reads "A  (3)".
                tvName.setText(data.name + "  (" + data.inspections.size() + ")");
            }
        }

        private class InspectionInfoHolder extends ELVChildHolder<InspectionInfo> implements
                View.OnClickListener {

            View layoutCard;
            private TextView tvName;

            public InspectionInfoHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                layoutCard = getView(R.id.layout_card_item);

                tvName = (TextView) getView(R.id.tv_name);

                ImageView ivStatus = (ImageView) getView(R.id.iv_status);
                ivStatus.setImageResource(R.drawable.arrow_right_gray);
            }

            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                // The last child uses the bottom card piece with 7dp bottom padding to close the
                // card opened by the group header; other children use the center piece with no
                // vertical padding.
                if (isLastChild) {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_bottom);
                    layoutCard.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                } else {
                    layoutCard.setBackgroundResource(R.drawable.card_item_bg_center);
                    layoutCard.setPadding(padding, 0, padding, 0);
                }

                tvName.setText(data.name);
            }

            @Override
            public void onClick(View v) {
                if (v == itemView) {
                    if (RepeatCallFilter.isRepeatedCall(v)) {
                        return;
                    }

                    // Stored for onActivityResult, which removes this child from this group when
                    // request 2 returns with data.
                    selectedGroup = groupPosition;
                    selectedChild = childPosition;

                    Intent intent = new Intent(context, InspectionDetailActivity.class);
                    intent.putExtra("info", data);
                    startActivityForResult(intent, 2);
                }
            }
        }
    }
}
