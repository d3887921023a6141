// Stand-in for flexbox's FlexboxLayoutManager (com.google.android.flexbox, support-library era), written from the
// app's callers: a RecyclerView layout manager that lays the items out in rows that wrap to the list's width
// (direction, wrapping, justify-content and align-items as set), scrolling vertically.
package com.google.android.flexbox;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each layout pass binds, measures and places every item through FlexLines, then shifts the items
 * by mVerticalOffset, which scrollVerticallyBy keeps between zero and the content height less the
 * visible height. Unlike the library, it recycles nothing while scrolling and keeps off-screen
 * views attached. In a column direction it stacks one item per row and scrolls vertically, where
 * the library wraps columns and scrolls horizontally.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    private int mFlexDirection = FlexDirection.ROW;
    private int mFlexWrap = FlexWrap.WRAP;
    private int mJustifyContent = JustifyContent.FLEX_START;
    private int mAlignItems = AlignItems.STRETCH;
    /** How far the content is scrolled down. */
    private int mVerticalOffset;
    private int mContentHeight;

    public FlexboxLayoutManager(Context context) {
    }

    public void setFlexDirection(int flexDirection) {
        if (mFlexDirection != flexDirection) {
            mFlexDirection = flexDirection;
            requestLayout();
        }
    }

    /**
     * This stub accepts WRAP_REVERSE and lays the lines out last line first, while the library's
     * FlexboxLayoutManager throws UnsupportedOperationException for it.
     */
    public void setFlexWrap(int flexWrap) {
        if (mFlexWrap != flexWrap) {
            mFlexWrap = flexWrap;
            requestLayout();
        }
    }

    public void setJustifyContent(int justifyContent) {
        if (mJustifyContent != justifyContent) {
            mJustifyContent = justifyContent;
            requestLayout();
        }
    }

    public void setAlignItems(int alignItems) {
        if (mAlignItems != alignItems) {
            mAlignItems = alignItems;
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    /** Lays out every item (the lists this serves are short), then shows the scrolled part. */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            mVerticalOffset = 0;
            mContentHeight = 0;
            return;
        }
        View[] views = new View[count];
        int[] widths = new int[count];
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            views[i] = view;
            widths[i] = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            heights[i] = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
        }
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        FlexLines lines = new FlexLines(widths, heights, available, mFlexDirection, mFlexWrap, mJustifyContent,
                mAlignItems);
        mContentHeight = lines.totalHeight;
        mVerticalOffset = Math.max(0, Math.min(mVerticalOffset, mContentHeight - visibleHeight()));
        for (int i = 0; i < count; i++) {
            View view = views[i];
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int height = heights[i];
            boolean row = mFlexDirection == FlexDirection.ROW || mFlexDirection == FlexDirection.ROW_REVERSE;
            if (row && mAlignItems == AlignItems.STRETCH && lp.height != ViewGroup.LayoutParams.MATCH_PARENT
                    && lp.height < 0 && lines.lineSizes[i] > height) {
                // Stretched to the height of its line.
                int inner = lines.lineSizes[i] - lp.topMargin - lp.bottomMargin
                        - (getDecoratedMeasuredHeight(view) - view.getMeasuredHeight());
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(inner, View.MeasureSpec.EXACTLY));
                height = lines.lineSizes[i];
            }
            int left = getPaddingLeft() + lines.lefts[i];
            int top = getPaddingTop() + lines.tops[i] - mVerticalOffset;
            layoutDecoratedWithMargins(view, left, top, left + widths[i], top + height);
        }
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, mContentHeight - visibleHeight());
        int target = Math.max(0, Math.min(mVerticalOffset + dy, max));
        int consumed = target - mVerticalOffset;
        mVerticalOffset = target;
        offsetChildrenVertical(-consumed);
        return consumed;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mVerticalOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return mContentHeight;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return visibleHeight();
    }
}
