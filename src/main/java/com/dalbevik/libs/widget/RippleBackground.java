/*
 * Draws RIPPLE_COUNT circles that grow from the centre and fade out, painted behind the layout's
 * children. An infinite, linear, three-second ValueAnimator stores its 0-to-1 value in phase and
 * invalidates on each update. stopRipple cancels and drops the animator and resets phase. onDraw
 * draws nothing while the animator is null. Detaching from the window stops the ripple.
 */
package com.dalbevik.libs.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * 水波纹背景：startRipple 后从中心向外扩散的圆圈，stopRipple 停止
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLE_COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; without this, no circle would ever be drawn.
        setWillNotDraw(false);
        paint.setColor(0xFF1E88E5);
    }

    public void startRipple() {
        // A second start while running is ignored, so two animators never drive phase at once.
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        // Half the shorter side, so the largest circle still fits inside the view.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // The circles are spread evenly over one cycle; each grows and fades out.
            float fraction = (phase + (float) i / RIPPLE_COUNT) % 1f;
            // Alpha is at most 120 of 255. With phase 0.5, the three fractions are 0.5, 0.833 and
            // 0.167. They give alphas 60, 20 and 100, with radii 50%, 83% and 17% of maxRadius.
            paint.setAlpha((int) (120 * (1 - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
        }
    }
}
