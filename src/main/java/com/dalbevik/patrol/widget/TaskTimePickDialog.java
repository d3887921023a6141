/*
 * A dialog with four wheels for a start and an end hour and minute. The constructor pads the
 * window, styles all four wheels alike and fills the hour wheels with 0–23 and the minute wheels
 * with 0–59 as text. It then preselects a range from now to two hours later. Cancel always
 * dismisses, while confirm only calls the listener and leaves closing to it. Callers read the
 * choice through the four getters.
 */
package com.dalbevik.patrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TaskTimePickDialog extends BaseDialog {

    // WheelRecyclerView 样式
    private WheelRecyclerView wv_hour_start;
    private WheelRecyclerView wv_minute_start;
    private WheelRecyclerView wv_hour_end;
    private WheelRecyclerView wv_minute_end;

    private OnClickListener positiveListener;

    public TaskTimePickDialog(Context context) {
        super(context);

        // 20 dp of side padding on the decor view, applied before the content is set.
        int padByPx = dp2px(20);
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            decorView.setPadding(padByPx, 0, padByPx, 0);
        }

        setContentView(R.layout.dialog_task_time_pick);

        wv_hour_start = getView(R.id.wv_dialog_hour_start);
        wv_minute_start = getView(R.id.wv_dialog_minute_start);
        wv_hour_end = getView(R.id.wv_dialog_hour_end);
        wv_minute_end = getView(R.id.wv_dialog_minute_end);

        // Sets the size to 18 and the first colours; setValueColor below then replaces the
        // selected colour with top_bar_bg, and setItemsColor sets text_hint again.
        setTextSizeColor();
        setCyclic(true);
        setCanDrawLine(false);
        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));

        wv_hour_start.setAdapter(getAdapter(24));
        wv_minute_start.setAdapter(getAdapter(60));
        wv_hour_end.setAdapter(getAdapter(24));
        wv_minute_end.setAdapter(getAdapter(60));

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // The default range starts now and ends two hours later at the same minute, for example
        // 9:15 to 11:15.
        this.setDate(hour, minute, hour + 2, minute);

        getView(R.id.btn_dialog_left).setOnClickListener(view -> {
            dismiss();
        });
        getView(R.id.btn_dialog_right).setOnClickListener(view -> {
            if (positiveListener != null) {
                // The dialog is not dismissed here; the listener must close it if that is wanted.
                positiveListener.onClick(this, BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Position i holds the text of i, so a wheel position and the number it shows are the same
     * value.
     */
    private WheelAdapter<String, RVHolder<String>> getAdapter(int size) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < size; i++)
            list.add(i + "");
        return new TextWheelAdapter<>(list);
    }

    private void setTextSizeColor() {
        wv_hour_start.selectedTextSize = 18;
        wv_minute_start.selectedTextSize = 18;
        wv_hour_end.selectedTextSize = 18;
        wv_minute_end.selectedTextSize = 18;

        int selectedTextColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_hour_start.selectedTextColor = selectedTextColor;
        wv_minute_start.selectedTextColor = selectedTextColor;
        wv_hour_end.selectedTextColor = selectedTextColor;
        wv_minute_end.selectedTextColor = selectedTextColor;

        int normalTextColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_hour_start.normalTextColor = normalTextColor;
        wv_minute_start.normalTextColor = normalTextColor;
        wv_hour_end.normalTextColor = normalTextColor;
        wv_minute_end.normalTextColor = normalTextColor;
    }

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

    public void setCanDrawLine(boolean canDrawLine) {
        wv_hour_start.setDrawDivider(canDrawLine);
        wv_minute_start.setDrawDivider(canDrawLine);
        wv_hour_end.setDrawDivider(canDrawLine);
        wv_minute_end.setDrawDivider(canDrawLine);
    }

    public void setCyclic(boolean cyclic) {
        wv_hour_start.infinite = cyclic;
        wv_minute_start.infinite = cyclic;
        wv_hour_end.infinite = cyclic;
        wv_minute_end.infinite = cyclic;
    }

    /**
     * Arguments are wheel positions; since position i shows i, they are the hours and minutes
     * themselves.
     */
    public Dialog setDate(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
        wv_hour_start.setSelect(hourStart);
        wv_minute_start.setSelect(minuteStart);
        wv_hour_end.setSelect(hourEnd);
        wv_minute_end.setSelect(minuteEnd);

        return this;
    }

    public void setItemsColor(int color) {
        wv_hour_start.normalTextColor = color;
        wv_minute_start.normalTextColor = color;
        wv_hour_end.normalTextColor = color;
        wv_minute_end.normalTextColor = color;
    }

    public Dialog setPositiveListener(OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    public void setValueColor(int color) {
        wv_hour_start.selectedTextColor = color;
        wv_minute_start.selectedTextColor = color;
        wv_hour_end.selectedTextColor = color;
        wv_minute_end.selectedTextColor = color;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnClickListener {
        /**
         * which = BUTTON_POSITIVE
         */
        void onClick(TaskTimePickDialog dialog, int which);
    }
}
