/*
 * Lets the user choose one patrol path from a paged server list and returns it to the calling
 * activity; the list shows each path as an expandable group whose children are its sites. loadData
 * fills pathList and the page counter, and PathGroupAdapter renders them. Tapping a path name
 * stores it in selectedPath and redraws, so only that row shows the selected icon. The commit
 * button in the activity's top bar hands selectedPath back with RESULT_OK and finishes, or shows a
 * toast when nothing is chosen. The add button opens PathEditActivity, and a path it returns goes
 * to the top of the list.
 */
package com.dalbevik.patrol.ui.path;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseFragment;
import com.dalbevik.libs.base.ELVAdapter;
import com.dalbevik.libs.base.ELVChildHolder;
import com.dalbevik.libs.base.ELVGroupHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.ToastUtils;
import com.dalbevik.libs.widget.RefreshView;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.http.PatrolApiClient;
import com.dalbevik.patrol.test.R;
import com.umeng.analytics.MobclickAgent;

import photo.picker.http.ApiException;
import photo.picker.http.BaseSubscriber;

import java.util.ArrayList;

public class PathPickFragment extends BaseFragment implements View.OnClickListener {
    protected SwipeRefreshLayout refreshLayout;
    protected RefreshView refreshView;
    /**
     * Next page to request. loadData sets it to one past the page it just loaded, and load-more
     * asks for it, so after page 1 arrives the next load-more requests page 2.
     */
    protected int page = 1;

    private PathGroupAdapter groupAdapter;
    private TextView commitView;
    private ExpandableListView expandableListView;

    protected ArrayList<PathInfo> pathList = new ArrayList<>();
    /**
     * Path whose name shows the selected icon. It may start from the "info" argument and is
     * replaced whenever a path name is tapped.
     */
    private PathInfo selectedPath;

    @Override
    protected int getLayoutId() {
        return R.layout.frag_path_pick;
    }

    @Override
    protected void initView() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedPath = (PathInfo) bundle.getSerializable("info");
        }
        // The commit button lives in the activity layout, so this fragment installs itself as its
        // listener only while visible; setUserVisibleHint installs it again whenever the page
        // becomes visible.
        commitView = (TextView) getActivity().findViewById(R.id.tv_top_commit);
        if (getUserVisibleHint()) commitView.setOnClickListener(this);
        findCachedView(R.id.tv_path_add).setOnClickListener(this);
        refreshView = (RefreshView) findCachedView(R.id.refreshView);
        refreshView.setOnRefreshListener(() -> loadData(1));
        refreshLayout = (SwipeRefreshLayout) findCachedView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(() -> loadData(1));
        groupAdapter = new PathGroupAdapter(context, pathList);
        // Load-more reads the page field at call time, so it always asks for the page after the
        // last one loaded.
        groupAdapter.setLoadMoreListener(() -> loadData(page));
        expandableListView = (ExpandableListView) findCachedView(R.id.elv);
        expandableListView.setAdapter(groupAdapter);
        // Called last, so the refresh listener, adapter and list view are already set up for the
        // first load.
        refreshView.onRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (requestCode == 1) {
            PathInfo info = (PathInfo) data.getSerializableExtra("info");
            if (info != null) {
                // A new path from the editor goes first in the list, and the refresh view's empty
                // or failed state is hidden without reloading.
                pathList.add(0, info);
                groupAdapter.notifyDataSetChanged();
                refreshView.hide();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (RepeatCallFilter.isRepeatedCall(v)) return;
        if (v.getId() == R.id.tv_path_add) {
            MobclickAgent.onEvent(context, "path");
            startActivityForResult(new Intent(context, PathEditActivity.class), 1);
        } else if (v.getId() == R.id.tv_top_commit) {  //提交路线
            // Nothing is returned until a path has been chosen, either through the arguments or by
            // tapping a name.
            if (selectedPath == null) {
                ToastUtils.showToast(context.getString(R.string.toast_select_path));
            } else {
                Intent intent = new Intent();
                intent.putExtra("info", selectedPath);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // commitView is null before initView runs, so this only covers later visibility changes;
        // initView handles the first one.
        if (isVisibleToUser && commitView != null) {
            commitView.setOnClickListener(this);
        }
    }

    public void loadData(int page) {
        // The keyword is always empty, so every path is listed. Inside the subscriber, page is
        // this method's parameter, which shadows the field; the field is therefore set through
        // PathPickFragment.this.
        PatrolApiClient.getInstance().getPathListWithSites("", page)
            .compose(bindLifecycleAll())
            .subscribe(new BaseSubscriber<HttpResult<ArrayList<PathInfo>>>() {
                @Override
                public void onNext(HttpResult<ArrayList<PathInfo>> result) {
                    refreshLayout.setRefreshing(false);
                    PathPickFragment.this.page = page + 1;
                    // Page 1 or lower is a refresh, so the old paths are dropped before the new
                    // ones are added; later pages are appended.
                    if (page <= 1) {
                        pathList.clear();
                    }
                    pathList.addAll(result.data);
                    // More pages are offered only when the server reports a next page and this
                    // page was not empty. For example, hasNextPage true with zero paths stops
                    // load-more.
                    groupAdapter.setHasMore(result.hasNextPage && !result.data.isEmpty());
                    // The empty state is judged on the whole list, so an empty later page still
                    // leaves earlier rows shown.
                    if (pathList.isEmpty()) {
                        refreshView.showEmpty();
                    } else {
                        refreshView.hide();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    refreshLayout.setRefreshing(false);
                    // A failed first page shows the error in place of the list when nothing is
                    // loaded yet. When rows are already shown, it keeps them and only shows a
                    // toast. A failed later page marks the adapter's load-more as failed instead.
                    if (page <= 1) {
                        if (pathList.isEmpty()) {
                            refreshView.showFailedWithTips(ApiException.getErrorMessage(e));
                        } else {
                            refreshView.hide();
                            ToastUtils.showToast(ApiException.getErrorMessage(e));
                        }
                    } else {
                        groupAdapter.setLoadFailed();
                    }
                }
            });
    }

    /**
     * Maps each PathInfo to a group and its sites list to that group's children. The holders below
     * read data, groupPosition, expanded and isLastChild, which the ELV base classes supply.
     */
    private class PathGroupAdapter extends ELVAdapter<PathInfo, SiteInfo> {

        public PathGroupAdapter(Context context, ArrayList<PathInfo> items) {
            super(context, items);
        }

        @Override
        protected ELVGroupHolder createGroupHolder(Context context, int viewType) {
            return new PathGroupHolder(View.inflate(context, R.layout.elv_group_path_pick, null));
        }

        @Override
        protected ArrayList<SiteInfo> getChildItems(PathInfo item) {
            return item.sites;
        }

        @Override
        protected ELVChildHolder createChildHolder(Context context, int viewType) {
            return new SiteChildHolder(View.inflate(context, R.layout.elv_child_path_pick, null));
        }

        private class PathGroupHolder extends ELVGroupHolder<PathInfo> {
            View itemView;
            private TextView nameView;
            private ImageView dividerView, expandIcon;

            public PathGroupHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = (TextView) getView(R.id.tv_name);
                dividerView = (ImageView) getView(R.id.iv_divider);
                expandIcon = (ImageView) getView(R.id.iv_expand);
                // Tapping the name selects this path rather than expanding it.
                // notifyDataSetChanged rebinds every group, so the previous selection loses its on
                // icon.
                nameView.setOnClickListener((v) -> {
                    selectedPath = data;
                    notifyDataSetChanged();
                });
                // Expansion goes through the ExpandableListView by groupPosition, and the arrow
                // icon follows on the next bind() from the expanded flag.
                expandIcon.setOnClickListener((v -> {
                    if (expanded) {
                        expandableListView.collapseGroup(groupPosition);
                    } else {
                        expandableListView.expandGroup(groupPosition);
                    }
                }));
            }

            /**
             * Styles the header as part of one card that runs through all groups and their visible
             * children. Only the first group gets the top background, and only the last visible
             * row gets the bottom one. Each branch sets background, padding and divider anew,
             * because a holder can be rebound for another group.
             */
            @Override
            public void bind() {
                ViewGroup.MarginLayoutParams params;
                int padding = ImageUtils.dpToPx(5);
                // When the group is expanded, the divider under the header shows, indented 40dp
                // when sites follow and 14dp when there are none.
                if (expanded) {
                    expandIcon.setImageResource(R.drawable.arrow_down_gray);
                    dividerView.setVisibility(View.VISIBLE);
                    params = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                    if (getChildrenCount(groupPosition) == 0) {
                        params.leftMargin = ImageUtils.dpToPx(14);
                    } else
                        params.leftMargin = ImageUtils.dpToPx(40);
                    dividerView.setLayoutParams(params);
                    if (groupPosition == 0) {
                        if (getGroupCount() == 1) {
                            // A single expanded group without sites is the whole card, so it takes
                            // the full background and drops the divider.
                            if (getChildrenCount(groupPosition) == 0) {
                                itemView.setBackgroundResource(R.drawable.card_item_bg);
                                itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                                dividerView.setVisibility(View.GONE);
                            } else {
                                itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                                itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                            }
                        } else {
                            itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                            itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                        }
                    } else if (groupPosition == getGroupCount() - 1) {
                        if (getChildrenCount(groupPosition) == 0) {
                            itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                            itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                            dividerView.setVisibility(View.GONE);
                        } else {
                            itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                            itemView.setPadding(padding, 0, padding, 0);
                        }
                    } else {
                        itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                        itemView.setPadding(padding, 0, padding, 0);
                    }
                } else {
                    expandIcon.setImageResource(R.drawable.arrow_right_gray);
                    // Collapsed example with 3 groups: group 0 gets top, group 1 center and group
                    // 2 bottom. Groups 0 and 1 show a divider indented 14dp, and group 2 shows
                    // none.
                    if (groupPosition == 0) {
                        if (getGroupCount() == 1) {
                            itemView.setBackgroundResource(R.drawable.card_item_bg);
                            itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, ImageUtils.dpToPx(7));
                            dividerView.setVisibility(View.GONE);
                        } else {
                            itemView.setBackgroundResource(R.drawable.card_item_bg_top);
                            itemView.setPadding(padding, ImageUtils.dpToPx(3), padding, 0);
                            dividerView.setVisibility(View.VISIBLE);
                            params = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                            params.leftMargin = ImageUtils.dpToPx(14);
                            dividerView.setLayoutParams(params);
                        }
                    } else if (groupPosition == getGroupCount() - 1) {
                        itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                        itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                        dividerView.setVisibility(View.GONE);
                    } else {
                        itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                        itemView.setPadding(padding, 0, padding, 0);
                        dividerView.setVisibility(View.VISIBLE);
                        params = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                        params.leftMargin = ImageUtils.dpToPx(14);
                        dividerView.setLayoutParams(params);
                    }
                }
                nameView.setText(data.name);
                // The right-hand drawable marks whether this path equals selectedPath; the left
                // path icon is the same on every row.
                if (data.equals(selectedPath)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.path_list_icon, 0, R.drawable.rb_path_pick_on, 0);
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.path_list_icon, 0, R.drawable.rb_path_pick_off, 0);
                }
            }
        }

        private class SiteChildHolder extends ELVChildHolder<SiteInfo> {
            View itemView;
            private TextView nameView;
            private ImageView dividerView;

            public SiteChildHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = (TextView) getView(R.id.tv_name);
                dividerView = (ImageView) getView(R.id.iv_divider);
            }

            /**
             * A site row can end the card only in the last group, where its last child gets the
             * bottom background and no divider. Sites in earlier groups stay middle rows with
             * dividers, because the next group header continues the card.
             */
            @Override
            public void bind() {
                int padding = ImageUtils.dpToPx(5);
                if (groupPosition == getGroupCount() - 1) {
                    if (isLastChild) {
                        itemView.setBackgroundResource(R.drawable.card_item_bg_bottom);
                        itemView.setPadding(padding, 0, padding, ImageUtils.dpToPx(7));
                        dividerView.setVisibility(View.GONE);
                    } else {
                        itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                        itemView.setPadding(padding, 0, padding, 0);
                        dividerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    itemView.setBackgroundResource(R.drawable.card_item_bg_center);
                    itemView.setPadding(padding, 0, padding, 0);
                    dividerView.setVisibility(View.VISIBLE);
                }
                nameView.setText(data.name);
            }
        }
    }
}
