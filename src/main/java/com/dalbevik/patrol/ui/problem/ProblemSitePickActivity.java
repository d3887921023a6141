/*
 * Lets the user choose a location for a problem, either by tapping one site in a grouped,
 * expandable list loaded from the server or by typing a free-text name, but not both. The caller's
 * current site or name arrives in the intent, and the chosen site is kept in selectedSite. The
 * child row holders read and change that field directly. Pull-to-refresh and the RefreshView both
 * call onRefresh, which reloads the groups into the adapter and switches between the empty,
 * content and error states. Commit returns both the site, possibly null, and the name as the
 * result.
 */
package com.dalbevik.patrol.ui.problem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ErrorToastSubscriber;
import photo.picker.http.ApiException;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

public class ProblemSitePickActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private EditText etName;
    private RefreshView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private SiteAdapter adapter;
    private ExpandableListView elv;

    /**
     * Null when no site is picked; rows compare against it by id, not by reference.
     */
    private SiteInfo selectedSite;
    private ArrayList<SiteGroupInfo> groups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_site_pick);
        selectedSite = (SiteInfo) getIntent().getSerializableExtra("info");
        initView();
        // Asks refreshView to begin a refresh, which is how the first list load is started on
        // entry.
        refreshView.startRefresh();
    }

    private void initView() {
        ((TextView) findView(R.id.tv_top_title)).setText(R.string.location);
        findView(R.id.iv_top_back).setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.tv_top_commit).setOnClickListener(this);

        etName = (EditText) findView(R.id.et_name);
        // The caller only sends a name when it had no site, so the one-or-the-other rule already
        // holds on entry.
        etName.setText(getIntent().getStringExtra("name"));
        refreshView = (RefreshView) findView(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        // The swipe gesture and the refresh view share this activity as their listener, so either
        // path runs the same onRefresh.
        refreshLayout.setOnRefreshListener(this);

        adapter = new SiteAdapter(activity, groups);
        elv = (ExpandableListView) findView(R.id.elv);
        elv.setAdapter(adapter);
    }

    private void onBackClick(View v) { finish(); }

    @Override
    public void onRefresh() {
        PatrolApiClient.getInstance().getSiteGroups("", 0)
                .compose(bindLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                        // Stops the swipe spinner whether or not the load was started by a swipe.
                        refreshLayout.setRefreshing(false);
                        // The emptiness check below reads groups. It assumes setItems refills that
                        // same list the adapter was built with.
                        adapter.setItems(result.data);

                        if (groups.isEmpty()) {
                            refreshView.showEmpty();
                        } else {
                            refreshView.showContent();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        refreshLayout.setRefreshing(false);
                        // The error state shows a message taken from the throwable, and the
                        // spinner is stopped just as on success.
                        refreshView.showError(ApiException.getErrorMessage(t));
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isFastClick(v)) return;
        int id = v.getId();
        if (id == R.id.tv_top_commit) {
            String name = etName.getText().toString();
            // Exactly one location source is required. For example, no site and empty text gives
            // the first toast, and a checked site plus the text gate gives the second.
            if (selectedSite == null && TextUtils.isEmpty(name)) {
                ToastUtils.show(getString(R.string.toast_input_word_or_pick_site));
                return;
            }
            if (selectedSite != null && !TextUtils.isEmpty(name)) {
                ToastUtils.show(getString(R.string.toast_only_pick_site_or_input_word));
                return;
            }
            Intent intent = new Intent();
            // Both extras are always set; the caller treats a null info as meaning the name should
            // be used.
            intent.putExtra("info", selectedSite);
            intent.putExtra("name", name);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Two-level adapter in which each SiteGroupInfo is a header row and its sites list supplies
     * the child rows.
     */
    private class SiteAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {

        public SiteAdapter(Context context, ArrayList<SiteGroupInfo> groups) {
            super(context, groups);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int groupType) {
            return new SiteGroupHolder(View.inflate(context, R.layout.elv_group_site_pick, null));
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int childType) {
            return new SiteChildHolder(View.inflate(context, R.layout.elv_child_site_mgr, null));
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo siteGroupInfo) {
            return siteGroupInfo.sites;
        }

        private class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo> {

            ImageView ivExpand;
            TextView tvName;

            public SiteGroupHolder(View itemView) {
                super(itemView);
                ivExpand = (ImageView) getView(R.id.iv_expand);
                tvName = (TextView) getView(R.id.tv_name);
                // The group layout's status icon is hidden because only sites, not groups, can be
                // selected.
                getView(R.id.iv_status).setVisibility(View.GONE);
            }

            @Override
            public void bind() {
                if (expanded) {
                    // The arrow keeps its normal angle when collapsed and is turned 90 degrees
                    // when expanded.
                    ivExpand.setRotation(90);
                } else {
                    ivExpand.setRotation(0);
                }
                tvName.setText(data.name);
            }
        }

        private class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnClickListener {

            private TextView tvName;
            private ImageView ivStatus;

            public SiteChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                tvName = (TextView) getView(R.id.tv_name);
                ivStatus = (ImageView) getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                tvName.setText(data.name);
                // The radio icon is recomputed from selectedSite on every bind rather than stored
                // per row, so recycled rows and a full notifyDataSetChanged both show the current
                // choice.
                if (selectedSite != null && selectedSite.id == data.id) {
                    ivStatus.setImageResource(R.drawable.rb_single_choice_on);
                } else {
                    ivStatus.setImageResource(R.drawable.rb_single_choice_off);
                }
            }

            @Override
            public void onClick(View v) {
                // There are three cases: with no selection, this row is selected and only its icon
                // changes; tapping the selected row clears the selection; tapping another row
                // switches to it and redraws the whole list so the previously checked row turns
                // off.
                if (selectedSite == null) {
                    selectedSite = data;
                    ivStatus.setImageResource(R.drawable.rb_single_choice_on);
                } else {
                    if (selectedSite.id == data.id) {
                        selectedSite = null;
                        ivStatus.setImageResource(R.drawable.rb_single_choice_off);
                    } else {
                        selectedSite = data;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
