/*
 * Shows year, month and day wheels in a dialog, starting on today's date. A change on the year or
 * month wheel recomputes the length of the chosen month, rebuilds the day wheel and clamps the day
 * so it stays valid. Wheel indexes map to dates through yearStart and a one-based day. The
 * positive button only notifies the listener.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePickDialog extends BaseDialog {

    /**
     * First year on the year wheel. Year index 0 maps to this value.
     */
    private int yearStart = 2000;
    private OnClickListener positiveListener;
    private WheelRecyclerView wv_day;
    private WheelRecyclerView wv_month;
    private WheelRecyclerView wv_year;

    public DatePickDialog(Context context) {
        super(context);
        Window window;
        // Pads the window's decor view left and right by dp2px(20), narrowing the dialog from both
        // sides.
        int LayoutWidth = dp2px(20);
        window = getWindow();
        if (window != null) {
            window.getDecorView().setPadding(LayoutWidth, 0, LayoutWidth, 0);
        }
        setContentView(R.layout.dialog_date_pick);
        wv_year = (WheelRecyclerView) getView(R.id.wv_dialog_year);
        wv_year.setOnItemSelectListener(position -> {
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.DATE, 1);
            // The month wheel's index goes straight into the zero-based Calendar.MONTH, so index 0
            // is January.
            instance.set(Calendar.YEAR, yearStart + wv_year.getSelect());
            instance.set(Calendar.MONTH, wv_month.getSelect());
            int actualMaximum = instance.getActualMaximum(Calendar.DATE);
            int select = wv_day.getSelect();
            // Clamps a day index past the new month's end to its last day. Example: index 30 (the
            // 31st) in a 30-day month becomes 29, the 30th.
            if (select >= actualMaximum) {
                select = actualMaximum - 1;
            }
            // A new adapter sized to the month is built on every change, and then the kept or
            // clamped index is selected on it.
            wv_day.setAdapter(getDayAdapter(actualMaximum));
            wv_day.setSelect(select);
        });
        wv_month = (WheelRecyclerView) getView(R.id.wv_dialog_month);
        // The same recomputation as the year listener, run when the month changes.
        wv_month.setOnItemSelectListener(position -> {
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.DATE, 1);
            instance.set(Calendar.YEAR, yearStart + wv_year.getSelect());
            instance.set(Calendar.MONTH, wv_month.getSelect());
            int actualMaximum = instance.getActualMaximum(Calendar.DATE);
            int select = wv_day.getSelect();
            if (select >= actualMaximum) {
                select = actualMaximum - 1;
            }
            wv_day.setAdapter(getDayAdapter(actualMaximum));
            wv_day.setSelect(select);
        });
        wv_day = (WheelRecyclerView) getView(R.id.wv_dialog_day);
        setTextSizeColor();
        setCyclic(true);
        setCanDrawLine(false);
        // These calls override the colours from setTextSizeColor: the normal colour stays
        // text_hint and the selected colour becomes top_bar_bg.
        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));
        Calendar instance = Calendar.getInstance();
        int i = instance.get(Calendar.YEAR);
        int i2 = instance.get(Calendar.MONTH);
        int i3 = instance.get(Calendar.DATE);
        int actualMaximum = instance.getActualMaximum(Calendar.DATE);
        // The year wheel spans 100 years from yearStart and grows so the current year stays
        // inside. Example: a current year 24 past yearStart gives 124 entries, from yearStart to
        // yearStart+123.
        int i5 = 100;
        if (i > yearStart) {
            i5 = 100 + (i - yearStart);
        }
        wv_year.setAdapter(getYearAdapter(yearStart, i5));
        wv_month.setAdapter(getMonthAdapter(12));
        wv_day.setAdapter(getDayAdapter(actualMaximum));
        // Selects today. The month is Calendar's zero-based value, and the day is one-based.
        setDate(i, i2, i3);
        getView(R.id.btn_dialog_left).setOnClickListener(view -> dismiss());
        // The listener always receives -1 as which.
        getView(R.id.btn_dialog_right).setOnClickListener(view -> {
            if (positiveListener != null) {
                positiveListener.onClick(DatePickDialog.this, -1);
            }
        });
    }

    /**
     * Builds zero-padded labels 01 to maxValue, where item index i stands for day i+1.
     */
    private WheelAdapter<String, RVHolder<String>> getDayAdapter(int maxValue) {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < maxValue; i++) {
            days.add(String.format("%02d", i + 1));
        }
        return new TextWheelAdapter<>(days);
    }

    private WheelAdapter<String, RVHolder<String>> getMonthAdapter(int maxValue) {
        List<String> month = new ArrayList<>();
        for (int i = 0; i < maxValue; i++) {
            month.add(String.format("%02d", i + 1));
        }
        return new TextWheelAdapter<>(month);
    }

    /**
     * Labels run from min to min+maxValue-1, padded to four digits.
     */
    private WheelAdapter<String, RVHolder<String>> getYearAdapter(int min, int maxValue) {
        List<String> year = new ArrayList<>();
        for (int i = 0; i < maxValue; i++) {
            year.add(String.format("%04d", min + i));
        }
        return new TextWheelAdapter<>(year);
    }

    private void setTextSizeColor() {
        wv_year.selectedTextSize = 18;
        wv_month.selectedTextSize = 18;
        wv_day.selectedTextSize = 18;
        int selectedTextColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_year.selectedTextColor = selectedTextColor;
        wv_month.selectedTextColor = selectedTextColor;
        wv_day.selectedTextColor = selectedTextColor;
        int normalTextColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_year.normalTextColor = normalTextColor;
        wv_month.normalTextColor = normalTextColor;
        wv_day.normalTextColor = normalTextColor;
    }

    /**
     * Turns the zero-based wheel index back into a day of the month.
     */
    public int getDay() {
        return wv_day.getSelect() + 1;
    }

    /**
     * Zero-based like Calendar.MONTH: 0 is January and 11 is December.
     */
    public int getMonth() {
        return wv_month.getSelect();
    }

    public int getYear() {
        return wv_year.getSelect() + yearStart;
    }

    public void setCanDrawLine(boolean is) {
        wv_year.setDrawDivider(is);
        wv_month.setDrawDivider(is);
        wv_day.setDrawDivider(is);
    }

    public void setCyclic(boolean is) {
        wv_year.infinite = is;
        wv_month.infinite = is;
        wv_day.infinite = is;
    }

    /**
     * Expects a zero-based month and a one-based day. The year becomes an offset from yearStart,
     * so a year before yearStart gives a negative index.
     */
    public DatePickDialog setDate(int year, int month, int day) {
        wv_year.setSelect(year - yearStart);
        wv_month.setSelect(month);
        wv_day.setSelect(day - 1);
        return this;
    }

    public void setItemsColor(int color) {
        wv_year.normalTextColor = color;
        wv_month.normalTextColor = color;
        wv_day.normalTextColor = color;
    }

    public DatePickDialog setPositiveListener(OnClickListener onClickListener) {
        this.positiveListener = onClickListener;
        return this;
    }

    public void setValueColor(int color) {
        wv_year.selectedTextColor = color;
        wv_month.selectedTextColor = color;
        wv_day.selectedTextColor = color;
    }

    public interface OnClickListener {
        void onClick(DatePickDialog dialog, int which);
    }
}
