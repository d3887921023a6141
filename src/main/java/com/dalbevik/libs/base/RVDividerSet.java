/*
 * RecyclerView item decoration that reserves gaps in getItemOffsets and paints the theme's
 * listDivider drawable into them in onDraw, using its intrinsic width for vertical lines and
 * intrinsic height for horizontal ones. Both passes classify each item with the four edge checks,
 * which work from the adapter position, the span count and the layout manager's orientation, and
 * the same flags decide in both where gaps are reserved and where lines are drawn, so a change to
 * one must be matched in the other. A non-grid LinearLayoutManager gets lines along its scroll
 * direction only; grids and staggered grids get both.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 该类为RecycleView的item之间绘制分隔线 及 DecorationItem间的空间装饰
 */
public class RVDividerSet extends android.support.v7.widget.RecyclerView.ItemDecoration {

    /**
     * Theme attribute read once in the constructor.
     */
    private static final int[] DIVIDER_ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * Null when the theme defines no listDivider, in which case getItemOffsets reserves no space.
     */
    private Drawable divider;
    /**
     * drawBetweenOnly takes precedence: drawStartEdge is read only when it is false, drawEndEdge
     * only when it is true.
     */
    private boolean drawStartEdge = false;
    private boolean drawEndEdge = false;
    private boolean drawBetweenOnly = false;

    /**
     * Default divider will be used
     */
    public RVDividerSet(Context context) {
        // The TypedArray is recycled as soon as the drawable has been read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(DIVIDER_ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * 纵向分割线绘制
     *
     * @param c            画布
     * @param parent       RecycleView对象
     * @param betweenOnly  本方法中未使用
     */
    public void drawVerticalDividers(Canvas c, RecyclerView parent, boolean betweenOnly) {
        // -1 for a linear layout; the edge checks ignore spanCount in that case.
        int spanCount = getSpanCount2(parent);
        // The edge checks compare adapter positions against the adapter total, while the loop
        // visits only attached children.
        int totalItems = parent.getAdapter().getItemCount();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final android.support.v7.widget.RecyclerView.LayoutParams params = (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getTop() - params.topMargin;
            final int bottom = child.getBottom() + params.bottomMargin;
            int left;
            int right;
            // Between-only: the last column, or the last item of a horizontal list, gets no line
            // to its right.
            if (drawBetweenOnly) {
                if (isRightEdge(parent, params.getViewLayoutPosition(), spanCount, totalItems)) {
                    continue;
                }
            } else {
                // Start edge: first-column items also get a line on their left, inside the left
                // offset reserved for them; the right-hand line below is still drawn, last column
                // included.
                if (drawStartEdge) {
                    boolean isTopEdge = isTopEdge(parent, params.getViewLayoutPosition(), spanCount);
                    boolean isLeftEdge = isLeftEdge(parent, params.getViewLayoutPosition(), spanCount);
                    if (isLeftEdge) {
                        left = child.getLeft() - params.leftMargin - divider.getIntrinsicWidth();
                        right = left + divider.getIntrinsicWidth();
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                } else {
                    // Default: as in between-only, nothing is drawn to the right of the last
                    // column.
                    if (isRightEdge(parent, params.getViewLayoutPosition(), spanCount, totalItems))
                        continue;
                }
            }
            // The line fills the right offset, starting just past the child's right margin.
            left = child.getRight() + params.rightMargin;
            // Uses the intrinsic width as the line's width, matching the width reserved in
            // getItemOffsets.
            right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }


    /**
     * 横向分割线绘制
     *
     * @param c            画布
     * @param parent       RecycleView对象
     * @param betweenOnly  为false时横线向右多延伸一个分割线宽度
     */
    public void drawHorizontalDividers(Canvas c, RecyclerView parent, boolean betweenOnly) {
        int spanCount = getSpanCount2(parent);
        int totalItems = parent.getAdapter().getItemCount();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final android.support.v7.widget.RecyclerView.LayoutParams params = (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();
            // Horizontal lines span the child plus its margins.
            int left = child.getLeft() - params.leftMargin;
            int right = child.getRight() + params.rightMargin;
            // The grid pass (betweenOnly false) lengthens each line by one divider width so it
            // also covers the crossing with the vertical gap to the child's right.
            if (!betweenOnly) {
                right += divider.getIntrinsicWidth();
            }
            int top;
            int bottom;
            if (drawBetweenOnly) {
                // With drawEndEdge, top-edge items also get a line above them, inside their top
                // offset; the line below is still drawn for every item.
                if (drawEndEdge) {
                    if (isTopEdge(parent, params.getViewLayoutPosition(), spanCount)) {
                        top = child.getTop() - params.topMargin - divider.getIntrinsicHeight();
                        bottom = top + divider.getIntrinsicHeight();
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                } else {
                    // Otherwise the last row, or the last item of a vertical list, has no line
                    // below.
                    if (isBottomEdge(parent, params.getViewLayoutPosition(), spanCount, totalItems))
                        continue;
                }
            } else {
                if (drawStartEdge) {
                    if (isLeftEdge(parent, params.getViewLayoutPosition(), spanCount)) {
                        // A first-column item's line is stretched left over the left offset
                        // reserved for it.
                        left = child.getLeft() - params.leftMargin - divider.getIntrinsicWidth();
                    }
                    if (isTopEdge(parent, params.getViewLayoutPosition(), spanCount)) {
                        top = child.getTop() - params.topMargin - divider.getIntrinsicHeight();
                        bottom = top + divider.getIntrinsicHeight();
                        divider.setBounds(left, top, right, bottom);
                        divider.draw(c);
                    }
                } else {
                    if (isBottomEdge(parent, params.getViewLayoutPosition(), spanCount, totalItems))
                        continue;
                }
            }

            // Line below the child, filling its bottom offset.
            top = child.getBottom() + params.bottomMargin;
            bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // No drawable: no gaps are set.
        if (divider == null) return;
        int left, top, right, bottom;
        int spanCount = getSpanCount2(parent);
        int totalItems = parent.getAdapter().getItemCount();
        final android.support.v7.widget.RecyclerView.LayoutParams params = (android.support.v7.widget.RecyclerView.LayoutParams) view.getLayoutParams();
        // Layout position from the last layout pass, the same one the draw loops use.
        int position = params.getViewLayoutPosition();
        boolean bottomEdge = isBottomEdge(parent, position, spanCount, totalItems);
        boolean rightEdge = isRightEdge(parent, position, spanCount, totalItems);
        boolean topEdge = isTopEdge(parent, position, spanCount);
        boolean leftEdge = isLeftEdge(parent, position, spanCount);
        // The grid path also takes StaggeredGridLayoutManager and any non-linear manager;
        // GridLayoutManager is excluded from the linear path because it extends
        // LinearLayoutManager.
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager) || parent.getLayoutManager() instanceof GridLayoutManager) {
            // Each cell reserves one divider width on its right and one height below, so one gap
            // separates neighbours.
            left = 0;
            right = divider.getIntrinsicWidth();
            top = 0;
            bottom = divider.getIntrinsicHeight();
            if (drawBetweenOnly) {
                // Example: vertical grid with span 3, positions 2, 5 and 8 are right edges and get
                // no right gap.
                if (rightEdge) {
                    right = 0;
                }
                if (drawEndEdge) {
                    if (topEdge) {
                        top = divider.getIntrinsicHeight();
                    }
                } else {
                    if (bottomEdge) {
                        bottom = 0;
                    }
                }
            } else {
                // drawStartEdge adds outer gaps on the top row and first column while keeping the
                // right and bottom gaps on every cell.
                if (drawStartEdge) {
                    if (topEdge) {
                        top = divider.getIntrinsicHeight();
                    }
                    if (leftEdge) {
                        left = divider.getIntrinsicWidth();
                    }
                } else {
                    if (rightEdge) {
                        right = 0;
                    }
                    if (bottomEdge) {
                        bottom = 0;
                    }
                }
            }
        } else {
            // Vertical list: a gap below every item except the last, unless drawStartEdge, which
            // keeps it and adds one above item 0.
            if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL) {
                bottom = divider.getIntrinsicHeight();
                left = 0;
                right = 0;
                top = 0;
                if (bottomEdge && !drawStartEdge)
                    bottom = 0;
                if (topEdge && drawStartEdge)
                    top = divider.getIntrinsicHeight();
            } else {
                // Horizontal list: the same rule along x, using the drawable's width.
                top = 0;
                right = divider.getIntrinsicWidth();
                left = 0;
                bottom = 0;
                if (rightEdge && !drawStartEdge)
                    right = 0;
                if (leftEdge && drawStartEdge)
                    left = divider.getIntrinsicWidth();
            }
        }
        outRect.set(left, top, right, bottom);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical lists get horizontal lines, horizontal lists vertical ones; grids draw vertical
        // lines first, so horizontal lines paint over the crossings.
        if (parent.getLayoutManager() instanceof LinearLayoutManager
                && !(parent.getLayoutManager() instanceof GridLayoutManager)) {
            if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.VERTICAL) {
                drawHorizontalDividers(c, parent, true);
            } else {
                drawVerticalDividers(c, parent, true);
            }
        } else {
            drawVerticalDividers(c, parent, false);
            drawHorizontalDividers(c, parent, false);
        }
    }

    /**
     * In a vertical grid the last row is the bottom edge: with span 3, 9 items divide evenly so
     * positions 6–8 count; with 10 items 10 / 3 * 3 = 9, so only position 9. In a horizontal grid
     * the span runs downward, so (position + 1) % span == 0 marks it. Every item of a horizontal
     * list counts, and only the last of a vertical one. The arithmetic treats each item as filling
     * one span.
     */
    private boolean isBottomEdge(RecyclerView parent, int position, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((layoutManager instanceof GridLayoutManager) ?
                    ((GridLayoutManager) layoutManager).getOrientation() :
                    ((StaggeredGridLayoutManager) layoutManager).getOrientation());
            if (orientation == RecyclerView.VERTICAL) {
                if (position >= childCount - spanCount && childCount % spanCount == 0) {
                    return true;
                } else if (childCount % spanCount != 0 && position >= (childCount / spanCount * spanCount)) {
                    return true;
                }
            } else {
                if ((position + 1) % spanCount == 0) {
                    return true;
                }
            }

        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getOrientation() != RecyclerView.VERTICAL || position == childCount - 1;
        }
        return false;
    }


    /**
     * Mirror of isBottomEdge with axes swapped: last column of a vertical grid (span 3: positions
     * 2, 5, 8), last column of a horizontal grid by the same last-row arithmetic, every item of a
     * vertical list, the last item of a horizontal one.
     */
    private boolean isRightEdge(RecyclerView parent, int position, int spanCount, int childCount) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((layoutManager instanceof GridLayoutManager) ?
                    ((GridLayoutManager) layoutManager).getOrientation() :
                    ((StaggeredGridLayoutManager) layoutManager).getOrientation());
            if (orientation == RecyclerView.VERTICAL) {
                return (position + 1) % spanCount == 0; // 是否为最后一列
            } else {
                if (position >= childCount - spanCount && childCount % spanCount == 0) {
                    return true;
                } else if (childCount % spanCount != 0 && position >= (childCount / spanCount * spanCount)) {
                    return true;
                }
            }

        } else if (layoutManager instanceof LinearLayoutManager) {

            return ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL ||
                    position == childCount - 1;
        }
        return false;
    }


    /**
     * Vertical grid: position < span; horizontal grid: position % span == 0, the first cell of
     * each column; vertical list: item 0; horizontal list: every item.
     */
    private boolean isTopEdge(RecyclerView parent, int position, int spanCount) {

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((layoutManager instanceof GridLayoutManager) ?
                    ((GridLayoutManager) layoutManager).getOrientation() :
                    ((StaggeredGridLayoutManager) layoutManager).getOrientation());
            if (orientation == RecyclerView.VERTICAL) {
                return position < spanCount; //是否为第一行
            } else {
                return position % spanCount == 0; // 是否为第一列
            }

        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getOrientation() != RecyclerView.VERTICAL || position == 0;
        }
        return false;
    }

    /**
     * Vertical grid: position % span == 0; horizontal grid: position < span, the first column;
     * vertical list: every item; horizontal list: item 0.
     */
    private boolean isLeftEdge(RecyclerView parent, int position, int spanCount) {

        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof StaggeredGridLayoutManager) {
            int orientation = ((layoutManager instanceof GridLayoutManager) ?
                    ((GridLayoutManager) layoutManager).getOrientation() :
                    ((StaggeredGridLayoutManager) layoutManager).getOrientation());
            if (orientation == RecyclerView.VERTICAL) {
                return position % spanCount == 0; // 是否为第一列
            } else {
                return position < spanCount; //是否为第一行
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL ||
                    position == 0;
        }
        return false;
    }

    /**
     * Returns -1 unless the manager is a grid type; callers only divide by it on their grid
     * branches.
     */
    private int getSpanCount2(RecyclerView parent) {
        int spanCount = -1;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {

            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {

            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

}
