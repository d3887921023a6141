/*
 * Activity base that locks portrait except on API 26 and 27, builds one loading dialog exposed
 * under four field names, caches findViewById results per id, and feeds lifecycle codes into a
 * PublishSubject: 0 in onCreate, 1000 in onDestroy and 2000 when the loading dialog is cancelled.
 * The transformer from bindLifecycle and its aliases drops items while the activity is finishing
 * and completes the stream on 1000; only a transformer built with true also stops on 2000.
 * onCreate must run before any cached lookup, since it creates the cache.
 */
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

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.BackpressureStrategy;
import org.reactivestreams.Publisher;

public class BaseActivity extends AppCompatActivity {
    public Context context;
    public BaseActivity activity;
    public LoadingDialog loadingDialog;
    // The same loading dialog under the names some subclasses use.
    public LoadingDialog baseView, progressDialog, progress;
    private SparseArray<View> viewCache;

    /**
     * A PublishSubject replays nothing, so a stream bound after onDestroy has emitted 1000 never
     * receives that event and is not ended by it.
     */
    private PublishSubject<Integer> lifecycleSubject = PublishSubject.create();

    /**
     * 生命周期绑定
     *
     * @param <T> 检查默认的activity销毁时机
     */
    public final <T> LifecycleTransformer<T> bindLifecycle() {
        return new LifecycleTransformer<T>(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 (O) and 27 (O_MR1) the requested orientation is left as declared; every other
        // level is forced to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            //API 26/27 不设置屏幕方向
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//固定竖屏
        }
        context = this;
        activity = this;
        viewCache = new SparseArray<>();
        //实例化loadingDialog
        loadingDialog = new LoadingDialog(context);
        // All four names refer to the same instance; reassigning one later leaves the others
        // pointing at the original dialog.
        baseView = progressDialog = progress = loadingDialog;
        //取消加载弹窗时发出取消事件
        loadingDialog.setOnCancelListener(new LoadingCancelListener());
        // No filter in this class reacts to 0; it only marks creation on the subject.
        lifecycleSubject.onNext(0);
    }

    @Override
    protected void onDestroy() {
        viewCache.clear();
        // The dialog is dismissed and 1000 emitted before super.onDestroy, so bound streams
        // complete before the framework finishes tearing the activity down.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        lifecycleSubject.onNext(1000);
        super.onDestroy();
    }

    /**
     * Attached to loadingDialog in onCreate; emitting 2000 only ends streams whose transformer was
     * built with untilDestroy true.
     */
    protected class LoadingCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            lifecycleSubject.onNext(2000);
        }
    }

    /**
     * A null result from findViewById is stored but reads back as null, so a missing id is
     * searched again on each call; found views stay cached until onDestroy, so views replaced by a
     * later setContentView are not picked up. The cast is unchecked, so a wrong T fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends View> T findCachedView(int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            viewCache.put(resId, view);
        }
        return (T) view;
    }

    public <T extends View> T findView(int resId) {
        return findCachedView(resId);
    }

    public <T extends View> T getView(int resId) {
        return findCachedView(resId);
    }

    /**
     * Implements both the Observable and the Flowable transformer so one instance works with
     * compose on either type; untilDestroy true adds a second takeUntil on the cancel code.
     */
    private class LifecycleTransformer<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T> {

        private boolean untilDestroy;

        public LifecycleTransformer(boolean untilDestroy) {
            this.untilDestroy = untilDestroy;
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            if (untilDestroy) {
                // filter only drops items while isFinishing() is true and never completes the
                // stream; completion comes from takeUntil, on whichever of 1000 or 2000 arrives
                // first.
                return upstream.filter((Predicate<T>) t -> !isFinishing())
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(2000)));
            } else {
                return upstream.filter((Predicate<T>) t -> !isFinishing())
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)));
            }
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            if (untilDestroy) {
                // takeUntil on a Flowable needs a Publisher, so the subject is converted with
                // LATEST backpressure; only the first matching event matters.
                return upstream.filter((Predicate<T>) v -> !isFinishing())
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)).toFlowable(BackpressureStrategy.LATEST))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(2000)).toFlowable(BackpressureStrategy.LATEST));
            } else {
                return upstream.filter((Predicate<T>) v -> !isFinishing())
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)).toFlowable(BackpressureStrategy.LATEST));
            }

        }
    }

    /**
     * Same as bindLifecycle: untilDestroy is false.
     */
    public final <T> LifecycleTransformer<T> bindLifecycleDefault() {
        return new LifecycleTransformer<T>(false);
    }

    // The names subclasses use for bindLifecycle().
    public final <T> LifecycleTransformer<T> bindToLifecycle() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> lifecycle() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> lifecycleTransformer() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> requestTransformer() { return bindLifecycle(); }
    /**
     * Like every alias here it delegates to bindLifecycle, so the stream ends on 1000 and not on
     * dialog cancel.
     */
    public final <T> LifecycleTransformer<T> bindUntilDestroy() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> applyLifecycle() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> progressTransformer() { return bindLifecycle(); }
    public final <T> LifecycleTransformer<T> loadingTransformer() { return bindLifecycle(); }
}
