package com.dalbevik.libs.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;

import com.dalbevik.libs.dialog.LoadingDialog;

import e.a.c_2;
import e.a.e_2;
import e.a.g_2;
import e.a.h_2;
import e.a.i;
import e.a.p.f_2;

public class BaseActivity extends AppCompatActivity {
    public Context context;
    public LoadingDialog loadingDialog;
    private SparseArray<View> viewCache;

    /**
     * Lifecycle codes: 0 on create, 1000 on destroy, 2000 when the loading dialog is cancelled.
     */
    private e.a.u.a_2<Integer> lifecycleSubject = e.a.u.a_2.f();

    /**
     * 生命周期绑定
     *
     * @param <T> 检查默认的activity销毁时机
     */
    public final <T> LifecycleTransformer<T> bindLifecycle() {
        // false means streams end only on destroy (1000), not on dialog cancel (2000).
        return new LifecycleTransformer<T>(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is left alone on API 26 and 27; every other version is locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            //API 26/27 不设置屏幕方向
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//固定竖屏
        }
        context = this;
        viewCache = new SparseArray<>();
        //实例化loadingDialog
        loadingDialog = new LoadingDialog(context);
        //取消加载弹窗时发出取消事件
        loadingDialog.setOnCancelListener(new LoadingCancelListener());
        lifecycleSubject.onNext(0);
    }

    @Override
    protected void onDestroy() {
        viewCache.clear();
        // Emitted before super.onDestroy so bound streams end while the activity still exists.
        lifecycleSubject.onNext(1000);
        super.onDestroy();
    }

    protected class LoadingCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            lifecycleSubject.onNext(2000);
        }
    }

    public <T extends View> T findCachedView(int resId) {
        // A missing view is cached as null and looked up again next time, so the cache only holds
        // found views.
        View view = viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            viewCache.put(resId, view);
        }
        return (T) view;
    }

    private class LifecycleTransformer<T> implements i<T, T>, e_2<T, T> {

        private boolean untilDestroy;

        public LifecycleTransformer(boolean untilDestroy) {
            this.untilDestroy = untilDestroy;
        }

        @Override
        public h_2<T> a(g_2<T> upstream) {
            // Items are dropped once the activity is finishing, and the stream ends on destroy
            // and, if untilDestroy is set, also on cancel.
            if (untilDestroy) {
                return upstream.a((f_2<T>) t -> !isFinishing())
                        .b(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)))
                        .b(lifecycleSubject.a((f_2<Integer>) it -> it.equals(2000)));
            } else {
                return upstream.a((f_2<T>) t -> !isFinishing())
                        .b(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)));
            }
        }

        @Override
        public f.a.a_2<T> a(c_2<T> upstream) {
            if (untilDestroy) {
                return upstream.a((f_2<T>) v -> !isFinishing())
                        .a(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)).a(e.a.a_2.LATEST))
                        .a(lifecycleSubject.a((f_2<Integer>) it -> it.equals(2000)).a(e.a.a_2.LATEST));
            } else {
                return upstream.a((f_2<T>) v -> !isFinishing())
                        .a(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)).a(e.a.a_2.LATEST));
            }

        }
    }

    public final <T> LifecycleTransformer<T> bindLifecycleDefault() {
        return new LifecycleTransformer<T>(false);
    }

}
