/*
 * A LinearLayout that, while a touch gesture is in progress inside it, calls
 * requestDisallowInterceptTouchEvent(true) on the registered NestedScrollView and ViewPager. It
 * lifts that request when the gesture ends or is cancelled. It never intercepts events itself, so
 * its children keep receiving them.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ScrollContainer extends LinearLayout {

    private NestedScrollView scrollView;
    private ViewPager viewPager;

    public ScrollContainer(Context context) {
        super(context);
    }

    public ScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event other than UP or CANCEL, including DOWN and MOVE, reasserts the request, so
        // it holds for the whole gesture.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (scrollView != null) scrollView.requestDisallowInterceptTouchEvent(false);
            if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(false);
        } else {
            if (scrollView != null) scrollView.requestDisallowInterceptTouchEvent(true);
            if (viewPager != null) viewPager.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
