/*
 * Lets the user pick a start time and an end time, each as an hour wheel and a minute wheel, four
 * wheels in all. The constructor styles the wheels, fills them with plain number labels, and
 * preselects now as the start and two hours later, same minute, as the end. Callers read the four
 * values through the getters after the confirm listener fires. Nothing here compares start with
 * end, so the raw pair is returned as picked. The confirm button only notifies the listener and
 * does not close the dialog.
 */
package com.dalbevik.patrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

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

public class TimeStartEndPickDialog extends BaseDialog {


    private WheelRecyclerView wv_hour_start;
    private WheelRecyclerView wv_minute_start;

    private WheelRecyclerView wv_hour_end;
    private WheelRecyclerView wv_minute_end;

    private TimeStartEndPickDialog.OnClickListener positiveListener;

    public TimeStartEndPickDialog(@NonNull Context context) {
        super(context);
        // Adds 20dp of horizontal padding to the decor view on each side, so the dialog sits inset
        // from the screen edges.
        int margin = dp2px(20);
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(margin, 0, margin, 0);
        }

        setContentView(R.layout.dialog_task_time_pick);
        wv_hour_start = getView(R.id.wv_dialog_hour_start);
        wv_minute_start = getView(R.id.wv_dialog_minute_start);
        wv_hour_end = getView(R.id.wv_dialog_hour_end);
        wv_minute_end = getView(R.id.wv_dialog_minute_end);
        // Order matters. setValueColor overrides the text_enable selected colour set here with
        // top_bar_bg. All of these calls need the wheel fields assigned first.
        setTextSizeColor();
        setCyclic(true);
        setCanDrawLine(false);
        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));

        // Each hour wheel gets 24 items and each minute wheel gets 60. The adapters are set before
        // setDate so the selections land on existing items.
        wv_hour_start.setAdapter(getAdapter(24));
        wv_minute_start.setAdapter(getAdapter(60));
        wv_hour_end.setAdapter(getAdapter(24));
        wv_minute_end.setAdapter(getAdapter(60));
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The end defaults to two hours after the start with the same minute, e.g. 09:15 start
        // gives 11:15 end.
        setDate(hour,minute,hour + 2,minute);
        getView(R.id.btn_dialog_left).setOnClickListener(v -> dismiss());
        getView(R.id.btn_dialog_right).setOnClickListener(v -> {
            if (positiveListener != null) {
                // `which` is always -1. The dialog stays open unless the listener dismisses it.
                positiveListener.onClick(TimeStartEndPickDialog.this, -1);
            }
        });
    }

    /**
     * Labels are unpadded ("0", "1", …), unlike the zero-padded ones in NextDayTimePickDialog. The
     * index still equals the value.
     */
    private WheelAdapter<String, RVHolder<String>> getAdapter(int count) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add("" + i);
        }
        return new TextWheelAdapter<>(list);
    }


    private void setTextSizeColor() {
        wv_hour_start.normalTextSize = wv_hour_start.selectedTextSize = 18;
        wv_minute_start.normalTextSize = wv_minute_start.selectedTextSize = 18;
        wv_hour_end.normalTextSize = wv_hour_end.selectedTextSize = 18;
        wv_minute_end.normalTextSize = wv_minute_end.selectedTextSize = 18;

        int textSelectColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_hour_start.selectedTextColor = textSelectColor;
        wv_minute_start.selectedTextColor = textSelectColor;
        wv_hour_end.selectedTextColor = textSelectColor;
        wv_minute_end.selectedTextColor = textSelectColor;

        int textUnSelectColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_hour_start.normalTextColor = textUnSelectColor;
        wv_minute_start.normalTextColor = textUnSelectColor;
        wv_hour_end.normalTextColor = textUnSelectColor;
        wv_minute_end.normalTextColor = textUnSelectColor;
    }

    public interface OnClickListener {
        void onClick(TimeStartEndPickDialog dialog, int which);
    }

    /**
     * Each getter returns the wheel's selected index. Because labels run from 0 upward, the index
     * is the hour or minute itself.
     */
    public int getHourEnd() {
        return wv_hour_end.getSelect();
    }

    public int getHourStart() {
        return wv_hour_start.getSelect();
    }

    public int getMinuteEnd() {
        return wv_minute_end.getSelect();
    }

    public int getMinuteStart() {
        return wv_minute_start.getSelect();
    }


    public void setCanDrawLine(boolean canDraw) {
        wv_hour_start.setDrawDivider(canDraw);
        wv_minute_start.setDrawDivider(canDraw);
        wv_hour_end.setDrawDivider(canDraw);
        wv_minute_end.setDrawDivider(canDraw);
    }

    /**
     * All four wheels follow the flag, so both hours and minutes wrap when `cyclic` is true.
     */
    public void setCyclic(boolean cyclic) {
        wv_hour_start.infinite = cyclic;
        wv_minute_start.infinite = cyclic;
        wv_hour_end.infinite = cyclic;
        wv_minute_end.infinite = cyclic;
    }

    /**
     * The values are used directly as wheel indexes. Returning the dialog allows chaining such as
     * setDate(...).show().
     */
    public Dialog setDate(int hourStart, int minuteStart,int hourEnd,int minuteEnd) {
        wv_hour_start.setSelect(hourStart);
        wv_minute_start.setSelect(minuteStart);
        wv_hour_end.setSelect(hourEnd);
        wv_minute_end.setSelect(minuteEnd);
        return this;
    }


    public void setItemsColor(@ColorInt int unSelectColor) {
        wv_hour_start.normalTextColor = unSelectColor;
        wv_minute_start.normalTextColor = unSelectColor;
        wv_hour_end.normalTextColor = unSelectColor;
        wv_minute_end.normalTextColor = unSelectColor;
    }

    /**
     * Returns the dialog so it can be chained. Passing null leaves the confirm button doing
     * nothing.
     */
    public Dialog setPositiveListener(TimeStartEndPickDialog.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }


    public void setValueColor(@ColorInt int selectColor) {
        wv_hour_start.selectedTextColor = selectColor;
        wv_minute_start.selectedTextColor = selectColor;
        wv_hour_end.selectedTextColor = selectColor;
        wv_minute_end.selectedTextColor = selectColor;
    }

    @Override
    public void show() {
        super.show();
    }
}
