// Stand-in for haibin CalendarView (com.haibin.calendarview): the pager of month pages, written from the app's
// callers; each page is an instance of the MonthView subclass given to CalendarView.setMonthView.
package com.haibin.calendarview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class MonthViewPager extends ViewPager {

    private final CalendarViewDelegate mDelegate;
    private final CalendarView mCalendarView;

    MonthViewPager(Context context, CalendarViewDelegate delegate, CalendarView calendarView) {
        super(context);
        mDelegate = delegate;
        mCalendarView = calendarView;
        setAdapter(new MonthAdapter());
        setCurrentItem(delegate.monthIndex(delegate.selected.getYear(), delegate.selected.getMonth()), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCalendarView.onMonthPageSelected(position);
            }
        });
    }

    /** Redraws the pages that exist (after a new selection, scheme map or page class). */
    void refreshPages(boolean rebuild) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MonthView) {
                MonthView page = (MonthView) child;
                if (rebuild) {
                    page.setMonth(page.mYear, page.mMonth);
                }
                page.refreshSchemes();
            }
        }
    }

    void recreatePages() {
        int current = getCurrentItem();
        setAdapter(new MonthAdapter());
        setCurrentItem(current, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mDelegate.itemHeight * 6, MeasureSpec.EXACTLY));
    }

    private class MonthAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDelegate.monthCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MonthView page = newPage(container.getContext());
            page.setup(mDelegate, mCalendarView);
            page.setMonth(mDelegate.yearOfMonthIndex(position), mDelegate.monthOfMonthIndex(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private MonthView newPage(Context context) {
        // This stub throws when setMonthView was never called, whereas the library falls back to
        // its own default month view class when none is given.
        if (mDelegate.monthViewClass == null) {
            throw new IllegalStateException("CalendarView.setMonthView was not called");
        }
        try {
            Constructor<?> constructor = mDelegate.monthViewClass.getConstructor(Context.class);
            return (MonthView) constructor.newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + mDelegate.monthViewClass, e);
        }
    }
}
