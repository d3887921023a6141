/*
 * BaseActivity with swipe-to-go-back added: onCreate, onPostCreate and onDestroy are each
 * forwarded to SwipeBackHelper, and onCreate configures the current page's swipe edge and relate
 * offset.
 */
package com.dalbevik.libs.base;

import android.os.Bundle;

import com.dalbevik.libs.utils.ImageUtils;
import com.jude.swipbackhelper.SwipeBackHelper;
import com.jude.swipbackhelper.SwipeBackPage;

/**
 * 当不需要Ios风格的滑动关闭Activity时，可直接让目标Activity继承BaseActivity，否则继承自本类
 */


public class SwipeBackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeBackHelper.onCreate(this);
        // The page is read after SwipeBackHelper.onCreate; its edge (20) and relate offset (90)
        // are dp values converted to px by ImageUtils.dpToPx.
        SwipeBackPage mSwipeBackHelper=SwipeBackHelper.getCurrentPage(this);//获取辅助器
        //配置侧滑返回
        mSwipeBackHelper.setSwipeEdge(ImageUtils.dpToPx(20));
        mSwipeBackHelper.setSwipeRelateEnable(true);
        mSwipeBackHelper.setSwipeRelateOffset(ImageUtils.dpToPx(90));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        SwipeBackHelper.onPostCreate(this);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, so BaseActivity's 1000 event ends bound streams before the
        // helper's onDestroy.
        super.onDestroy();
        SwipeBackHelper.onDestroy(this);
    }
}
