/*
 * Lets a WebView grow to the full height of its page instead of being limited to the height its
 * parent offers.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WrapContentWebView extends WebView {
    public WrapContentWebView(Context context) {
        super(context);
    }

    /**
     * Shifting right by two keeps the value inside the 30 bits a MeasureSpec reserves for size,
     * because the top two bits hold the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a very large AT_MOST height so the view grows to its full content
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    public WrapContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
