// Stand-in for haibin CalendarView's WeekView (com.haibin.calendarview), written from the app's callers: a one-week
// strip; the app's subclass draws each day through onDrawSelected / onDrawScheme / onDrawText.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class WeekView extends BaseView {

    int mWeekIndex;

    public WeekView(Context context) {
        super(context);
    }

    void setWeek(int weekIndex) {
        mWeekIndex = weekIndex;
        mItems = mDelegate.weekItems(weekIndex);
        invalidate();
    }

    @Override
    int rowCount() {
        return 1;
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
            boolean drawMark = !isSelected || onDrawSelected(canvas, calendar, x, true);
            if (drawMark) {
                onDrawScheme(canvas, calendar, x);
            }
        } else if (isSelected) {
            onDrawSelected(canvas, calendar, x, false);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }

    /** Draws the selection of a day; return true to have the scheme mark drawn over it too. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);
}
