/*
 * Base for ExpandableListView adapters that bind rows through holder objects and add an optional
 * load-more footer group. getGroupView and getChildView reuse the holder stored as a recycled
 * view's tag, or ask the subclass for a new one, then fill in its position and data and call bind.
 * Both also call triggerLoadMore, which fires the OnLoadMoreListener once when rows near the end
 * are drawn. The caller then ends that load with setHasMore, setHasMoreAndShowEnd or
 * setLoadFailed. The loading, loadFailed, hasMore and showLoadEnd flags decide whether another
 * load fires and what the footer shows.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.Dimens;
import app.res.Layouts;
import app.res.StringResources;
import app.res.ViewIdResources;
import com.dalbevik.libs.listener.OnLoadMoreListener;

public abstract class ELVBaseAdapter extends BaseExpandableListAdapter {

    public Context context;
    private ExpandableListView parentListView;

    public ELVBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public android.view.View getChildView(int groupPosition, int childPosition, boolean isLastChild, android.view.View convertView, android.view.ViewGroup parent) {
        ELVChildHolder holder;
        if (convertView == null) {
            holder = createChildHolder(context, getChildType(groupPosition, childPosition));
        } else {
            // Holders set themselves as their view's tag, so a recycled view gives back its
            // holder; a view with any other tag gets a fresh holder instead.
            Object tag = convertView.getTag();
            if (tag instanceof ELVChildHolder) {
                holder = (ELVChildHolder) tag;
            } else {
                holder = createChildHolder(context, getChildType(groupPosition, childPosition));
            }
        }
        // The parent is kept so canTriggerLoadMore can ask whether a group is expanded; a parent
        // that is not an ExpandableListView makes this cast throw.
        this.parentListView = (ExpandableListView) parent;
        triggerLoadMore(groupPosition, childPosition);
        holder.groupPosition = groupPosition;
        holder.childPosition = childPosition;
        holder.isLastChild = isLastChild;
        holder.data = getChild(groupPosition, childPosition);
        holder.bind();
        return holder.itemView;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds is false, so ids change when rows move.
        return childPosition;
    }

    @Override
    public android.view.View getGroupView(int groupPosition, boolean isExpanded, android.view.View convertView, android.view.ViewGroup parent) {
        ELVGroupHolder holder;
        if (convertView == null) {
            int groupType = getGroupType(groupPosition);
            // With the default of two types, type 1 is the load-more footer, which this class
            // builds from its own layout rather than through createGroupHolder.
            if (groupType == getGroupTypeCount() - 1) {
                holder = new LoadMoreHolder(View.inflate(parent.getContext(), Layouts.elv_group_load_more, null));
            } else {
                holder = createGroupHolder(context, groupType);
            }
        } else {
            Object tag = convertView.getTag();
            if (tag instanceof ELVGroupHolder) {
                holder = (ELVGroupHolder) tag;
            } else {
                holder = createGroupHolder(context, getGroupType(groupPosition));
            }
        }

        this.parentListView = (ExpandableListView) parent;
        // Called before bind, so when the footer itself starts a load it already shows the loading
        // state.
        triggerLoadMore(groupPosition, -1);
        holder.groupPosition = groupPosition;
        holder.expanded = isExpanded;
        holder.data = getGroup(groupPosition);
        holder.bind();
        return holder.itemView;
    }

    protected abstract ELVChildHolder createChildHolder(Context context, int childType);

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    protected abstract ELVGroupHolder createGroupHolder(Context context, int groupType);

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // 用于加载更多的数据
    private boolean hasMore = false;
    private OnLoadMoreListener loadMoreListener;
    private boolean loading = false;
    private boolean loadFailed = false;
    private boolean showLoadEnd = true;

    public void setLoadFailed() {
        loading = false;
        loadFailed = true;
        notifyDataSetChanged();
    }

    /**
     * 设置加载更多监听，会在后续显示底部加载更多的UI
     */
    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        // No notify is sent here, so the footer group only appears after the next data change.
        this.loadMoreListener = loadMoreListener;
    }

    private void triggerLoadMore(int groupPositon, int childPosition) {
        // loading is set before the listener runs, so the many getView calls during a scroll start
        // just one load until setHasMore, setHasMoreAndShowEnd or setLoadFailed clears it. A
        // failed load stays stopped until the footer is tapped.
        if (loadMoreListener != null && !loading && !loadFailed && hasMore && canTriggerLoadMore(groupPositon, childPosition)) {
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }

    public void setHasMore(boolean hasMore) {
        // Ends a load: clears loading and failure, records whether more pages exist, and resets
        // showLoadEnd so the end text shows once hasMore is false.
        this.loading = false;
        this.loadFailed = false;
        this.hasMore = hasMore;
        this.showLoadEnd = true;
        notifyDataSetChanged();
    }

    public void setHasMoreAndShowEnd(boolean hasMore, boolean showLoadEnd) {
        this.loading = false;
        this.loadFailed = false;
        this.hasMore = hasMore;
        this.showLoadEnd = showLoadEnd;
        notifyDataSetChanged();
    }

    /**
     * 判断是否该触发加载更多，只在最后两个分组上触发；分组展开时只由最后两个 childView 触发
     */
    protected boolean canTriggerLoadMore(int groupPosition, int childPosition) {
        // getGroupCount includes the footer, so with 9 items and a listener the count is 10 and
        // groups 8 and 9 qualify. If group 8 is expanded with 5 children, its own view
        // (childPosition -1) does not trigger, and only children 3 and 4 do. An expanded group
        // with no children still triggers from its group view.
        boolean triggerLoadMore = groupPosition >= getGroupCount() - 2;
        if (triggerLoadMore && parentListView != null && parentListView.isGroupExpanded(groupPosition)) {
            // GroupView展开的情况下，只会由最后两个childView触发
            int childrenCount = getChildrenCount(groupPosition);
            if (childrenCount > 0) {
                if (childPosition == -1) {
                    triggerLoadMore = false;
                } else {
                    triggerLoadMore = childPosition >= childrenCount - 2;
                }
            }
        }
        return triggerLoadMore;
    }

    protected int getLoadMoreCount() {
        // The footer exists only while a listener is set.
        return loadMoreListener == null ? 0 : 1;
    }

    private class LoadMoreHolder extends ELVGroupHolder implements View.OnClickListener {

        private ProgressBar progressBar;
        private TextView tipsView;

        LoadMoreHolder(View root) {
            super(root);

            root.setOnClickListener(this);
            progressBar = (ProgressBar) getView(ViewIdResources.pb_load_more_progress);
            tipsView = (TextView) getView(ViewIdResources.tv_load_more_tips);
        }

        @Override
        public void bind() {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(StringResources.brvah_loading);
                tipsView.setTextColor(Color.BLACK);
            } else if (loadFailed) {
                progressBar.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                tipsView.setText(StringResources.brvah_load_failed);
                tipsView.setTextColor(ContextCompat.getColor(context, Dimens.text_enable));
            } else {
                // While more pages exist but no load is running, the footer already shows the
                // loading look.
                if (hasMore) {
                    progressBar.setVisibility(View.VISIBLE);
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setText(StringResources.brvah_loading);
                    tipsView.setTextColor(Color.BLACK);
                } else {
                    progressBar.setVisibility(View.GONE);
                    // With no more pages the tip shows the end text, hidden when
                    // setHasMoreAndShowEnd passed false for showLoadEnd.
                    if (showLoadEnd) {
                        tipsView.setVisibility(View.VISIBLE);
                    } else {
                        tipsView.setVisibility(View.GONE);
                    }
                    tipsView.setText(StringResources.brvah_load_end);
                    tipsView.setTextColor(0xffaaaaaa);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Taps retry only after a failure: the flag is cleared, the usual trigger rules are
            // checked again for this footer's group, and the footer is rebound.
            if (loadFailed) {
                loadFailed = false;
                triggerLoadMore(groupPosition, -1);
                bind();
            }
        }

    }
}
