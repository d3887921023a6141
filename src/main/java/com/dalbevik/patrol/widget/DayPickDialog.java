/*
 * Shows a month label and a seven-column day grid, and lets the user step the month forward or
 * back by one month or twelve. Day choice, highlighting and month paging live in DayPickAdapter;
 * this dialog only forwards settings to it and rewrites the "yyyy-MM" label after each step. The
 * label is always recomputed from the current time plus the offset the adapter returns. It is
 * never derived from the previously shown month.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.test.R;

import java.util.Calendar;

public class DayPickDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_date;

    private DayPickAdapter adapter;

    public DayPickDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_calendar_week_pick);

        tv_date = getView(R.id.tv_date);
        getView(R.id.tv_pre_month).setOnClickListener(this);
        getView(R.id.tv_next_month).setOnClickListener(this);
        getView(R.id.tv_pre_year).setOnClickListener(this);
        getView(R.id.tv_next_year).setOnClickListener(this);
        RecyclerView rv_calendar = getView(R.id.rv_calendar);
        // Seven columns, so each row of the grid holds seven adapter items.
        rv_calendar.setLayoutManager(new GridLayoutManager(context, 7));
        adapter = new DayPickAdapter();
        rv_calendar.setAdapter(adapter);
        // Until setDayMillis is called, the label shows the current month.
        tv_date.setText(DateUtils2.formatDate(System.currentTimeMillis(), "yyyy-MM"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_pre_month) {
            Calendar c = Calendar.getInstance();
            // The month added to now is the value addMonthOffset returns, not the step itself.
            // Pressing back twice gives a label two months earlier only if the adapter returns its
            // running total, -2 in that case.
            c.add(Calendar.MONTH, adapter.addMonthOffset(-1));
            tv_date.setText(DateUtils2.formatDate(c.getTimeInMillis(), "yyyy-MM"));
        } else if (id == R.id.tv_next_month) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, adapter.addMonthOffset(1));
            tv_date.setText(DateUtils2.formatDate(c.getTimeInMillis(), "yyyy-MM"));
        } else if (id == R.id.tv_pre_year) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, adapter.addMonthOffset(-12));
            tv_date.setText(DateUtils2.formatDate(c.getTimeInMillis(), "yyyy-MM"));
        } else if (id == R.id.tv_next_year) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, adapter.addMonthOffset(12));
            tv_date.setText(DateUtils2.formatDate(c.getTimeInMillis(), "yyyy-MM"));
        }
    }

    public void setDayMillis(long dayMillis) {
        // Zero stands for "no day chosen" and shows the current month instead of the 1970 epoch.
        if (dayMillis == 0L) {
            tv_date.setText(DateUtils2.formatDate(System.currentTimeMillis(), "yyyy-MM"));
        } else {
            tv_date.setText(DateUtils2.formatDate(dayMillis, "yyyy-MM"));
        }
        // The adapter gets the raw value, zero included, so it handles the no-day case on its own.
        adapter.setDayMillis(dayMillis);
    }

    public void setOnDayChangeListener(DayPickAdapter.OnDayChangeListener onDayChangeListener) {
        // The wrapper closes the dialog only when the caller's listener returns true. A false
        // result leaves it open for another pick. The listener is called directly, so it must not
        // be null.
        adapter.setOnDayChangeListener((millis, isSelect) -> {
            boolean b = onDayChangeListener.onChange(millis, isSelect);
            if (b) {
                dismiss();
            }
            return b;
        });
    }

    public void setOnDayInterceptListener(DayPickAdapter.OnDayInterceptListener interceptListener) {
        adapter.setOnDayInterceptListener(interceptListener);
    }

    public void setRevert(boolean isRevert) {
        adapter.setRevert(isRevert);
    }
}
