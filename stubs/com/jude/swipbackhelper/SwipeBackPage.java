// Stand-in for SwipeBackHelper's SwipeBackPage (com.jude.swipbackhelper), written from the app's callers: the
// swipe-back settings of one activity. After onPostCreate its content sits in a layout that follows a finger dragged
// in from the left edge and finishes the activity when the drag goes far or fast enough; with "relate" on, the page
// below moves along from an offset.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

public class SwipeBackPage {

    final Activity activity;
    private SwipeBackLayout layout;
    private int swipeEdge;
    private boolean relateEnable;
    private int relateOffset;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
        swipeEdge = (int) (20 * activity.getResources().getDisplayMetrics().density + 0.5f);
        relateOffset = (int) (100 * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Width in px of the strip along the left edge where a swipe can start. */
    public SwipeBackPage setSwipeEdge(int swipeEdge) {
        this.swipeEdge = swipeEdge;
        return this;
    }

    /** Whether the page below moves along with this one while it is swiped. */
    public SwipeBackPage setSwipeRelateEnable(boolean enable) {
        this.relateEnable = enable;
        return this;
    }

    /** How far left (px) the page below starts when a swipe begins. */
    public SwipeBackPage setSwipeRelateOffset(int offset) {
        this.relateOffset = offset;
        return this;
    }

    int getSwipeEdge() {
        return swipeEdge;
    }

    void onPostCreate() {
        if (layout != null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content == null) {
            return;
        }
        // The moving page needs a background of its own, as the window's is left behind.
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            content.setBackground(a.getDrawable(0));
            a.recycle();
        }
        decor.removeView(content);
        layout = new SwipeBackLayout(activity, this);
        layout.addView(content);
        decor.addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void onDestroy() {
        layout = null;
    }

    /** Called as this page moves: fraction 0 is in place, 1 is fully off to the right. */
    void onSwipe(float fraction) {
        if (!relateEnable) {
            return;
        }
        SwipeBackPage pre = SwipeBackHelper.getPrePage(this);
        if (pre != null && pre.layout != null) {
            pre.layout.setContentOffset(fraction >= 1f || fraction <= 0f ? 0 : (int) (-relateOffset * (1f - fraction)));
        }
    }
}
