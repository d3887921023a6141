/*
 * Dialog base that applies the shared dialog style and puts 20dp of padding on each side of the
 * window's decor view. Views are looked up by id once and then cached. Any ids passed to
 * setClickIds report their clicks to a single DialogInterface.OnClickListener, with the view id as
 * the which argument.
 */
package com.dalbevik.libs.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import app.lib.res.Styles;

public class BaseDialog extends Dialog {
    private SparseArray<View> mViews;

    private View.OnClickListener viewClickListener;
    private DialogInterface.OnClickListener listener;

    public BaseDialog(@NonNull Context context) {
        super(context, Styles.dialog_style);
        this.mViews = new SparseArray<View>();
        viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so views registered before
                // setOnClickListener still reach it; with no listener the click is dropped.
                if (listener != null) {
                    listener.onClick(BaseDialog.this, v.getId());
                }
            }
        };

        Window window = getWindow();
        if (window != null) {
            int padding = dp2px(20);
            window.getDecorView().setPadding(padding, padding, padding, padding);
        }
    }

    protected int dp2px(int dp) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Uses the display density, e.g. 20dp at density 2.0 gives 40 pixels; the cast drops any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * 通过viewId获取控件
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: asking for the wrong view type fails with ClassCastException at the
        // caller. A missing id yields null, which is looked up again on every call.
        return (T) view;
    }

    public void setClickIds(int... viewIds) {
        for (int viewId : viewIds) {
            // An id absent from the layout gives null here, and this call throws
            // NullPointerException.
            getView(viewId).setOnClickListener(viewClickListener);
        }
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener){
        this.listener = listener;
    }
}
