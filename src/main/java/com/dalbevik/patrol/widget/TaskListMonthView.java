/*
 * Draws each cell of a month page for the haibin CalendarView library. The selected day gets a
 * filled circle, days with a scheme get a small dot below centre, and the label is the value of
 * calendar.getDay() or, for the current date, a localized today string. onPreviewHook sizes the circle
 * from the cell before drawing, and onDrawText reuses that radius to place the dot. onDrawScheme
 * is empty, so the dot comes only from onDrawText.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateUtils;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.dalbevik.libs.utils.ImageUtils;
import com.dalbevik.patrol.test.R;

public class TaskListMonthView extends MonthView {

    /**
     * 圆点半径
     */
    private int scheme_radius = ImageUtils.dpToPx(2);

    /**
     * 选中圆的半径
     */
    private int mRadius;

    public TaskListMonthView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        // Two fifths of the smaller cell side, with the division done first in integers. A 100×60
        // cell gives 60/5*2 = 24 px.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // x and y are the cell's top-left corner, so adding half the cell size centres the circle
        // in its cell.
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int radius = scheme_radius;
        {
            String text = String.valueOf(calendar.getDay());
            if (DateUtils.isToday(calendar.getTimeInMillis())) {
                text = getContext().getString(R.string.today);
            }
            if (isSelected) {
                canvas.drawText(text, cx, mTextBaseLine + y, mSelectTextPaint);
                if (hasScheme) {
                    // The dot sits four fifths of mRadius below the centre: with mRadius 24 that
                    // is 24/5*4 = 16 px. It is drawn with the selected text paint so it matches
                    // the label on the circle.
                    canvas.drawCircle(cx, y + mItemHeight / 2 + mRadius / 5 * 4, radius, mSelectTextPaint);
                }
            } else if (hasScheme) {
                // The paint is picked by calendar.isCurrentDay() first, then by calendar.isCurrentMonth(), and the scheme
                // text paint is used only in this branch.
                canvas.drawText(text, cx, mTextBaseLine + y, calendar.isCurrentDay() ? mCurDayTextPaint :
                        calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
                canvas.drawCircle(cx, y + mItemHeight / 2 + mRadius / 5 * 4, radius, mSchemePaint);
            } else {
                canvas.drawText(text, cx, mTextBaseLine + y, calendar.isCurrentDay() ? mCurDayTextPaint :
                        calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            }
        }
    }
}
