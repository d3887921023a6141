/*
 * Lists point groups, each expanding to show its points, lets the user tick points across groups,
 * and moves the ticked points into one chosen group through the patrol API. It can also add,
 * rename and delete groups. Each server change is mirrored in the local SiteGroupDao/SiteDao store
 * and in the in-memory group list, and then the adapter is redrawn. selectedSites is shared state:
 * each group's count field means the number of selected points in that group, the commit button
 * shows the selection size, and back navigation asks for confirmation while the selection is
 * non-empty. Loading goes through onRefresh, which both the RefreshView and the SwipeRefreshLayout
 * call.
 */
package com.dalbevik.patrol.ui.site;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SwipeRefreshLayout;

import photo.picker.http.ApiException;
import photo.picker.http.ErrorToastSubscriber;
import io.reactivex.functions.Consumer;

import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.base.BaseActivity;
import com.dalbevik.libs.dialog.CustomDialog;
import com.dalbevik.libs.dialog.MultiChoiceDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.store.SiteGroupDao;
import com.dalbevik.patrol.store.SiteDao;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.SiteGroupInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class SiteGroupListActivity extends BaseActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    protected ExpandableListView groupListView;
    //刷新
    protected RefreshView siteRefreshView;
    protected SwipeRefreshLayout swipeLayout;

    /**
     * The same list instance is handed to the adapter in onCreate, so adding to or removing from
     * it here changes what the adapter shows once notifyDataSetChanged runs.
     */
    ArrayList<SiteGroupInfo> groups = new ArrayList<>();
    TextView commitView;
    /**
     * Points the user has ticked, possibly from several groups. These are the points moved by
     * moveSitesToGroup, and the selection is emptied only after a successful move.
     */
    ArrayList<SiteInfo> selectedSites = new ArrayList<>();

    SiteGroupAdapter adapter;

    /**
     * Returns false, sending no request, when the name is empty or a group with that name already
     * exists in the local store. Otherwise it starts the request and returns true. The new group
     * from the server response gets the typed name, is saved locally, and is put at the top of the
     * list.
     */
    private boolean addGroup(final CustomDialog dialog) {
        final String name = dialog.getInputText();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(context.getString(R.string.hint_group_name));
            return false;
        }
        // Duplicate names are checked only against the local SiteGroupDao store, not against the
        // server.
        if (SiteGroupDao.exists(name)) {
            ToastUtils.show(context.getString(R.string.have_same_group));
            return false;
        }
        progress.show(context.getString(R.string.submitting));
        PatrolApiClient.getInstance()
                .addSiteGroup(name).compose(bindToLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<SiteGroupInfo>>(progress) {
                    @Override
                    public void onNext(HttpResult<SiteGroupInfo> result) {
                        SiteGroupInfo group = result.data;
                        group.name = name;
                        SiteGroupDao.insert(group);
                        groups.add(0, group);
                        adapter.notifyDataSetChanged();
                    }
                });
        return true;
    }

    /**
     * position indexes groups, the same list given to the dialog, so it picks the destination
     * group. The ids of all selected points are sent in one JSONArray.
     */
    private boolean moveSitesToGroup(MultiChoiceDialog dialog, int position) {
        final SiteGroupInfo group = groups.get(position);
        progress.show(context.getString(R.string.submitting));
        JSONArray siteIds = new JSONArray();
        for (SiteInfo site : selectedSites) {
            siteIds.put(site.id);
        }
        PatrolApiClient.getInstance().updateSitesGroup(siteIds, group.id)
                .compose(bindToLifecycle())
                .subscribe(new ErrorToastSubscriber<HttpResult<String>>(progress) {
                    @Override
                    public void onNext(HttpResult<String> result) {
                        ToastUtils.show(context.getString(R.string.modify_success));
                        // Every count is reset to 0 because the selection is cleared at the end of
                        // this success path, and a count means the number of selected points in a
                        // group.
                        LongSparseArray<SiteGroupInfo> groupArray = new LongSparseArray<>();
                        for (SiteGroupInfo group : groups) {
                            group.count = 0;
                            groupArray.put(group.id, group);
                        }
                        for (SiteInfo site : selectedSites) {
                            // Points already in the destination group are skipped. Each other
                            // point is removed from its old group's sites, if that group is still
                            // listed, then added to the destination, and its new group_id is
                            // written to the local store.
                            if (site.group_id != group.id) {
                                SiteGroupInfo oldGroup = groupArray.get(site.group_id);
                                if (oldGroup != null) {
                                    oldGroup.sites.remove(site);
                                }
                                site.group_id = group.id;
                                group.sites.add(site);
                                SiteDao.updateGroupId(site.id, site.group_id);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        selectedSites.clear();
                        // Once the selection is empty, the button label is reset to the zero
                        // state, matching the reset counts.
                        commitView.setText(context.getString(R.string.remove_0));
                    }
                });
        return true;
    }

    /**
     * Runs on each freshly loaded group list before the adapter receives it. It rebuilds every
     * count from the current selection by looking up each selected point's group_id, so selections
     * survive a refresh. A point whose group_id matches no loaded group is not counted.
     */
    private void refreshGroupCounts(HttpResult<ArrayList<SiteGroupInfo>> result)
            throws Exception {
        LongSparseArray<SiteGroupInfo> groupArray = new LongSparseArray<>();
        for (SiteGroupInfo group : result.data) {
            group.count = 0;
            groupArray.put(group.id, group);
        }
        for (SiteInfo site : selectedSites) {
            SiteGroupInfo group = groupArray.get(site.group_id);
            if (group != null) {
                group.count++;
            }
        }
    }

    /**
     * The refresh view and the swipe layout share this activity as their refresh listener. Either
     * one therefore reloads the same data, and both indicators are reset when the request ends.
     */
    private void initView() {
        findView(R.id.iv_top_back).setOnClickListener(this);
        TextView titleView = (TextView) findView(R.id.tv_top_title);
        titleView.setText(context.getString(R.string.point_group));

        commitView = (TextView) findView(R.id.tv_top_commit);
        commitView.setOnClickListener(this);
        commitView.setText(context.getString(R.string.remove_0));

        findView(R.id.tv_add).setOnClickListener(this);

        groupListView = (ExpandableListView) findView(R.id.elv);
        siteRefreshView = (RefreshView) findView(R.id.refreshView);
        siteRefreshView.setOnRefreshListener(this);

        swipeLayout = (SwipeRefreshLayout) findView(R.id.refreshLayout);
        swipeLayout.setOnRefreshListener(this);
    }

    /**
     * Used as the confirm action of the exit prompt. It returns true whatever happens.
     */
    private boolean exitActivity() {
        finish();
        return true;
    }

    @Override
    public void onRefresh() {
        // Requests the group list with an empty string and 0 as arguments. The doOnNext step
        // recomputes counts before the subscriber's onNext hands the list to the adapter.
        PatrolApiClient.getInstance()
                .getSiteGroups("", 0).compose(bindToLifecycle())
                .doOnNext((Consumer<HttpResult<ArrayList<SiteGroupInfo>>>) result -> refreshGroupCounts(result))
                .subscribe(new ErrorToastSubscriber<HttpResult<ArrayList<SiteGroupInfo>>>() {
                    @Override
                    public void onNext(HttpResult<ArrayList<SiteGroupInfo>> result) {
                        // setItems replaces the adapter's data with the new list, while groups,
                        // which other methods such as moveSitesToGroup still index, is not
                        // reassigned here.
                        adapter.setItems(result.data);
                        swipeLayout.setRefreshing(false);
                        siteRefreshView.finishRefresh();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        swipeLayout.setRefreshing(false);
                        // On failure the swipe spinner is stopped and the refresh view shows the
                        // message that ApiException.getErrorMessage extracts from the error.
                        siteRefreshView.showError(ApiException.getErrorMessage(e));
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Leaving with ticked points that have not been moved asks for confirmation first. The
        // top-bar back button in onClick calls finish directly and skips this prompt.
        if (selectedSites.isEmpty()) {
            super.onBackPressed();
        } else {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.tips));
            dialog.setMessage(context.getString(R.string.confirm_exit));
            dialog.setConfirmButton(context.getString(R.string.exit), this::exitActivity);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Repeated clicks that come quickly on the same view are dropped before any dialog opens.
        if (RepeatCallFilter.isFastClick(v)) {
            return;
        }
        int vId = v.getId();
        if (vId == R.id.iv_top_back) {
            finish();
        } else if (vId == R.id.tv_add) {
            CustomDialog dialog = new CustomDialog(context);
            dialog.setTitleText(context.getString(R.string.add_group));
            dialog.setInputHint(context.getString(R.string.hint_add_group));
            // Group names are limited to 15 characters, the same limit the rename dialog uses.
            dialog.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
            dialog.setOnConfirmListener(() -> addGroup(dialog));
            dialog.show();
        } else if (vId == R.id.tv_top_commit) {
            // With nothing selected, the user gets a toast and no group picker opens.
            if (selectedSites.isEmpty()) {
                ToastUtils.show(context.getString(R.string.havenot_selecte_point_yet));
                return;
            }
            MultiChoiceDialog<SiteGroupInfo> dialog = new MultiChoiceDialog<>(context);
            // A single-choice picker over groups that shows each group's name. Selecting an item
            // calls moveSitesToGroup with the chosen index.
            dialog.setSingleChoice()
                    .setTitleText(context.getString(R.string.remove_group_to))
                    .setSingleButton(d -> true)
                    .setItemTextProvider(o -> o.name)
                    .setItems(groups)
                    .setItemSelectListener(this::moveSitesToGroup)
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_site_group_list);

        initView();

        // The adapter must exist before the refresh starts, because the refresh callbacks call
        // adapter.setItems.
        adapter = new SiteGroupAdapter(context, groups);
        groupListView.setAdapter(adapter);

        // Starts the refresh view, which is the first load of the list. Its listener is this
        // activity's onRefresh.
        siteRefreshView.startRefresh();
    }

    /**
     * Expandable adapter with groups as parents and each group's sites as children. Its holders
     * read and change the activity's selection and the group counts directly.
     */
    class SiteGroupAdapter extends ELVAdapter<SiteGroupInfo, SiteInfo> {
        final SiteGroupListActivity activity = SiteGroupListActivity.this;

        public SiteGroupAdapter(Context context, ArrayList<SiteGroupInfo> list) {
            super(context, list);
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(SiteGroupInfo group1) {
            return group1.sites;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            View convertView = View.inflate(context, R.layout.elv_child_site_mgr, null);
            return new SiteChildHolder(convertView);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            View convertView = View.inflate(context, R.layout.elv_group_site_group_mgr, null);
            return new SiteGroupHolder(convertView);
        }

        private class SiteChildHolder extends ELVChildHolder<SiteInfo> implements View.OnClickListener {

            private TextView nameView;
            private ImageView statusView;

            public SiteChildHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                nameView = (TextView) getView(R.id.tv_name);
                statusView = (ImageView) getView(R.id.iv_status);
            }

            @Override
            public void bind() {
                nameView.setText(data.name);
                if (selectedSites.contains(data)) {
                    statusView.setImageResource(R.drawable.cb_multi_choice_on);
                } else {
                    statusView.setImageResource(R.drawable.cb_multi_choice_off);
                }
            }

            /**
             * Toggles this point in the shared selection and moves its group's count by one in the
             * same direction, so "count" stays equal to the selected points in that group. The
             * commit label is then updated with the new selection size.
             */
            @Override
            public void onClick(View v) {
                SiteGroupInfo group1 = (SiteGroupInfo) getGroup(groupPosition);
                if (selectedSites.contains(data)) {
                    selectedSites.remove(data);
                    group1.count--;
                } else {
                    selectedSites.add(data);
                    group1.count++;
                }
                adapter.notifyDataSetChanged();
                commitView.setText(String.format(context.getString(R.string.remove_d),
                        selectedSites.size()));
            }
        }

        class SiteGroupHolder extends ELVGroupHolder<SiteGroupInfo>
                implements View.OnClickListener {
            final SiteGroupAdapter adapter = SiteGroupAdapter.this;

            ImageView expandView, deleteView, editView;
            TextView titleView;

            SiteGroupHolder(View itemView) {
                super(itemView);
                expandView = (ImageView) getView(R.id.iv_expand);
                titleView = (TextView) getView(R.id.tv_name);
                deleteView = (ImageView) getView(R.id.iv_delete);
                deleteView.setOnClickListener(this);
                editView = (ImageView) getView(R.id.iv_edit);
                editView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                // The expand arrow is rotated 90 degrees while the group is open and shown
                // unrotated while it is closed.
                if (expanded) {
                    expandView.setRotation(90);
                } else {
                    expandView.setRotation(0);
                }

                // The group with id 0 is the ungrouped entry, so its delete and edit buttons are
                // hidden. They are made invisible rather than gone, which keeps the row layout the
                // same.
                if (data.id == 0) {
                    deleteView.setVisibility(View.INVISIBLE);
                    editView.setVisibility(View.INVISIBLE);
                } else {
                    deleteView.setVisibility(View.VISIBLE);
                    editView.setVisibility(View.VISIBLE);
                }
                // The title is shown as "name  (selected/total)". For example, a group with 5
                // points, 2 of them ticked, reads "name  (2/5)".
                titleView.setText(String.format("%s  (%d/%d)",
                        data.name, data.count, data.sites.size()));
            }

            /**
             * After the server confirms, the group's points are cleared of their group id both
             * locally and in memory, and moved into the ungrouped entry. That entry is created at
             * the top of the list if it does not exist. The group's selected count carries over,
             * so the selection stays consistent.
             */
            private boolean deleteGroup() {
                progress.show(context.getString(R.string.deleting));
                PatrolApiClient.getInstance().deleteSiteGroup(data.id).compose(bindToLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(progress) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                SiteDao.clearGroup(data.id);
                                SiteGroupDao.delete(data.id);
                                for (SiteInfo site : data.sites) {
                                    site.group_id = 0;
                                }
                                // sites of the deleted group move to the ungrouped entry (id 0)
                                SiteGroupInfo noGroup = null;
                                for (SiteGroupInfo list : items) {
                                    if (list.id == 0) {
                                        noGroup = list;
                                        break;
                                    }
                                }
                                if (noGroup == null) {
                                    noGroup = new SiteGroupInfo();
                                    items.add(0, noGroup);
                                }
                                noGroup.sites.addAll(data.sites);
                                noGroup.count += data.count;
                                items.remove(data);
                                adapter.notifyDataSetChanged();
                            }
                        });
                return true;
            }

            private boolean renameGroup(final CustomDialog dialog) {
                final String name = dialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(context.getString(R.string.hint_group_name));
                    return false;
                }
                // Fails, keeping the request unsent, when the name is empty, unchanged, or already
                // used by another group in the local store. Otherwise it returns true after
                // starting the request.
                if (name.equals(data.name)) {
                    ToastUtils.show(context.getString(R.string.name_not_changed));
                    return false;
                }
                if (SiteGroupDao.exists(name)) {
                    ToastUtils.show(context.getString(R.string.have_same_group));
                    return false;
                }
                progress.show(context.getString(R.string.submitting));
                PatrolApiClient.getInstance().renameSiteGroup(data.id, name)
                        .compose(bindToLifecycle())
                        .subscribe(new ErrorToastSubscriber<HttpResult<String>>(progress) {
                            @Override
                            public void onNext(HttpResult<String> result) {
                                data.name = name;
                                SiteGroupDao.updateName(data.id, data.name);
                                // Only this row is rebound with the new name, so no full
                                // notifyDataSetChanged is needed.
                                SiteGroupHolder.this.bind();
                            }
                        });
                return true;
            }

            @Override
            public void onClick(View v) {
                if (RepeatCallFilter.isFastClick(v)) {
                    return;
                }
                // Delete asks for confirmation first. Edit opens a dialog prefilled with the
                // current name and limited to 15 characters.
                if (v == deleteView) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.delete_group));
                    dialog.setMessage(context.getString(R.string.confirm_delete_group));
                    dialog.setOnConfirmListener(this::deleteGroup);
                    dialog.show();
                } else if (v == editView) {
                    CustomDialog dialog = new CustomDialog(context);
                    dialog.setTitleText(context.getString(R.string.edit_group));
                    dialog.setInputText(data.name);
                    dialog.setInputHint(context.getString(R.string.hint_edit_group));
                    dialog.setInputFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    dialog.setOnConfirmListener(() -> renameGroup(dialog));
                    dialog.show();
                }
            }
        }
    }
}
