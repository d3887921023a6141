package com.dalbevik.libs.base;

import android.os.Bundle;

import com.dalbevik.libs.utils.ImageUtils;
import com.jude.swipbackhelper.c_2;
import com.jude.swipbackhelper.d_2;

/**
 * 当不需要Ios风格的滑动关闭Activity时，可直接让目标Activity继承BaseActivity，否则继承自本类
 */


public class SwipeBackActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must be set up with this activity before b returns its config object.
        c_2.c(this);
        d_2 mSwipeBackHelper=c_2.b(this);//获取辅助器
        //配置侧滑返回
        mSwipeBackHelper.a(ImageUtils.dpToPx(20));
        mSwipeBackHelper.a(true);
        mSwipeBackHelper.b(ImageUtils.dpToPx(90));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Notified after creation has finished, once the window and content exist.
        c_2.e(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy so the helper lets go of this activity.
        c_2.d(this);
    }
}
