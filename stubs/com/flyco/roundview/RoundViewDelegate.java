// Stand-in for FlycoRoundView's RoundViewDelegate (com.flyco.roundview), written from the app's callers: keeps a
// view's fill colour, corner radius and stroke and paints them as the view's background whenever one changes.
// Layout attributes are not read; everything is set through these setters.
package com.flyco.roundview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

public class RoundViewDelegate {

    private final View view;
    private final Context context;
    private final GradientDrawable gdBackground = new GradientDrawable();
    private int backgroundColor;
    private int cornerRadius;
    private int strokeWidth;
    private int strokeColor;

    public RoundViewDelegate(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        setBgSelector();
    }

    /** Corner radius in dp. */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = dp2px(cornerRadius);
        setBgSelector();
    }

    /** Stroke width in dp. */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = dp2px(strokeWidth);
        setBgSelector();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        setBgSelector();
    }

    /** Paints the rounded, stroked background on the view. */
    private void setBgSelector() {
        gdBackground.setColor(backgroundColor);
        gdBackground.setCornerRadius(cornerRadius);
        gdBackground.setStroke(strokeWidth, strokeColor);
        view.setBackground(gdBackground);
        view.invalidate();
    }

    private int dp2px(float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }
}
