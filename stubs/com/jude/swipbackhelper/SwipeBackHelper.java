// Stand-in for SwipeBackHelper's SwipeBackHelper (com.jude.swipbackhelper), written from the app's callers: keeps one
// SwipeBackPage per open activity, in the order they were created, so a swipe on one can move the one below.
package com.jude.swipbackhelper;

import android.app.Activity;

import java.util.ArrayList;

public final class SwipeBackHelper {

    private static final ArrayList<SwipeBackPage> pageStack = new ArrayList<>();

    private SwipeBackHelper() {
    }

    /** Call from the activity's onCreate, after super.onCreate. */
    public static void onCreate(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            pageStack.add(new SwipeBackPage(activity));
        }
    }

    /** Call from onPostCreate: wraps the activity's content so it can be swiped away. */
    public static void onPostCreate(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            page.onPostCreate();
        }
    }

    /** Call from onDestroy. */
    public static void onDestroy(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page != null) {
            pageStack.remove(page);
            page.onDestroy();
        }
    }

    /** The page of an activity that went through onCreate. */
    public static SwipeBackPage getCurrentPage(Activity activity) {
        SwipeBackPage page = findPage(activity);
        if (page == null) {
            throw new RuntimeException("SwipeBackHelper.onCreate(activity) was not called for " + activity);
        }
        return page;
    }

    /** The page created just before this one, if it is still open. */
    static SwipeBackPage getPrePage(SwipeBackPage page) {
        int index = pageStack.indexOf(page);
        return index > 0 ? pageStack.get(index - 1) : null;
    }

    private static SwipeBackPage findPage(Activity activity) {
        for (SwipeBackPage page : pageStack) {
            if (page.activity == activity) {
                return page;
            }
        }
        return null;
    }
}
