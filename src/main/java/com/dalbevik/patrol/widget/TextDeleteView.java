/*
 * A TextView that always draws its text struck through, by setting the paint's flag just before
 * every draw.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextDeleteView extends TextView {

    public TextDeleteView(Context context) {
        super(context);
    }

    public TextDeleteView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The strike-through flag is added to the paint's existing flags, so any other
        // flags on this paint are kept on each draw.
        getPaint().setFlags(getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        super.onDraw(canvas);
    }
}
