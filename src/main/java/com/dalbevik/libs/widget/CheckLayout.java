/*
 * A RelativeLayout that works as a checkbox: each click flips its checked flag, and the flag is
 * added to the drawable state so that backgrounds and children using duplicateParentState show it.
 * setChecked is the one place that changes the flag, refreshes the drawable state and tells the
 * listener.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * 可选中的布局：点击切换选中状态，选中时带 state_checked，子 View 可用 duplicateParentState 跟随
 */
public class CheckLayout extends RelativeLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    private OnCheckedChangeWidgetListener listener;

    public CheckLayout(Context context) {
        this(context, null);
    }

    public CheckLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The start state comes from android:checked in XML; because the field is set directly,
        // the listener is not called for it.
        checked = attrs != null && attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false);
    }

    /**
     * The listener hears only real changes, so setting the current state again is silent.
     */
    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick lets an OnClickListener already read the new state.
        toggle();
        return super.performClick();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so state_checked can be merged in.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeWidgetListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeWidgetListener {
        void onCheckedChanged(CheckLayout layout, boolean isChecked);
    }
}
