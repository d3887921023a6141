/*
 * A dialog with five wheels (year, month, day, hour, minute) for picking a date and time to the
 * minute. Each wheel's selected index maps to a value: the year is the index plus yearStart, the
 * month is the zero-based Calendar month, the day is the index plus 1, and the hour and minute
 * equal the index. setMillis fills all adapters and sets the selections, and the constructor calls
 * it with the current time after styling. The year and month listeners rebuild the day wheel so it
 * matches the chosen month's length. getTimeInMillis reassembles the selections, and the confirm
 * button dismisses unless the listener returns false.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.dialog.OnConfirmListener;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.patrol.test.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 时间选择对话框
 */
public class DateTimePickDialog extends BaseDialog {

    private WheelRecyclerView wv_year;// 年
    private WheelRecyclerView wv_month;// 月
    private WheelRecyclerView wv_day;// 日
    private WheelRecyclerView wv_hour;// 小时
    private WheelRecyclerView wv_minute;// 分钟
    /**
     * First year on the year wheel, which is index 0. Times before it are clamped to it in
     * setMillis.
     */
    private int yearStart = 2000;
    private OnConfirmListener<DateTimePickDialog> positiveListener;
    private TextView tv_title;

    public DateTimePickDialog(Context context) {
        super(context);

        // Adds 20dp of horizontal padding to the window's decor view, so the dialog does not touch
        // the screen edges.
        int padding = dp2px(20);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.getDecorView().setPadding(padding, 0, padding, 0);
        }
        setContentView(R.layout.dialog_date_time_pick);
        tv_title = (TextView) getView(R.id.tv_title);
        wv_year = (WheelRecyclerView) getView(R.id.wv_dialog_year);
        // Recomputes the number of days for the selected year and month, and clamps the day
        // selection. For example, if index 30 (the 31st) is selected and the new month has 30
        // days, maxDays is 30 and the selection becomes 29.
        wv_year.setOnItemSelectListener(index -> {

            final Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.YEAR, yearStart + wv_year.getSelect());
            c.set(Calendar.MONTH, wv_month.getSelect());
            int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int pickDay = wv_day.getSelect();
            if (pickDay >= maxDays)
                pickDay = maxDays - 1;
            wv_day.setAdapter(getDayAdapter(maxDays));
            wv_day.setSelect(pickDay);

        });
        wv_month = (WheelRecyclerView) getView(R.id.wv_dialog_month);
        // Same recalculation as the year wheel, because a change of month also changes the number
        // of days.
        wv_month.setOnItemSelectListener(index -> {

            final Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.YEAR, yearStart + wv_year.getSelect());
            c.set(Calendar.MONTH, wv_month.getSelect());
            int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            int pickDay = wv_day.getSelect();
            if (pickDay >= maxDays)
                pickDay = maxDays - 1;
            wv_day.setAdapter(getDayAdapter(maxDays));
            wv_day.setSelect(pickDay);

        });
        wv_day = (WheelRecyclerView) getView(R.id.wv_dialog_day);
        wv_hour = (WheelRecyclerView) getView(R.id.wv_dialog_hour);
        wv_minute = (WheelRecyclerView) getView(R.id.wv_dialog_minute);

        // Order matters here: setValueColor and setItemsColor run after setTextSizeColor, so the
        // values they set override the colors assigned there.
        setTextSizeColor();
        setTextGravity();
        setCyclic(true);
        setCanDrawLine(false);
        setValueColor(ContextCompat.getColor(context, R.color.top_bar_bg));
        setItemsColor(ContextCompat.getColor(context, R.color.text_hint));
        // The adapters are filled only here and in the day rebuilds, so the wheels start populated
        // at the current time.
        setMillis(System.currentTimeMillis());

        getView(R.id.btn_dialog_left).setOnClickListener(v -> dismiss());
        // With no listener the dialog just closes. Otherwise it closes only when onConfirm returns
        // true, which lets the caller keep it open.
        getView(R.id.btn_dialog_right).setOnClickListener(v -> {
            if (positiveListener == null || positiveListener.onConfirm(this))
                dismiss();
        });

    }


    /**
     * Labels from 00 to size-1, so index equals value. Used for hours (00–23) and minutes (00–59).
     */
    private WheelAdapter<String, RVHolder<String>> getAdapter(int size) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            values.add(String.format("%02d", i));
        }
        return new TextWheelAdapter<>(values);
    }

    /**
     * Labels from 01 to maxDay, which is why getDay adds 1 to the index.
     */
    private WheelAdapter<String, RVHolder<String>> getDayAdapter(int maxDay) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < maxDay; i++) {
            values.add(String.format("%02d", i + 1));
        }
        return new TextWheelAdapter<>(values);
    }

    /**
     * Shows 01–12 while the index stays 0–11, matching Calendar.MONTH.
     */
    private WheelAdapter<String, RVHolder<String>> getMonthAdapter(int maxMonth) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < maxMonth; i++) {
            values.add(String.format("%02d", i + 1));
        }
        return new TextWheelAdapter<>(values);
    }

    /**
     * Four-digit year labels from minYear to minYear+size-1. getYear relies on the index offset
     * from yearStart.
     */
    private WheelAdapter<String, RVHolder<String>> getYearAdapter(int minYear, int size) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            values.add(String.format("%04d", minYear + i));
        }
        return new TextWheelAdapter<>(values);
    }

    private void setTextGravity() {

    }

    /**
     * 设置选择的文字颜色、大小和其他属性
     */
    private void setTextSizeColor() {

        wv_year.normalTextSize = wv_year.selectedTextSize = 18.0F;
        wv_month.normalTextSize = wv_month.selectedTextSize = 18.0F;
        wv_day.normalTextSize = wv_day.selectedTextSize = 18.0F;
        wv_hour.normalTextSize = wv_hour.selectedTextSize = 18.0F;
        wv_minute.normalTextSize = wv_minute.selectedTextSize = 18.0F;

        int valueColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wv_year.selectedTextColor = valueColor;
        wv_month.selectedTextColor = valueColor;
        wv_day.selectedTextColor = valueColor;
        wv_hour.selectedTextColor = valueColor;
        wv_minute.selectedTextColor = valueColor;

        int itemColor = ContextCompat.getColor(getContext(), R.color.text_hint);
        wv_year.normalTextColor = itemColor;
        wv_month.normalTextColor = itemColor;
        wv_day.normalTextColor = itemColor;
        wv_hour.normalTextColor = itemColor;
        wv_minute.normalTextColor = itemColor;
    }

    /**
     * Converts the zero-based wheel index back to a day of the month.
     */
    public int getDay() {
        return wv_day.getSelect() + 1;
    }

    public int getHour() {
        return wv_hour.getSelect();
    }

    public int getMinute() {
        return wv_minute.getSelect();
    }

    /**
     * Returns the zero-based index (label 03 gives 2), which is what Calendar.MONTH expects in
     * getTimeInMillis.
     */
    public int getMonth() {
        return wv_month.getSelect();
    }

    /**
     * Builds the time in the default time zone from the wheel values, with seconds and
     * milliseconds zeroed. The result is therefore always on a whole minute.
     */
    public long getTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, getYear());
        calendar.set(Calendar.MONTH, getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, getDay());
        calendar.set(Calendar.HOUR_OF_DAY, getHour());
        calendar.set(Calendar.MINUTE, getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        return wv_year.getSelect() + yearStart;
    }

    /**
     * 设置文字线可见
     */
    public void setCanDrawLine(boolean canDraw) {
        wv_year.setDrawDivider(canDraw);
        wv_month.setDrawDivider(canDraw);
        wv_day.setDrawDivider(canDraw);
        wv_hour.setDrawDivider(canDraw);
        wv_minute.setDrawDivider(canDraw);
    }

    public void setCyclic(boolean cyclic) {
        wv_year.infinite = cyclic;
        wv_month.infinite = cyclic;
        wv_day.infinite = cyclic;
        wv_hour.infinite = cyclic;
        wv_minute.infinite = cyclic;
    }

    /**
     * 设置非中间文字颜色
     */
    public void setItemsColor(@ColorInt int color) {
        wv_year.normalTextColor = color;
        wv_month.normalTextColor = color;
        wv_day.normalTextColor = color;
        wv_hour.normalTextColor = color;
        wv_minute.normalTextColor = color;
    }


    /**
     * Fills and selects every wheel from the given time, so it can be called again to reset the
     * dialog.
     */
    public DateTimePickDialog setMillis(long millis) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Taken from the given month, so the day wheel initially matches it.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The wheel always covers yearStart up to 99 years past the given year. For example, a
        // year 25 past yearStart gives size 125, and an earlier year keeps size 100.
        int yearSize = 100;
        if (year > yearStart) {
            yearSize += year - yearStart;
        }
        wv_year.setAdapter(getYearAdapter(yearStart, yearSize));
        wv_month.setAdapter(getMonthAdapter(12));
        wv_day.setAdapter(getDayAdapter(maxDay));
        wv_hour.setAdapter(getAdapter(24));
        wv_minute.setAdapter(getAdapter(60));

        // Clamps after sizing so the year index is never negative. Month, day and time still come
        // from the original value.
        if (year < yearStart) {
            year = yearStart;
        }

        wv_year.setSelect(year - yearStart);
        wv_month.setSelect(month);
        wv_day.setSelect(day - 1);
        wv_hour.setSelect(hour);
        wv_minute.setSelect(minute);

        return this;
    }

    /**
     * 设置右按钮监听
     */
    public DateTimePickDialog setPositiveListener(OnConfirmListener<DateTimePickDialog> positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * 设置选中项文字颜色
     */
    public void setValueColor(@ColorInt int color) {


        wv_year.selectedTextColor = color;
        wv_month.selectedTextColor = color;
        wv_day.selectedTextColor = color;
        wv_hour.selectedTextColor = color;
        wv_minute.selectedTextColor = color;

    }
}
