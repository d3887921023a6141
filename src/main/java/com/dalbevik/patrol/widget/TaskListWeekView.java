/*
 * The week-strip counterpart of TaskListMonthView. It draws one row of cells with a selection
 * circle, a scheme dot and a day label that becomes the today string for the current date. Because
 * there is only one row, every vertical position is measured from the top of the view rather than
 * from a row y. onPreviewHook sets the radius that both the circle and the dot offset depend on.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateUtils;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.patrol.test.R;

public class TaskListWeekView extends WeekView {

    /**
     * 圆点半径
     */
    private int scheme_radius = ImageUtils.dpToPx(2);

    /**
     * 选中圆的半径
     */
    private int mRadius;

    public TaskListWeekView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        // Two fifths of the smaller cell side, computed with integer division: a 90×60 cell gives
        // 60/5*2 = 24 px.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        int cx = x + mItemWidth / 2;
        // There is a single row, so the vertical centre is half the cell height with no row
        // offset.
        int cy = mItemHeight / 2;
        canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int top = 0;
        int radius = scheme_radius;
        {
            String text = String.valueOf(calendar.getDay());
            if (DateUtils.isToday(calendar.getTimeInMillis())) {
                text = getContext().getString(R.string.today);
            }
            if (isSelected) {
                canvas.drawText(text, cx, mTextBaseLine + top, mSelectTextPaint);
                if (hasScheme) {
                    // The dot sits mRadius*4/5 below the centre, in integers: with mRadius 24 it
                    // is 16 px down.
                    canvas.drawCircle(cx, mItemHeight / 2 + mRadius / 5 * 4, radius, mSelectTextPaint);
                }
            } else if (hasScheme) {
                canvas.drawText(text, cx, mTextBaseLine + top, calendar.isCurrentDay() ? this.mCurDayTextPaint :
                        calendar.isCurrentMonth() ? this.mSchemeTextPaint : this.mOtherMonthTextPaint);
                canvas.drawCircle(cx, mItemHeight / 2 + mRadius / 5 * 4, radius, mSchemePaint);
            } else {
                // When calendar.isCurrentDay() is false, calendar.isCurrentMonth() chooses between
                // mCurMonthTextPaint and mOtherMonthTextPaint for plain days.
                canvas.drawText(text, cx, mTextBaseLine + top,
                        calendar.isCurrentDay() ? this.mCurDayTextPaint : calendar.isCurrentMonth() ? this.mCurMonthTextPaint : this.mOtherMonthTextPaint);
            }
        }
    }
}
