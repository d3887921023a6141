// Stand-in for SwipeBackHelper (com.jude.swipbackhelper), written from the app's callers: the layout around an
// activity's content that follows a drag starting at the left edge and finishes the activity when the drag is let go
// past a third of the width (or flung to the right); otherwise the content slides back.
package com.jude.swipbackhelper;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Draws no edge shadow and no scrim over the page below while the content is dragged, unlike
 * SwipeBackHelper's own layout, which paints both during a swipe.
 */
class SwipeBackLayout extends FrameLayout {

    private final Activity activity;
    private final SwipeBackPage page;
    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    private boolean edgeDown;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    SwipeBackLayout(Activity activity, SwipeBackPage page) {
        super(activity);
        this.activity = activity;
        this.page = page;
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Moves the content without a drag (used when the page above is swiped). */
    void setContentOffset(int offset) {
        View content = content();
        if (content != null && !dragging) {
            content.setTranslationX(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                edgeDown = downX <= page.getSwipeEdge();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (edgeDown && dx > touchSlop && dx > Math.abs(dy)) {
                    dragging = true;
                    downX = event.getX();
                    return true;
                }
                break;
            default:
                edgeDown = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            // A touch on the edge strip that no child took: start tracking it here.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getX() <= page.getSwipeEdge()) {
                downX = event.getX();
                downY = event.getY();
                edgeDown = true;
                return true;
            }
            if (edgeDown && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (event.getX() - downX > touchSlop) {
                    dragging = true;
                    downX = event.getX();
                }
                return true;
            }
            return super.onTouchEvent(event);
        }
        View content = content();
        if (content == null) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int width = getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = Math.max(0, Math.min(width, event.getX() - downX));
                content.setTranslationX(x);
                page.onSwipe(width == 0 ? 0 : x / width);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                edgeDown = false;
                float moved = content.getTranslationX();
                boolean close = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (moved > width / 3f || velocity > minFlingVelocity);
                settle(content, close ? width : 0, close);
                break;
            default:
                break;
        }
        return true;
    }

    private void settle(View content, final int target, final boolean finish) {
        final int width = getWidth();
        content.animate().translationX(target).setDuration(200)
                .setUpdateListener(animation -> page.onSwipe(width == 0 ? 0 : content.getTranslationX() / width))
                .withEndAction(() -> {
                    if (finish) {
                        page.onSwipe(1f);
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    } else {
                        page.onSwipe(0f);
                    }
                })
                .start();
    }
}
