// Stand-in for haibin CalendarView's CalendarLayout (com.haibin.calendarview), written from the app's callers: the
// app only uses its CalendarScrollView interface, which a list below the calendar implements to say whether it is
// scrolled to its top. The layout itself stacks its children vertically.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    /** Implemented by the content under the calendar. */
    public interface CalendarScrollView {
        /** True when the content is scrolled to its top. */
        boolean isScrollToTop();
    }

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
