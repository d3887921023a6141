/*
 * Lets the user pick a time of day on either the same day or the next day, using three wheels for
 * day, hour and minute. The result is a single count of minutes from the start of the first day.
 * getMinutes packs the three wheel positions into that count and setMinutes unpacks it again. The
 * constructor builds the wheels, styles them and fills them, in that order. The hour and minute
 * wheels start at the current time. The confirm button only notifies a listener and leaves closing
 * the dialog to that caller.
 */
package com.dalbevik.patrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;

public class NextDayTimePickDialog extends BaseDialog {

    private WheelRecyclerView wv_day;
    private WheelRecyclerView wv_hour;
    private WheelRecyclerView wv_minute;

    private NextDayTimePickDialog.OnClickListener positiveListener;

    private TextView tv_title;

    public NextDayTimePickDialog(@NonNull Context context) {
        super(context);
        // Adds 20dp of horizontal padding to the window's decor view on both sides.
        int margin = dp2px(20);
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(margin, 0, margin, 0);
        }

        setContentView(R.layout.dialog_next_day_time_pick);
        tv_title = getView(R.id.tv_title);
        wv_day = getView(R.id.wv_dialog_day);
        wv_hour = getView(R.id.wv_dialog_hour);
        wv_minute = getView(R.id.wv_dialog_minute);
        // These calls run in order, so later colours win. The selected colour set in
        // setTextSizeColor is replaced by top_bar_bg two lines down, and text_hint is applied
        // twice. All of these run after the getView calls because they dereference the wheel
        // fields.
        setTextSizeColor();
        setCyclic(true);
        setCanDrawLine(false);
        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));

        // Adapters must be set before setSelect, so the positions refer to existing items. The day
        // wheel is not selected here and keeps whatever position the wheel starts at.
        wv_day.setAdapter(getDayAdapter());
        wv_hour.setAdapter(getAdapter(24));
        wv_minute.setAdapter(getAdapter(60));
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        wv_hour.setSelect(hour);
        wv_minute.setSelect(minute);
        getView(R.id.btn_dialog_left).setOnClickListener(v -> dismiss());
        getView(R.id.btn_dialog_right).setOnClickListener(v -> {
            if (positiveListener != null) {
                // Passes -1 as `which` and does not dismiss. Closing is up to the listener.
                positiveListener.onClick(NextDayTimePickDialog.this, -1);
            }
        });
    }

    /**
     * Labels are zero-padded, "00" to "23" or "00" to "59". Because each item's index equals its
     * value, getSelect can be used directly as an hour or a minute.
     */
    private WheelAdapter<String, RVHolder<String>> getAdapter(int count) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(String.format("%02d", i));
        }
        return new TextWheelAdapter<>(list);
    }

    /**
     * Two entries, so the day index is 0 for the same day and 1 for the next day.
     */
    private WheelAdapter<String, RVHolder<String>> getDayAdapter() {
        ArrayList<String> list = new ArrayList<>();
        list.add("当日");
        list.add("次日");
        return new TextWheelAdapter<>(list);
    }

    private void setTextSizeColor() {
        wv_day.normalTextSize = wv_day.selectedTextSize = 18;
        wv_hour.normalTextSize = wv_hour.selectedTextSize = 18;
        wv_minute.normalTextSize = wv_minute.selectedTextSize = 18;

        int textSelectColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_day.selectedTextColor = textSelectColor;
        wv_hour.selectedTextColor = textSelectColor;
        wv_minute.selectedTextColor = textSelectColor;

        int textUnSelectColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_day.normalTextColor = textUnSelectColor;
        wv_hour.normalTextColor = textUnSelectColor;
        wv_minute.normalTextColor = textUnSelectColor;
    }

    public interface OnClickListener {
        void onClick(NextDayTimePickDialog dialog, int which);
    }

    /**
     * 返回分钟
     */
    public int getMinutes() {
        // Example: next day, 02:30 gives (1*24+2)*60+30 = 1590 minutes.
        return ((wv_day.getSelect() * 24 + wv_hour.getSelect()) * 60) + wv_minute.getSelect();
    }


    public void setCanDrawLine(boolean canDraw) {
        wv_day.setDrawDivider(canDraw);
        wv_hour.setDrawDivider(canDraw);
        wv_minute.setDrawDivider(canDraw);
    }

    public void setCyclic(boolean cyclic) {
        // The day wheel ignores the argument and never wraps. Only the hour and minute wheels
        // follow `cyclic`.
        wv_day.infinite = false;
        wv_hour.infinite = cyclic;
        wv_minute.infinite = cyclic;
    }

    public void setItemsColor(@ColorInt int unSelectColor) {
        wv_day.normalTextColor = unSelectColor;
        wv_hour.normalTextColor = unSelectColor;
        wv_minute.normalTextColor = unSelectColor;
    }

    public Dialog setMinutes(int minutes) {
        // Reverses getMinutes. For 1590: day = 1590/24/60 = 1, hour = 26%24 = 2, minute = 30. Only
        // 0 to 2879 maps onto the two-entry day wheel.
        int day = (minutes / 24) / 60;
        int hour = (minutes / 60) % 24;
        int minute = minutes % 60;
        wv_day.setSelect(day);
        wv_hour.setSelect(hour);
        wv_minute.setSelect(minute);
        return this;
    }

    public Dialog setPositiveListener(NextDayTimePickDialog.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setValueColor(@ColorInt int selectColor) {
        wv_day.selectedTextColor = selectColor;
        wv_hour.selectedTextColor = selectColor;
        wv_minute.selectedTextColor = selectColor;
    }

    @Override
    public void show() {
        super.show();
    }
}
