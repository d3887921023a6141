package com.dalbevik.libs.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 *  组合使用findCachedView 与 setClickableIds （点击时校验是否消失）
 *  DismissInterceptor 中的shouldDismiss() 方法判断是否需要关闭弹窗
 */

public class BasePopupWindow extends PopupWindow {
    private SparseArray<View> viewCache;
    private DismissInterceptor interceptor;

    public BasePopupWindow(Context context, int layoutId) {
        viewCache = new SparseArray<>();
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background allows outside touches to close the popup.
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        // Focusable lets the popup take key and touch focus and close on back.
        setFocusable(true);
        View content = View.inflate(context, layoutId, null);
        setContentView(content);
    }

    public <T extends View> T findCachedView(int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            view = getContentView().findViewById(resId);
            viewCache.put(resId, view);
        }
        return (T) view;
    }

    public void setInterceptor(DismissInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setClickableIds(int... ids) {
        for (int id : ids) {
            // Throws if an id is not in the content view, since the lookup returns null.
            findCachedView(id).setOnClickListener(clickListener);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no interceptor, any registered click closes the popup; otherwise the
            // interceptor decides by view id.
            if (interceptor == null || interceptor.shouldDismiss(v.getId())) {
                dismiss();
            }
        }
    };

    /**
     * 拦截消失事件,判断是需要隐藏还是处理
     */
    public interface DismissInterceptor {
        boolean shouldDismiss(int id);
    }
}
