/*
 * Searches sites and members for a typed keyword and shows the hits as an expandable list with one
 * group per kind. Typing reruns onRefresh through ClearableTextWatcher with a delay of 2000.
 * onRefresh empties the shared results list and fires both searches at once. Member hits are
 * inserted at index 0 and site hits are appended, so members come first whichever reply arrives
 * first. The inner adapter and its holders read the activity's results list directly, show at most
 * three rows per group, and open detail or full-list screens on tap.
 */
package com.dalbevik.patrol.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ErrorToastSubscriber;

import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.base.ELVBaseAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.TextInputHelper;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.dalbevik.patrol.ui.site.SiteDetailActivity;
import com.dalbevik.patrol.ui.user.MemberDetailActivity;
import com.dalbevik.patrol.ui.site.SiteListActivity;

import java.util.ArrayList;

public class SearchProjectAnythingActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private EditText keywordInput;
    private SwipeRefreshLayout refreshLayout;
    private ExpandableListView resultList;
    private SearchResultAdapter adapter;
    /**
     * Filled by onRefresh and read by the adapter. Every change to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<SearchResultGroup> results = new ArrayList<>();
    /**
     * Bumped by each onRefresh; replies carrying an older value are ignored.
     */
    private int searchSerial;

    /**
     * The clear view is wired to the input through ClearableTextWatcher. Pulling the refresh
     * layout reruns the same search as typing does.
     */
    private void initViews() {
        keywordInput = findView(R.id.et_keyword);
        keywordInput.addTextChangedListener(new TextInputHelper(keywordInput, this::onKeywordChanged)
                .setClearView(findView(R.id.iv_keyword_clear))
                .setDelay(2000));

        findView(R.id.tv_search_cancel).setOnClickListener(this);
        resultList = findView(R.id.elv);
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Ignores the change details and always reruns the whole search from the current text.
     */
    private void onKeywordChanged(EditText editText, CharSequence s, int start, int before, int count) {
        onRefresh();
    }

    /**
     * Runs 500 ms after onCreate via postDelayed. If imm is null, focus still moves but no
     * keyboard appears.
     */
    private void showKeyboard() {
        keywordInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(keywordInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard before the window goes away and uses the same fade as onCreate, so
     * leaving looks like entering.
     */
    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Clears old hits first, so an empty or whitespace-only keyword leaves an empty list with the
     * spinner off. Otherwise both requests run in parallel.
     */
    @Override
    public void onRefresh() {
        final int serial = ++searchSerial;
        results.clear();
        adapter.notifyDataSetChanged();
        String keyword = keywordInput.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            refreshLayout.setRefreshing(false);
            return;
        }

        refreshLayout.setRefreshing(true);

        PatrolApiClient.getInstance().searchSites(keyword, 1)
                .compose(lifecycleTransformer())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteInfo>> result) {
                        if (serial != searchSerial) {
                            return;
                        }
                        // Either reply stops the spinner, so it can stop while the other search is
                        // still pending.
                        refreshLayout.setRefreshing(false);
                        // An empty reply adds no group. If no sites match, only the members group
                        // is shown, or nothing at all.
                        if (!result.data.isEmpty()) {
                            results.add(new SearchResultGroup<SiteInfo>(SearchResultAdapter.SiteResultHolder.TYPE_SITE, result.data));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }
                });

        // 人员结果始终排在点位结果之前
        PatrolApiClient.getInstance().searchMembers(keyword, 1)
                .compose(lifecycleTransformer())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<MemberInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<MemberInfo>> result) {
                        if (serial != searchSerial) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        if (!result.data.isEmpty()) {
                            // Index 0 keeps members ahead of sites: if the site group arrived
                            // first, it shifts to index 1.
                            results.add(0, new SearchResultGroup<MemberInfo>(SearchResultAdapter.MemberResultHolder.TYPE_MEMBER, result.data));
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Quick repeated taps are dropped before the cancel check.
        if (RepeatCallFilter.isRepeatedCall(view)) {
            return;
        }

        if (view.getId() == R.id.tv_search_cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_project_anything);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        initViews();
        // onRefresh calls notifyDataSetChanged on the adapter, so it must be set before any text
        // change or pull can trigger a search.
        adapter = new SearchResultAdapter(activity);
        resultList.setAdapter(adapter);

        keywordInput.postDelayed(this::showKeyboard, 500);
    }

    /**
     * Groups are the entries of results, and children are the entries of each group's items.
     */
    private class SearchResultAdapter extends ELVBaseAdapter {

        public SearchResultAdapter(Context a) {
            super(a);
        }

        @Override
        public SearchResultGroup getGroup(int groupPosition) {
            return results.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).items.get(childPosition);
        }

        @Override
        public int getGroupCount() {
            return results.size();
        }

        // 每组最多显示3条
        @Override
        public int getChildrenCount(int groupPosition) {
            // For example, 5 hits show 3 rows and 2 hits show 2; the rest are reachable only
            // through the more link.
            return Math.min(3, getGroup(groupPosition).items.size());
        }

        @Override
        public int getChildTypeCount() {
            // The two child types match TYPE_MEMBER 0 and TYPE_SITE 1. ExpandableListView requires
            // every child type to lie between 0 and this count minus one.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Every child takes its group's type, so a group never mixes holder kinds.
            return getGroup(groupPosition).type;
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context a, int type) {
            return new GroupResultHolder(View.inflate(a, R.layout.elv_group_org_search_anything, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context a, int type) {
            switch (type) {
                case SiteResultHolder.TYPE_SITE:
                    return new SiteResultHolder(View.inflate(a, R.layout.elv_child_org_search_anything_site, null));
                case MemberResultHolder.TYPE_MEMBER:
                // Any unknown type falls back to the member layout.
                default:
                    return new MemberResultHolder(View.inflate(a, R.layout.elv_child_org_search_anything_member, null));
            }
        }

        private class SiteResultHolder extends ELVChildHolder<SiteInfo> implements View.OnClickListener {
            public static final int TYPE_SITE = 1;
            View itemLayout;
            View divider;
            TextView nameText;
            View moreButton;


            public SiteResultHolder(View view) {
                super(view);
                itemLayout = getView(R.id.layout_item);
                itemLayout.setOnClickListener(this);

                divider = getView(R.id.iv_divider);

                nameText = getView(R.id.tv_name);

                moreButton = getView(R.id.tv_more);
                moreButton.setOnClickListener(this);
            }

            @Override
            public void bind() {
                nameText.setText(data.name);

                // “更多”只在第三条且为最后一条时显示
                if (isLastChild && childPosition == 2) {
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.GONE);
                }

                // The first row of each group has no divider, so in a three-row group only rows 1
                // and 2 show one.
                if (childPosition == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View view) {
                if (RepeatCallFilter.isRepeatedCall(view)) {
                    return;
                }

                // The tapped site is passed whole under "info". The more link opens the site list
                // without the keyword.
                if (view == itemLayout) {
                    Intent intent = new Intent(SearchResultAdapter.this.context, SiteDetailActivity.class);
                    intent.putExtra("info", data);
                    startActivity(intent);
                } else if (view == moreButton) {
                    startActivity(new Intent(SearchResultAdapter.this.context, SiteListActivity.class));
                }
            }
        }

        private class MemberResultHolder extends ELVChildHolder<MemberInfo> implements View.OnClickListener {
            public static final int TYPE_MEMBER = 0;
            View itemLayout;
            View divider;
            ImageView avatarImage;
            TextView nameText;
            TextView timeText;
            TextView siteNameText;
            View moreButton;

            public MemberResultHolder(View view) {
                super(view);
                itemLayout = getView(R.id.layout_item);
                itemLayout.setOnClickListener(this);

                divider = getView(R.id.iv_divider);

                avatarImage = getView(R.id.iv_avatar);
                nameText = getView(R.id.tv_name);
                timeText = getView(R.id.tv_time);
                siteNameText = getView(R.id.tv_site_name);

                moreButton = getView(R.id.tv_more);
                moreButton.setOnClickListener(this);
            }

            @Override
            public void bind() {
                ImageUtils.loadAvatar(avatarImage, data.avatar);

                nameText.setText(data.name);

                // A zero or negative stamp means no time is known, and the time view is removed
                // from the row.
                if (data.last_patrol_stamp > 0) {
                    timeText.setVisibility(View.VISIBLE);
                    timeText.setText(DateUtils2.format(data.last_patrol_stamp, "yyyy-MM-dd HH:mm"));
                } else {
                    timeText.setVisibility(View.GONE);
                }

                if (data.last_patrol_site != null) {
                    siteNameText.setText(data.last_patrol_site.name);
                } else {
                    // Fixed fallback text when the member has no last patrolled site.
                    siteNameText.setText("无最近巡检记录");
                }

                // getChildrenCount caps a group at three rows, so the third row is always the
                // last. The link therefore appears whenever a group has three or more hits,
                // exactly three included.
                if (isLastChild && childPosition == 2) {
                    moreButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.GONE);
                }

                if (childPosition == 0) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View view) {
                if (RepeatCallFilter.isRepeatedCall(view)) {
                    return;
                }

                if (view == itemLayout) {
                    Intent intent = new Intent(SearchResultAdapter.this.context, MemberDetailActivity.class);
                    // Only the member's user_id is passed, unlike the site row, which passes the
                    // whole object.
                    intent.putExtra("user_id", data.user_id);
                    startActivity(intent);
                } else if (view == moreButton) {
                    startActivity(new Intent(SearchResultAdapter.this.context, MemberListActivity.class));
                }
            }
        }

        /**
         * Group header whose title comes from the group's type, not from its hits.
         */
        private class GroupResultHolder extends ELVGroupHolder<SearchResultGroup> {

            TextView titleText;

            public GroupResultHolder(View view) {
                super(view);
                titleText = getView(R.id.tv_name);
                // 拦截组标题点击，使分组不会被折叠
                view.setOnClickListener(v -> {

                });
            }

            @Override
            public void bind() {
                // Expands the group each time its header is bound, so new groups open without a
                // tap. With header clicks intercepted, a group cannot stay collapsed.
                if (!resultList.isGroupExpanded(groupPosition)) {
                    resultList.expandGroup(groupPosition);
                }
                if (data.type == MemberResultHolder.TYPE_MEMBER) {
                    titleText.setText("人员");
                } else if (data.type == SiteResultHolder.TYPE_SITE) {
                    titleText.setText("点位");
                } else {
                    titleText.setText("其他");
                }
            }
        }
    }

    /**
     * Pairs a holder type with the hit list from one reply. The list is held by reference, and a
     * type other than the two holder constants gets the fallback header title.
     */
    private class SearchResultGroup<T> {
        int type;
        ArrayList<T> items;

        private SearchResultGroup(int type, ArrayList<T> items) {
            this.type = type;
            this.items = items;
        }
    }
}
