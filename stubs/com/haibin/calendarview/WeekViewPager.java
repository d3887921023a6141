// Stand-in for haibin CalendarView (com.haibin.calendarview): the pager of week strips, written from the app's
// callers; each page is an instance of the WeekView subclass given to CalendarView.setWeekView.
package com.haibin.calendarview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class WeekViewPager extends ViewPager {

    private final CalendarViewDelegate mDelegate;
    private final CalendarView mCalendarView;

    WeekViewPager(Context context, CalendarViewDelegate delegate, CalendarView calendarView) {
        super(context);
        mDelegate = delegate;
        mCalendarView = calendarView;
        setAdapter(new WeekAdapter());
        setCurrentItem(delegate.weekIndex(delegate.selected), false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCalendarView.onWeekPageSelected(position);
            }
        });
    }

    /** Redraws the pages that exist (after a new selection, scheme map or page class). */
    void refreshPages(boolean rebuild) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WeekView) {
                WeekView page = (WeekView) child;
                if (rebuild) {
                    page.setWeek(page.mWeekIndex);
                }
                page.refreshSchemes();
            }
        }
    }

    void recreatePages() {
        int current = getCurrentItem();
        setAdapter(new WeekAdapter());
        setCurrentItem(current, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mDelegate.itemHeight, MeasureSpec.EXACTLY));
    }

    private class WeekAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mDelegate.weekCount();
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
            WeekView page = newPage(container.getContext());
            page.setup(mDelegate, mCalendarView);
            page.setWeek(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    private WeekView newPage(Context context) {
        // This stub throws when setWeekView was never called, whereas the library falls back to
        // its own default week view class when none is given.
        if (mDelegate.weekViewClass == null) {
            throw new IllegalStateException("CalendarView.setWeekView was not called");
        }
        try {
            Constructor<?> constructor = mDelegate.weekViewClass.getConstructor(Context.class);
            return (WeekView) constructor.newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + mDelegate.weekViewClass, e);
        }
    }
}
