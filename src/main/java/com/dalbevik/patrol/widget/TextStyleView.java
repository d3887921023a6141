/*
 * A TextView that shows bold text while its drawable state includes state_checked and normal text
 * otherwise. The check runs again on every drawable-state change, so the weight follows the
 * checked state.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.TextView;

public class TextStyleView extends TextView {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public TextStyleView(Context context) {
        super(context);
    }

    public TextStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (StateSet.stateSetMatches(CHECKED_STATE_SET, getDrawableState())) {
            // defaultFromStyle returns the default font in the given style, so any custom typeface
            // set on this view is replaced whenever the state changes.
            setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }
}
