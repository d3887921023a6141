/*
 * Draws a pill-shaped bar: a track over the whole view and, from the left, a part in the progress
 * colour for progress out of maxProgress. The setters accept any value and only redraw; clamping
 * happens in onDraw.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆角横向进度条：按 progress / maxProgress 填充
 */
public class HorizontalProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int maxProgress = 100;
    private int progress;
    private int trackColor = 0xFFE5E5E5;
    private int progressColor = 0xFFFF9800;

    public HorizontalProgressBar(Context context) {
        this(context, null);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height gives round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(trackColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // A max of zero or less draws an empty bar instead of dividing by zero.
        float ratio = maxProgress <= 0 ? 0 : Math.max(0, Math.min(1, (float) progress / maxProgress));
        if (ratio > 0) {
            rect.set(0, 0, getWidth() * ratio, getHeight());
            paint.setColor(progressColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
