/*
 * Shows a waiting dialog with a title and a spinner image that turns while the dialog is up. show
 * starts an endless rotation and then shows the dialog. Both dismiss and detaching from the window
 * clear the rotation, so the animation stops with the dialog. Titles go to the layout's own title
 * view through the setTitle overrides, and the aliases set the title and show in one call.
 */
package com.dalbevik.libs.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;

import app.res.Layouts;
import app.res.ViewIdResources;

/**
 * @describe : 等待对话框
 */
public class LoadingDialog extends BaseDialog {
    private TextView titleView;
    private ImageView spinner;

    public LoadingDialog(Context context) {
        super(context);
        setContentView(Layouts.dialog_loading);
        titleView = (TextView) getView(ViewIdResources.tv_dialog_title);
        spinner = (ImageView) getView(ViewIdResources.iv_dialog_loading);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void showWithTitle(String title) {
        // A String argument resolves to the setTitle(CharSequence) override, so the text lands in
        // titleView.
        setTitle(title);
        show();
    }

    // The names callers use for showWithTitle (each caller shows the dialog before a request).
    public void show(String title) { showWithTitle(title); }
    public void showLoading(String title) { showWithTitle(title); }
    public void showMessage(String title) { showWithTitle(title); }
    public void showWithMessage(String title) { showWithTitle(title); }
    public void setMessage(String title) { showWithTitle(title); }

    @Override
    public void dismiss() {
        spinner.clearAnimation();
        Context context = getContext();
        if (context instanceof Activity) {
            // If the owning Activity is finishing, the method returns without dismissing; the
            // spinner has already been cleared above.
            if (((Activity)context). isFinishing()) return;
        }
        // Dismissing only while showing means repeated dismiss calls do nothing after the first.
        if (isShowing())
            super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        spinner.clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title.toString());
    }

    @Override
    public void show() {
        // The pivot is at half width and half height, so the image spins about its own centre; at
        // 1000 ms per turn with a linear interpolator it turns evenly at 360 degrees per second,
        // forever.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);;
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        spinner.startAnimation(rotateAnimation);
        super.show();
    }
}
