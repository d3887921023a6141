// Stand-in for FlycoRoundView's RoundTextView (com.flyco.roundview), written from the app's callers: a TextView whose
// background is the rounded, stroked shape kept by its RoundViewDelegate.
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {

    private final RoundViewDelegate delegate;

    public RoundTextView(Context context) {
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new RoundViewDelegate(this, context);
    }

    /** The delegate whose setters change this view's background. */
    public RoundViewDelegate getDelegate() {
        return delegate;
    }
}
