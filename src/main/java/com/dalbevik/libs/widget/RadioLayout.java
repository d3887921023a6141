/*
 * Makes a CheckLayout behave as a radio button. Toggling can only check it, never uncheck it.
 * Checking it unchecks every sibling RadioLayout under the same parent.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 单选布局：同一父布局下的 RadioLayout 互斥，点击已选中的项不会取消选中
 */
public class RadioLayout extends CheckLayout {

    public RadioLayout(Context context) {
        super(context);
    }

    public RadioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        // Toggling an already checked radio does nothing, so it stays checked.
        if (!isChecked()) {
            setChecked(true);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // changed is taken before super.setChecked. The sibling loop below then runs only on a
        // false-to-true change, so the recursive setChecked(false) calls on siblings never start
        // another loop.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Checking one radio unchecks the other radios that share its parent.
        if (changed && checked && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != this && child instanceof RadioLayout) {
                    ((RadioLayout) child).setChecked(false);
                }
            }
        }
    }
}
