/*
 * Adds swipe-to-go-back to every NfcBaseActivity subclass by forwarding onCreate, onPostCreate and
 * onDestroy to SwipeBackHelper, each after the superclass call.
 */
package com.dalbevik.patrol.nfc;

import android.os.Bundle;

import com.dalbevik.libs.utils.ImageUtils;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeBackPage;

/**
 * @Description: 支持右滑返回的BaseActivity
 */
public abstract class SwipeBackBaseActivity extends NfcBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);
        // The page can only be fetched and configured after SwipeBackHelper.onCreate has set it
        // up; a swipe must begin within 20 dp of the edge, and related-page movement uses a 90 dp
        // offset.
        SwipeBackPage swipeBackHelper = SwipeBackHelper.getCurrentPage(this);
        swipeBackHelper.setSwipeEdge(ImageUtils.dpToPx(20));
        swipeBackHelper.setSwipeRelateEnable(true);
        swipeBackHelper.setSwipeRelateOffset(ImageUtils.dpToPx(90));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

}
