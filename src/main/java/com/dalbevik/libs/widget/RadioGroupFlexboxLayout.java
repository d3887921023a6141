/*
 * Keeps at most one CheckLayout child checked inside a flex layout. When a CheckLayout child is
 * added, the group registers its own callback on it. When a child reports that it is now checked,
 * the group unchecks every other CheckLayout child and then passes the checked child's id to the
 * group listener. Children of other types are laid out but take no part in the grouping.
 */
package com.dalbevik.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.flexbox.FlexboxLayout;

/**
 * 流式布局的单选组：子 CheckLayout 中只有一个选中，选中变化时回调选中项的 id
 */
public class RadioGroupFlexboxLayout extends FlexboxLayout {
    private OnCheckedChangeListener listener;

    public RadioGroupFlexboxLayout(Context context) {
        super(context);
    }

    public RadioGroupFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only CheckLayout children are hooked, so other views in the group are never unchecked by
        // it.
        if (child instanceof CheckLayout) {
            ((CheckLayout) child).setOnCheckedChangeListener(this::onChildChecked);
        }
    }

    private void onChildChecked(CheckLayout layout, boolean isChecked) {
        // Unchecks are not reported to the group listener; only a child becoming checked is.
        if (!isChecked) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The child that was just checked is skipped, so it keeps its state.
            if (child != layout && child instanceof CheckLayout) {
                ((CheckLayout) child).setChecked(false);
            }
        }
        if (listener != null) {
            // The reported id is the child's view id, which is View.NO_ID (-1) when none was set.
            listener.onCheckedChanged(this, layout.getId());
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroupFlexboxLayout group, int checkedId);
    }
}
