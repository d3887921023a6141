/*
 * Builds a dialog with two wheel pickers, hours 00–23 and minutes 00–59, and the constructor
 * styles them and presets them to the current time. Each adapter lists numbers from zero, so a
 * wheel's selected index equals its value, and getHour and getMinute return the picked time
 * directly. Cancel dismisses the dialog. Confirm only calls the registered listener, which reads
 * the values and decides whether to dismiss.
 */
package com.dalbevik.patrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TimePickDialog extends BaseDialog {

    private WheelRecyclerView wv_hour;
    private WheelRecyclerView wv_minute;

    public TimePickDialog(Context context) {
        super(context);
        // Pads the window's decor view by 20 dp on the left and right so the dialog keeps a side
        // margin; this is skipped when there is no window.
        int margin = dp2px(20);
        Window window = getWindow();
        if (null != window) {
            window.getDecorView().setPadding(margin, 0, margin, 0);
        }
        setContentView(R.layout.dialog_time_pick);

        // The wheels are looked up after setContentView and before any setter below, because every
        // setter writes straight into both wheels.
        wv_hour = getView(R.id.wv_dialog_hour);
        wv_minute = getView(R.id.wv_dialog_minute);

        // setValueColor and setItemsColor below overwrite the colors set here, so those later
        // calls decide the final colors; only the size of 18 from this step stays.
        setTextSizeColor();

        setCyclic(true);
        setCanDrawLine(false);

        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));

        // Index equals value: position 7 on the hour wheel shows "07" and getSelect returns 7, so
        // getHour needs no lookup.
        wv_hour.setAdapter(getAdapter(24));
        wv_minute.setAdapter(getAdapter(60));

        Calendar calendar = Calendar.getInstance();
        // Presets the wheels to the current local time; for example, 14:05 selects hour index 14
        // and minute index 5.
        setDate(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        getView(R.id.btn_dialog_left).setOnClickListener(v -> dismiss());

        // Confirm passes -1 as which and does not dismiss, so the listener must call dismiss
        // itself.
        getView(R.id.btn_dialog_right).setOnClickListener(v -> {
            if (null != positiveListener) {
                positiveListener.onClick(TimePickDialog.this, -1);
            }
        });
    }

    /**
     * Builds zero-padded labels for 0 to number-1; "%02d" turns 5 into "05" and leaves 23 as "23".
     */
    private WheelAdapter<String, RVHolder<String>> getAdapter(int number) {
        ArrayList<String> listItems = new ArrayList<>();
        for (int i = 0; i < number; i++) {
            listItems.add(String.format("%02d", i));
        }
        return new TextWheelAdapter<>(listItems);
    }

    private void setTextSizeColor() {
        wv_hour.selectedTextSize = 18;
        wv_minute.selectedTextSize = 18;

        int selectedTextColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_hour.selectedTextColor = selectedTextColor;
        wv_minute.selectedTextColor = selectedTextColor;

        int normalTextColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_hour.normalTextColor = normalTextColor;
        wv_minute.normalTextColor = normalTextColor;
    }

    public int getHour() {
        return wv_hour.getSelect();
    }

    public int getMinute() {
        return wv_minute.getSelect();
    }

    public void setCanDrawLine(boolean draw) {
        wv_hour.setDrawDivider(draw);
        wv_minute.setDrawDivider(draw);
    }

    public void setCyclic(boolean cyclic) {
        wv_hour.infinite = cyclic;
        wv_minute.infinite = cyclic;
    }

    /**
     * Both values are used as wheel positions, so hour must be 0–23 and minute 0–59 to match the
     * adapters' lengths. Returns this for chaining.
     */
    public Dialog setDate(int hour, int minute) {
        wv_hour.setSelect(hour);
        wv_minute.setSelect(minute);
        return this;
    }

    public void setItemsColor(int itemsColor) {
        wv_hour.normalTextColor = itemsColor;
        wv_minute.normalTextColor = itemsColor;
    }

    private OnClickListener positiveListener;

    public Dialog setPositiveListener(OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public void setValueColor(int valueColor) {
        wv_hour.selectedTextColor = valueColor;
        wv_minute.selectedTextColor = valueColor;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnClickListener {
        void onClick(TimePickDialog dialog, int which);
    }
}
