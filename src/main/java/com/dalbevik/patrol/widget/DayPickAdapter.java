/*
 * An adapter for a month calendar grid, shown monthOffset months away from the current month, with
 * one cell per day in weeks that start on Monday. Each cell computes its local-midnight millis
 * when bound and is highlighted when that value equals pickDayMillis exactly. Clicks go first to
 * the intercept listener, then to the change listener, then update the selection. setDayMillis and
 * addMonthOffset move the displayed month, and every change redraws the whole grid.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.flyco.roundview.RoundTextView;
import com.flyco.roundview.RoundViewDelegate;
import com.dalbevik.libs.base.RVHolder;
import com.dalbevik.libs.utils.DateUtils2;
import com.dalbevik.patrol.test.R;

import java.util.Calendar;

/**
 * 选择日期
 */
public class DayPickAdapter extends RecyclerView.Adapter<DayPickAdapter.DayHolder> {
    /**
     * Must be local midnight to match a cell. It is 0 when the selection has been cleared by
     * reverting.
     */
    private long pickDayMillis;//选中的天的时间
    /**
     * Number of months from the current month: 0 is this month and -1 is the previous one.
     */
    private int monthOffset;
    private OnDayChangeListener changeListener;
    private OnDayInterceptListener interceptListener;
    private boolean canRevert = false;//是否可取消选择

    public interface OnDayChangeListener {
        boolean onChange(long dayMillis, boolean isSelected);
    }

    public interface OnDayInterceptListener {
        //拦截选中或取消选中的处理，返回true表示已处理
        boolean intercept(long dayMillis, boolean isSelected);
    }

    public void setOnDayChangeListener(OnDayChangeListener onCalendarChangeListener) {
        this.changeListener = onCalendarChangeListener;
    }

    public void setOnDayInterceptListener(OnDayInterceptListener onCalendarInterceptListener) {
        this.interceptListener = onCalendarInterceptListener;
    }

    public int getMonthOffset() {
        return monthOffset;
    }

    public long getPickDayMillis() {
        return pickDayMillis;
    }

    /**
     * Same value returns without redrawing. A value of 0 shows the current month with nothing
     * selected. Otherwise the offset is yearDiff*12+monthDiff: from month index 1 to month index
     * 10 a year later, this is 12+9=21. The caller should pass midnight for the day to be
     * highlighted.
     */
    public void setDayMillis(long dayMillis) {
        if (pickDayMillis == dayMillis) {
            //日期没有变
            return;
        }
        if (dayMillis == 0) {
            monthOffset = 0;
        } else {
            final Calendar currCalendar = Calendar.getInstance();
            final int currYear = currCalendar.get(Calendar.YEAR);
            final int currMonth = currCalendar.get(Calendar.MONTH);
            currCalendar.setTimeInMillis(dayMillis);
            final int row = currCalendar.get(Calendar.YEAR) - currYear;
            final int col = currCalendar.get(Calendar.MONTH) - currMonth;
            monthOffset = row * 12 + col;
        }

        pickDayMillis = dayMillis;
        notifyDataSetChanged();
    }

    /**
     * Shifts the visible month and keeps the selection, returning the new offset.
     */
    public int addMonthOffset(int offset) {
        monthOffset += offset;
        notifyDataSetChanged();
        return monthOffset;
    }

    /**
     * 设置是否可取消选择
     */
    public void setRevert(boolean canRevert) {
        this.canRevert = canRevert;
    }

    /**
     * Preselects today at local midnight.
     */
    public DayPickAdapter() {
        Calendar currCalendar = Calendar.getInstance();
        currCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currCalendar.set(Calendar.MINUTE, 0);
        currCalendar.set(Calendar.SECOND, 0);
        currCalendar.set(Calendar.MILLISECOND, 0);
        pickDayMillis = currCalendar.getTimeInMillis();
    }

    @NonNull
    @Override
    public DayHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_calendar, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DayHolder holder, int position) {
        holder.bind();
    }

    /**
     * Counts whole Monday-first weeks of the target month times 7. A month spanning 6 weeks gives
     * 42 cells.
     */
    @Override
    public int getItemCount() {
        final Calendar currCalendar = Calendar.getInstance();
        currCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        currCalendar.setMinimalDaysInFirstWeek(1);
        currCalendar.add(Calendar.MONTH, monthOffset);
        return currCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH) * 7;
    }

    class DayHolder extends RVHolder<Integer> implements View.OnClickListener {
        private RoundTextView tv_day;
        long dayMillis;//本项对应的时间

        DayHolder(View itemView) {
            super(itemView);
            tv_day = (RoundTextView) getView(R.id.tv_day);
            getView(R.id.iv_status).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bind() {
            Context context = itemView.getContext();
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MONTH, monthOffset);
            final int month = calendar.get(Calendar.MONTH);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.add(Calendar.DATE, getAdapterPosition());

            dayMillis = calendar.getTimeInMillis();
            boolean isCurrentMonth = (calendar.get(Calendar.MONTH) == month);

            if (DateUtils.isToday(dayMillis)) {
                tv_day.setText(context.getString(R.string.today));
            } else {
                tv_day.setText(DateUtils2.format(dayMillis, "d"));
            }

            RoundViewDelegate delegate = tv_day.getDelegate();
            if (dayMillis == pickDayMillis) {
                delegate.setBackgroundColor(ContextCompat.getColor(context, R.color.top_bar_bg));
                tv_day.setTextColor(0xFFFFFFFF);
            } else {
                delegate.setBackgroundColor(0xFFFFFFFF);
                if (isCurrentMonth) {
                    tv_day.setTextColor(ContextCompat.getColor(context, R.color.text_enable));
                } else {
                    tv_day.setTextColor(ContextCompat.getColor(context, R.color.text_99));
                }
            }
        }

        @Override
        public void onClick(View v) {
            boolean selected = (pickDayMillis == dayMillis);//是否是已选项
            if (selected && !canRevert) {//当已选且不可取消时，直接退出
                return;
            }
            if (interceptListener != null) {
                if (interceptListener.intercept(dayMillis, selected)) {
                    return;
                }
            }
            if (changeListener != null) {
                changeListener.onChange(dayMillis, selected);
            }

            pickDayMillis = (canRevert && selected) ? 0 : dayMillis;
            notifyDataSetChanged();
        }
    }
}
