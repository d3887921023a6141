// Stand-in for haibin CalendarView (com.haibin.calendarview): what month and week pages share, written from the
// app's callers: the cell size, the paints the app's MonthView/WeekView subclasses draw with, the days of the page,
// and picking a day with a tap.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class BaseView extends View {

    CalendarViewDelegate mDelegate;
    /** The days of this page, row by row. */
    List<Calendar> mItems;
    CalendarView mCalendarView;

    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mSelectedPaint = new Paint();
    protected Paint mSchemePaint = new Paint();

    protected int mItemWidth;
    protected int mItemHeight;
    /** Baseline of a day's text, from the top of its cell. */
    protected float mTextBaseLine;

    private float downX;
    private float downY;
    private boolean isClick;

    public BaseView(Context context) {
        super(context);
    }

    void setup(CalendarViewDelegate delegate, CalendarView calendarView) {
        mDelegate = delegate;
        mCalendarView = calendarView;
        initTextPaint(mCurMonthTextPaint, delegate.curMonthTextColor);
        initTextPaint(mOtherMonthTextPaint, delegate.otherMonthTextColor);
        initTextPaint(mSchemeTextPaint, delegate.schemeTextColor);
        initTextPaint(mSelectTextPaint, delegate.selectedTextColor);
        initTextPaint(mCurDayTextPaint, delegate.curDayTextColor);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(delegate.selectedThemeColor);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(delegate.schemeThemeColor);
        mItemHeight = delegate.itemHeight;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
    }

    private void initTextPaint(Paint paint, int color) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(mDelegate.dayTextSize);
    }

    /** Called before each drawing pass, after the cell size is known. */
    protected void onPreviewHook() {
    }

    /** Number of rows of days on this page. */
    abstract int rowCount();

    void updateItemWidth() {
        mItemWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 7;
    }

    /** Refreshes the scheme marks from the delegate and redraws. */
    void refreshSchemes() {
        if (mItems != null) {
            for (Calendar day : mItems) {
                mDelegate.mergeScheme(day);
            }
        }
        invalidate();
    }

    /** Draws one day through the subclass: mark or selection first, then the text. */
    abstract void drawDay(android.graphics.Canvas canvas, Calendar calendar, int x, int y);

    void drawPage(android.graphics.Canvas canvas) {
        if (mItems == null) {
            return;
        }
        updateItemWidth();
        onPreviewHook();
        for (int i = 0; i < mItems.size(); i++) {
            int x = (i % 7) * mItemWidth + getPaddingLeft();
            int y = (i / 7) * mItemHeight;
            Calendar day = mItems.get(i);
            mSchemePaint.setColor(day.getSchemeColor() != 0 ? day.getSchemeColor() : mDelegate.schemeThemeColor);
            drawDay(canvas, day, x, y);
        }
    }

    boolean isSelected(Calendar calendar) {
        return calendar.isSameDay(mDelegate.selected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mDelegate == null ? 0 : mDelegate.itemHeight * rowCount();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isClick = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isClick && (Math.abs(event.getX() - downX) > 30 || Math.abs(event.getY() - downY) > 30)) {
                    isClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isClick && mItems != null && mItemWidth > 0) {
                    int col = (int) ((event.getX() - getPaddingLeft()) / mItemWidth);
                    int row = (int) (event.getY() / mItemHeight);
                    int index = row * 7 + col;
                    if (col >= 0 && col < 7 && index >= 0 && index < mItems.size()) {
                        mCalendarView.onDayClicked(mItems.get(index));
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
