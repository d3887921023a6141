/*
 * Scroller whose scrolls all last mDuration, whatever duration the caller asks for.
 */
package com.dalbevik.libs.trans;

import android.content.Context;
import android.widget.Scroller;

/**
 * 固定滚动时长的Scroller
 */
public class FixedSpeedScroller extends Scroller {
    /**
     * Scroll time in milliseconds, used by both startScroll overloads.
     */
    private int mDuration = 1500;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

}
