package com.dalbevik.libs.utils;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.res.Layouts;
import app.res.ViewIdResources;

public class ToastUtils {
    /**
     * Does nothing before the app context is set or when the message is null or empty.
     */
    public static void showToast(String msg){
        if (AppInitializer.appContext != null && !TextUtils.isEmpty(msg)) {
            Toast toast = new Toast(AppInitializer.appContext);
            // Set the toast duration
            toast.setDuration(Toast.LENGTH_SHORT);
            // Set the toast position
            toast.setGravity(Gravity.CENTER, 0, 0);

            // Declare the layout to be used for the toast content
            View view = View.inflate(AppInitializer.appContext, Layouts.layout_toast, null);

            // Set the view to be displayed through the toast
            toast.setView(view);

            TextView tvMsg = view.findViewById(ViewIdResources.tv_toast);
            tvMsg.setText(msg);
            toast.show();
        }
    }

    public static void show(String msg) {
        showToast(msg);
    }

    /**
     * Each argument is prefixed with a space, so the result starts with a leading space; a null
     * argument throws.
     */
    public static void showToastMessages(Object... args){
        String tips = "";
        for(Object tip:args){
            tips += " " + tip.toString();
        }
        showToast(tips);
    }
}
