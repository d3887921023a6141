/*
 * Draws a progress ring: a full circle in the ring colour, an arc in the progress colour for the
 * percentage, and centred text. setProgress and setText store a value and invalidate. onDraw
 * rebuilds the ring from the current view size each time.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆环进度条：进度 0~100 画成圆弧，中间显示文字
 */
public class CircularProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float progress;
    private String text = "";
    private float ringWidth;
    private int ringColor = 0x33FFFFFF;
    private int progressColor = 0xFF1E88E5;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring is 3 dp thick with round ends; the text is white, 12 sp and centred
        // horizontally.
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(ringWidth);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    /**
     * Progress in percent; values outside 0..100 are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float half = ringWidth / 2;
        // The arc rectangle is the largest centred square, inset by half the stroke so the ring
        // stays inside the view. For example, a 100 x 60 view with a 6 px ring gives left 23, top
        // 3, right 77, bottom 57.
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        arcRect.set(left, top, left + size - ringWidth, top + size - ringWidth);
        ringPaint.setColor(ringColor);
        canvas.drawArc(arcRect, 0, 360, false, ringPaint);
        ringPaint.setColor(progressColor);
        // The arc starts at the top (-90 degrees) and runs clockwise; progress 25 sweeps 90
        // degrees.
        canvas.drawArc(arcRect, -90, progress * 360 / 100, false, ringPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting half their sum puts the middle
        // of the glyphs on the view's vertical centre.
        float baseline = getHeight() / 2f - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, textPaint);
    }
}
