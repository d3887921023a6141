// Stand-in for flexbox's FlexboxLayout (com.google.android.flexbox, support-library era), written from the app's
// callers: a ViewGroup that lays its children out left to right in rows that wrap to its width. Layout attributes of
// the container are not read; children's margins are.
package com.google.android.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures each visible child with its margins, passes the sizes to FlexLines and places each
 * child at the offset it returns. Unlike the library, this stub always wraps, packs lines from the
 * start and aligns items to the top of their line. The library reads flexWrap, justifyContent and
 * alignItems, defaulting to no wrap and stretched items. Children get plain MarginLayoutParams
 * rather than FlexboxLayout.LayoutParams, so flexGrow, flexShrink and order have no effect.
 */
public class FlexboxLayout extends ViewGroup {

    private FlexLines mLines;

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int available = widthMode == MeasureSpec.UNSPECIFIED ? 0
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int[] widths = new int[count];
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            widths[i] = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            heights[i] = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        mLines = new FlexLines(widths, heights, available, FlexDirection.ROW, FlexWrap.WRAP,
                JustifyContent.FLEX_START, AlignItems.FLEX_START);
        int width = resolveSize(mLines.maxLineWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(mLines.totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLines == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + mLines.lefts[i] + lp.leftMargin;
            int top = getPaddingTop() + mLines.tops[i] + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
