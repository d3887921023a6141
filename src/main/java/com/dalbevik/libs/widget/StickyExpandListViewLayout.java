/*
 * Wraps an ExpandableListView child in a FrameLayout and overlays a copy of the header of the
 * group owning the first visible row, so that header stays pinned while the group's children
 * scroll under it. On each layout pass and scroll callback, updateStickyView has the list's
 * adapter build or rebind that header, reusing one view per group type. computeStickyTopMargin
 * shifts it upward as the next group's header arrives, so one header pushes the other out. The
 * expand and collapse listeners rebind the overlay to the group's new state, and tapping the
 * overlay can toggle the pinned group.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import app.res.attrs.Styleable;

public class StickyExpandListViewLayout extends FrameLayout implements AbsListView.OnScrollListener {
    private ExpandableListView expandableListView;
    private View stickyView;
    private int stickyGroupType;
    /**
     * Holds one overlay view per adapter group type, keyed by getGroupType, handed back to
     * getGroupView as its convertView when that type is pinned again.
     */
    private SparseArray<View> viewCache=new SparseArray<>();
    /**
     * Stays -1 until a header is first pinned; afterwards it is the group the overlay shows, read
     * by the click, expand and collapse listeners.
     */
    private int stickyGroupPosition=-1;
    private boolean enableSticky=true;  // 是否启用悬浮分组头
    private boolean clickable=true;  // 悬浮分组头点击时展开/收起分组


    public StickyExpandListViewLayout(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if(expandableListView != null){
            return expandableListView.canScrollVertically(direction);
        } else{
            return super.canScrollVertically(direction);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If several children are ExpandableListViews, each match overwrites the field, so the
        // last one is kept.
        for (int i=0; i<getChildCount(); i++){
            View view=getChildAt(i);
            if(view instanceof ExpandableListView){
                expandableListView = ((ExpandableListView) view);

                expandableListView.setOnGroupExpandListener(groupPosition -> {
                    // Rebinds the overlay with the group's new expanded state by passing it as
                    // convertView; the returned view is not stored, so the change shows only if
                    // the adapter updates the passed view in place.
                    if(expandableListView != null && groupPosition == stickyGroupPosition){
                        expandableListView.getExpandableListAdapter()
                                .getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), stickyView,
                                        expandableListView);
                    }
                });

                expandableListView.setOnGroupCollapseListener(groupPosition -> {
                    if(expandableListView != null && groupPosition == stickyGroupPosition){
                        expandableListView.getExpandableListAdapter()
                                .getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), stickyView,
                                        expandableListView);
                    }
                });

                expandableListView.setOnScrollListener(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout also refreshes the overlay, so it is placed correctly before the first scroll
        // callback arrives.
        if(enableSticky){
            updateStickyView();
        } else{
            if(stickyView != null){
                stickyView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(enableSticky){
            updateStickyView();
        } else{
            if(stickyView != null){
                stickyView.setVisibility(GONE);
            }
        }
    }

    private void updateStickyView() {
        if(expandableListView == null){
            return;
        }
        int flatPosition = expandableListView.getFirstVisiblePosition();
        int groupPosition = ExpandableListView.getPackedPositionGroup(expandableListView.getExpandableListPosition(flatPosition));
        // The overlay is hidden when there is no first row, the row maps to no group, the group is
        // collapsed so nothing scrolls beneath its header, or the group's real header is already
        // fully on screen.
        if(flatPosition<0 || groupPosition == -1 || !expandableListView.isGroupExpanded(groupPosition) || isGroupHeaderAligned(flatPosition, groupPosition)){
            if(stickyView != null){
                stickyView.setVisibility(GONE);
            }
        } else{
            // The cast requires a BaseExpandableListAdapter, which is where getGroupType is read
            // from.
            BaseExpandableListAdapter expandableListAdapter = (BaseExpandableListAdapter) expandableListView.getExpandableListAdapter();
            int type = expandableListAdapter.getGroupType(groupPosition);
            if(stickyView == null){
                stickyView = expandableListAdapter.getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), stickyView, expandableListView);
                // Inserted at child index 1, right after the first child, so it draws above that
                // child; this needs at least one child already present.
                addView(stickyView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                stickyGroupType=type;
                viewCache.put(type, stickyView);
                // A header that handles clicks itself gets no listener. Otherwise, with clickable
                // on, a tap toggles the pinned group; with it off, the view is made long-clickable
                // so it still takes touches rather than passing them to the list beneath.
                if(!stickyView.isClickable() && !stickyView.isLongClickable()){
                    if (clickable)
                        stickyView.setOnClickListener(v -> {
                            if (expandableListView.isGroupExpanded(stickyGroupPosition)) {
                                expandableListView.collapseGroup(stickyGroupPosition);
                                // After collapsing, selecting the group scrolls the list back to
                                // its header, which was scrolled off above the viewport while
                                // pinned.
                                expandableListView.setSelectedGroup(stickyGroupPosition);
                            }else {
                                expandableListView.expandGroup(stickyGroupPosition);
                            }
                        });
                    else
                        stickyView.setLongClickable(true);
                }
            }  else if(stickyGroupType==type){
                // Same group type as the current overlay, so it is rebound in place and keeps its
                // position among the children and its click handling.
                stickyView = expandableListAdapter.getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), stickyView, expandableListView);
            } else{
                // A different type needs a different layout, so the overlay is swapped for the
                // cached view of the new type, or for one the adapter creates when none is cached
                // yet.
                removeView(stickyView);
                stickyView = expandableListAdapter.getGroupView(groupPosition, expandableListView.isGroupExpanded(groupPosition), viewCache.get(type), expandableListView);
                addView(stickyView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                stickyGroupType=type;
                viewCache.put(type, stickyView);
                if(!stickyView.isClickable() && !stickyView.isLongClickable()){
                    if (clickable)
                        stickyView.setOnClickListener(v -> {
                            if (expandableListView.isGroupExpanded(stickyGroupPosition)) {
                                expandableListView.collapseGroup(stickyGroupPosition);
                                expandableListView.setSelectedGroup(stickyGroupPosition);
                            }else {
                                expandableListView.expandGroup(stickyGroupPosition);
                            }
                        });
                    else
                        stickyView.setLongClickable(true);
                }
            }
            stickyGroupPosition = groupPosition;
            // The margin is recomputed on every pass, so after a push it returns to 0 once the
            // next header has moved away.
            int top = computeStickyTopMargin(groupPosition, flatPosition);
            ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) stickyView.getLayoutParams();
            layoutParams.topMargin = top;
            stickyView.setLayoutParams(layoutParams);
            stickyView.setVisibility(VISIBLE);
        }
    }

    // 判断头部是否已经完全显示
    private boolean isGroupHeaderAligned(int flatPosition, int groupPosition) {
        // True when the first visible row is this group's own header and its top edge is at or
        // below the list's top, meaning it is not partly scrolled off.
        return flatPosition == expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition)) &&
                expandableListView.getChildAt(0).getTop() >= 0;
    }

    /**
     * 计算stickyView当前位置 top的值, 实现group互推的效果
     */

    private int computeStickyTopMargin(int groupPosition, int flatPosition) {
        // Flat position of the next group's header; it can push the overlay only while that row is
        // visible.
        int nextTop = expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition + 1));
        if(nextTop<=expandableListView.getLastVisiblePosition()){
            View nextView = expandableListView.getChildAt(nextTop - flatPosition);
            int height = stickyView.getMeasuredHeight();
            // Example: a 60px overlay with the next header's top at 20px gives 20 - 60 = -40, so
            // the overlay's bottom edge meets that header.
            if(nextView != null && nextView.getTop() < height){
                return nextView.getTop() - height;
            }
        }
        return 0;
    }

    public StickyExpandListViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.StickyExpandListViewLayout);
        enableSticky = ta.getBoolean(Styleable.StickyExpandListViewLayout_enable, enableSticky);
        clickable = ta.getBoolean(Styleable.StickyExpandListViewLayout_clickable, clickable);
        ta.recycle();
    }
}
