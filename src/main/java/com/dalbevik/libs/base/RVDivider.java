/*
 * Reserves space between RecyclerView items and paints it in one colour. For each item,
 * getItemOffsets decides how many pixels to leave on each side. onDraw then fills whatever lies
 * between each child's margin box and its decorated bounds, so the painted area matches the
 * reserved space. Linear lists get a line between items and grids get even gaps between cells. Two
 * flags, set before layout, add a line after the last item or around the outer edge.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * RecyclerView 分割线：指定颜色和粗细(dp)，列表项之间绘制；网格布局时作为单元格之间的间距
 */
public class RVDivider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * Divider thickness in pixels, cut down to a whole number from the dp given; for example, 1.5
     * dp on a density-2 screen gives 3.
     */
    private final int size;
    /**
     * drawLast adds a divider after the last item; includeEdge adds one before the first item too
     * (and on the outer sides of a grid).
     */
    private boolean drawLast = false, includeEdge = false;
    private final Rect bounds = new Rect();

    public RVDivider(Context context, int colorRes, float heightDp) {
        paint.setColor(ContextCompat.getColor(context, colorRes));
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.getResources().getDisplayMetrics());
    }

    public void setDrawLast(boolean drawLast) {
        this.drawLast = drawLast;
    }

    public void setShowLast(boolean showLast) {
        setDrawLast(showLast);
    }

    public void setShowLastDivider(boolean showLast) {
        setDrawLast(showLast);
    }

    public void setIncludeEdge(boolean includeEdge) {
        this.includeEdge = includeEdge;
    }

    public void setDrawEdge(boolean drawEdge) {
        setIncludeEdge(drawEdge);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position gets no space, because its place in the list is unknown.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int count = state.getItemCount();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // Spreads the gaps evenly over the columns so every cell keeps the same width.
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            // The column is position % spanCount, so each item is taken to fill one span. With
            // includeEdge, spanCount 3 and size 30, columns 0, 1 and 2 get left/right offsets of
            // 30/10, 20/20 and 10/30: each cell loses 40 and neighbours meet with a gap of 30.
            // Without includeEdge they get 0/20, 10/10 and 20/0.
            int column = position % spanCount;
            if (includeEdge) {
                outRect.left = size - column * size / spanCount;
                outRect.right = (column + 1) * size / spanCount;
                outRect.top = position < spanCount ? size : 0;
                outRect.bottom = size;
            } else {
                outRect.left = column * size / spanCount;
                outRect.right = size - (column + 1) * size / spanCount;
                outRect.top = position >= spanCount ? size : 0;
                outRect.bottom = 0;
            }
            return;
        }
        // Any layout manager that is not a LinearLayoutManager is treated as a vertical list.
        boolean vertical = !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.VERTICAL;
        int before = includeEdge && position == 0 ? size : 0;
        // Every item but the last gets a divider after it; the last item gets one too when
        // drawLast or includeEdge is set.
        int after = position < count - 1 || drawLast || includeEdge ? size : 0;
        if (vertical) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Fills the space reserved around each child with the divider colour.
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The decorated bounds include the offsets from getItemOffsets, so the four rectangles
            // below (above, below, left and right of the margin box) cover exactly the reserved
            // space.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            int left = child.getLeft() - params.leftMargin;
            int top = child.getTop() - params.topMargin;
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            c.drawRect(bounds.left, bounds.top, bounds.right, top, paint);
            c.drawRect(bounds.left, bottom, bounds.right, bounds.bottom, paint);
            c.drawRect(bounds.left, top, left, bottom, paint);
            c.drawRect(right, top, bounds.right, bottom, paint);
        }
    }
}
