/*
 * Wraps WeekPickAdapter in a dialog with a seven-column grid, previous and next month arrows, and
 * a yyyy-MM header. The adapter owns the month offset and the picked week. The dialog only
 * forwards arrow clicks and setDayMillis to it, then rebuilds the header from today plus that
 * offset. The week-change listener goes straight to the adapter, which decides on each tap whether
 * the selection moves.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.test.R;

import java.util.Calendar;

public class WeekPickDialog extends BaseDialog implements View.OnClickListener {

    private WeekPickAdapter weekPickAdapter;
    private TextView tv_date;

    public WeekPickDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_calendar_week_pick);

        tv_date = getView(R.id.tv_date);
        ImageView iv_pre_month = getView(R.id.iv_pre_month);
        ImageView iv_next_month = getView(R.id.iv_next_month);
        iv_pre_month.setOnClickListener(this);
        iv_next_month.setOnClickListener(this);

        RecyclerView rv_calendar = getView(R.id.rv_calendar);
        // Seven columns make each grid row one Monday-to-Sunday week, which matches the adapter's
        // mapping from position to day.
        rv_calendar.setLayoutManager(new GridLayoutManager(context, 7));

        weekPickAdapter = new WeekPickAdapter();
        rv_calendar.setAdapter(weekPickAdapter);
    }

    @Override
    public void onClick(View v) {
        // Ignores rapid repeated taps, as judged by RepeatCallFilter.
        if (RepeatCallFilter.isRepeatedCall(v)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_pre_month) {
            weekPickAdapter.preMonth();
            Calendar calendar = Calendar.getInstance();
            // The header month is today plus the offset; an offset of -1 shows the month before
            // the current one and crosses into the previous year when needed.
            calendar.add(Calendar.MONTH, weekPickAdapter.getMonthOffset());
            long time = calendar.getTimeInMillis();
            String yearMonth = DateUtils2.formatTime(time, "yyyy-MM");
            tv_date.setText(yearMonth);
        } else if (id == R.id.iv_next_month) {
            weekPickAdapter.nextMonth();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, weekPickAdapter.getMonthOffset());
            long time = calendar.getTimeInMillis();
            String yearMonth = DateUtils2.formatTime(time, "yyyy-MM");
            tv_date.setText(yearMonth);
        }
    }

    public void setDayMillis(long dayMillis) {
        // The adapter may move the offset to the day's month, or leave it alone if the day is
        // already in the picked week; the header is refreshed either way.
        weekPickAdapter.setDayMillis(dayMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, weekPickAdapter.getMonthOffset());
        long time = calendar.getTimeInMillis();
        String yearMonth = DateUtils2.formatTime(time, "yyyy-MM");
        tv_date.setText(yearMonth);
    }

    public void setOnWeekChangeListener(WeekPickAdapter.OnWeekChangeListener listener) {
        weekPickAdapter.setOnWeekChangeListener(listener);
    }
}
