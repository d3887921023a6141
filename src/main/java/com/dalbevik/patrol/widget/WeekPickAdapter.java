/*
 * Drives a seven-column month grid in which tapping any day selects the whole Monday-to-Sunday
 * week that contains it. monthOffset counts months away from the current month and decides which
 * month every cell shows. pickWeekStartMillis and pickWeekEndMillis hold the chosen week as
 * midnight of its Monday and midnight of its Sunday. On each bind, a holder works out its own day
 * and week bounds from its adapter position. A click copies those bounds into the picked range,
 * after listener approval when a listener is set, and any change to the offset or selection
 * redraws every cell with notifyDataSetChanged.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.libs.utils.RepeatCallFilter;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.test.R;

import java.util.Calendar;

public class WeekPickAdapter extends RecyclerView.Adapter<WeekPickAdapter.WeekHolder> {

    /**
     * 0 is the current month and -1 the previous one; preMonth, nextMonth and setDayMillis change
     * it.
     */
    private int monthOffset;
    private long pickWeekStartMillis;
    private long pickWeekEndMillis;

    /**
     * Starts with the current week picked: today is moved to midnight, then to the Monday and
     * Sunday of its Monday-first week.
     */
    public WeekPickAdapter() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The first day of the week is set before DAY_OF_WEEK is moved, so Sunday lands after
        // Monday in the same week and not six days before it.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        pickWeekStartMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // The end is Sunday at 00:00; range checks are inclusive, so the Sunday cell, which is
        // also at midnight, still counts as picked.
        pickWeekEndMillis = calendar.getTimeInMillis();
    }

    @Override
    public int getItemCount() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, monthOffset);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        // The cell count is seven times the number of weeks the shown month spans under
        // Monday-first week numbering; a month spanning 5 weeks gives 35 cells.
        return 7 * calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    public int getMonthOffset() {
        return monthOffset;
    }

    public long getPickWeekEndMillis() {
        return pickWeekEndMillis;
    }

    public long getPickWeekStartMillis() {
        return pickWeekStartMillis;
    }

    /**
     * Returns the new offset so the caller can relabel its header.
     */
    public int nextMonth() {
        monthOffset++;
        notifyDataSetChanged();
        return monthOffset;
    }

    @Override
    public void onBindViewHolder(WeekHolder holder, int position) {
        holder.bind();
    }

    @Override
    public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(30)));
        textView.setGravity(Gravity.CENTER);

        return new WeekHolder(textView);
    }

    public int preMonth() {
        monthOffset--;
        notifyDataSetChanged();
        return monthOffset;
    }

    public void setDayMillis(long dayMillis) {
        // A day that is already inside the picked week changes nothing, not even the shown month.
        if (dayMillis >= pickWeekStartMillis && dayMillis <= pickWeekEndMillis) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);
        calendar.setTimeInMillis(dayMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Month distance across years: if the current month index is 2 and the target is month
        // index 10 of the previous year, the result is -12 + 10 - 2 = -4.
        monthOffset = (year - curYear) * 12 + month - curMonth;
        // Then moves the given day to the midnight Monday and Sunday of its week, the same way the
        // constructor does for today.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        pickWeekStartMillis = calendar.getTimeInMillis();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        pickWeekEndMillis = calendar.getTimeInMillis();

        notifyDataSetChanged();
    }

    private OnWeekChangeListener onWeekChangeListener;

    public void setOnWeekChangeListener(OnWeekChangeListener onWeekChangeListener) {
        this.onWeekChangeListener = onWeekChangeListener;
    }

    /**
     * Cells count from the Monday on or before the 1st of the shown month; position n is that
     * Monday plus n days.
     */
    class WeekHolder extends RVHolder<Integer> implements View.OnClickListener {

        private TextView tv_day;
        /**
         * Bounds of the week that contains this cell; bind fills them in and a click copies them
         * into the picked range.
         */
        long weekStartMillis;
        long weekEndMillis;

        WeekHolder(View itemView) {
            super(itemView);
            tv_day = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (RepeatCallFilter.isRepeatedCall(v)) {
                return;
            }
            // Tapping a day of the week that is already picked does nothing.
            if (pickWeekStartMillis == weekStartMillis) {
                return;
            }
            // Without a listener, a tap always selects the week; with one, the selection changes
            // only when onWeekChange returns true.
            if (null == onWeekChangeListener) {
                pickWeekStartMillis = weekStartMillis;
                pickWeekEndMillis = weekEndMillis;
                notifyDataSetChanged();
            } else {
                boolean select = onWeekChangeListener.onWeekChange(WeekPickAdapter.this, weekStartMillis, weekEndMillis);
                if (select) {
                    pickWeekStartMillis = weekStartMillis;
                    pickWeekEndMillis = weekEndMillis;
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void bind() {
            Context context = itemView.getContext();

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Moves to the shown month and keeps its month index for dimming the cells further
            // down.
            calendar.add(Calendar.MONTH, monthOffset);
            int curMonth = calendar.get(Calendar.MONTH);

            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // Goes to day 1, then back to the Monday of that week (possibly in the previous
            // month), then forward by the adapter position. For example, if the 1st is a
            // Wednesday, position 0 is the Monday two days earlier and position 2 is the 1st.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.add(Calendar.DAY_OF_MONTH, getAdapterPosition());
            long dayMillis = calendar.getTimeInMillis();
            int dayMonth = calendar.get(Calendar.MONTH);
            // Derives the week bounds from the cell's day. Monday is set last, so afterwards the
            // calendar holds weekStartMillis, not dayMillis.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            weekEndMillis = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            weekStartMillis = calendar.getTimeInMillis();

            if (DateUtils.isToday(dayMillis)) {
                tv_day.setText(context.getString(R.string.today));
            } else {
                tv_day.setText(DateUtils2.formatTime(dayMillis, "d"));
            }

            // Picked cells get white text on a blue band; columns 0 and 6 use left- and
            // right-rounded shapes to cap the band.
            if (dayMillis >= pickWeekStartMillis && dayMillis <= pickWeekEndMillis) {
                int textColor = Color.WHITE;
                tv_day.setTextColor(textColor);
                int position = getAdapterPosition() % 7;
                if (position == 0) {
                    itemView.setBackgroundResource(R.drawable.button_bg_blue_left_shape);
                } else if (position == 6) {
                    itemView.setBackgroundResource(R.drawable.button_bg_blue_right_shape);
                } else {
                    itemView.setBackgroundResource(R.color.top_bar_bg);
                }
            } else {
                int bgColor = Color.WHITE;
                itemView.setBackgroundColor(bgColor);

                // An unpicked cell is dimmed when its own day is in a different month from the
                // shown one, or when its day starts after the current moment. All other unpicked
                // cells use the enabled color.
                if (curMonth != dayMonth || dayMillis >= System.currentTimeMillis()) {
                    int textColor = ContextCompat.getColor(context, R.color.text_99);
                    tv_day.setTextColor(textColor);
                } else {
                    int textColor = ContextCompat.getColor(context, R.color.text_enable);
                    tv_day.setTextColor(textColor);
                }
            }
        }
    }

    /**
     * Returning true makes the tapped week the new pick; false leaves the previous week
     * highlighted.
     */
    public interface OnWeekChangeListener {
        boolean onWeekChange(WeekPickAdapter adapter, long weekStartMillis, long weekEndMillis);
    }
}
