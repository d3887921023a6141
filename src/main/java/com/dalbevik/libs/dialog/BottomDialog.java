/*
 * Places a BaseDialog at the bottom of the screen at full width, with its height set by its
 * content.
 */
package com.dalbevik.libs.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.dalbevik.libs.base.BaseDialog;

/**
 * BaseDialog shown at the bottom of the screen over the full width.
 */
public class BottomDialog extends BaseDialog {

    public BottomDialog(@NonNull Context context) {
        super(context);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Clearing the decor view's padding stops any inset from leaving a gap between the
            // content and the screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
