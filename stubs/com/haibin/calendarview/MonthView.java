// Stand-in for haibin CalendarView's MonthView (com.haibin.calendarview), written from the app's callers: a month
// page of 6 weeks; the app's subclass draws each day through onDrawSelected / onDrawScheme / onDrawText.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class MonthView extends BaseView {

    int mYear;
    int mMonth;

    public MonthView(Context context) {
        super(context);
    }

    void setMonth(int year, int month) {
        mYear = year;
        mMonth = month;
        mItems = mDelegate.monthItems(year, month);
        invalidate();
    }

    @Override
    int rowCount() {
        return 6;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPage(canvas);
    }

    @Override
    void drawDay(Canvas canvas, Calendar calendar, int x, int y) {
        boolean hasScheme = calendar.hasScheme();
        boolean isSelected = isSelected(calendar);
        if (hasScheme) {
            // A selected day draws its mark only when onDrawSelected returns true.
            boolean drawMark = !isSelected || onDrawSelected(canvas, calendar, x, y, true);
            if (drawMark) {
                onDrawScheme(canvas, calendar, x, y);
            }
        } else if (isSelected) {
            onDrawSelected(canvas, calendar, x, y, false);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }

    /** Draws the selection of a day; return true to have the scheme mark drawn over it too. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                       boolean isSelected);
}
