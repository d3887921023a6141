/*
 * Abstract fragment base: onCreateView inflates getLayoutId() once into rootView and calls
 * initView, and later calls return the same view. onCreate builds a loading dialog on the host
 * activity and a view cache, and lifecycle codes go through a PublishSubject as in the activity
 * base: 0 on create, 1000 on destroy, 2000 (CANCEL_EVENT) when the dialog is cancelled.
 * bindLifecycle ends streams on 1000 only, bindLifecycleAll also on 2000, and both drop items
 * while the host activity is missing or finishing. startActivity calls made while detached are
 * ignored.
 */
package com.dalbevik.libs.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * fragment的基类
 */

public abstract class BaseFragment extends Fragment {
    public Context context;
    public LoadingDialog loadingDialog;
    protected View rootView;
    private SparseArray<View> viewCache;
    //生命周期事件
    private PublishSubject<Integer> lifecycleSubject = PublishSubject.create();
    /**
     * Boxed Integer; the filters compare with equals, so any emitted value 2000 matches.
     */
    private static final Integer CANCEL_EVENT = 2000;
    public class FragmentCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            lifecycleSubject.onNext(CANCEL_EVENT);
        }
    }
    /**
     * Protected, unlike bindLifecycleAll, so only subclasses can use it; the stream ends on 1000
     * alone.
     */
    protected final <T> FragmentLifecycleTransformer<T> bindLifecycle() {
        return new FragmentLifecycleTransformer<T>(false);
    }
    /**
     * Passes true, so cancelling the loading dialog also ends the stream.
     */
    public final <T> FragmentLifecycleTransformer<T> bindLifecycleAll() {
        return new FragmentLifecycleTransformer<>(true);
    }

    private class FragmentLifecycleTransformer<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T> {
        private boolean untilDestroy;

        public FragmentLifecycleTransformer(boolean untilDestroy) {
            this.untilDestroy = untilDestroy;
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // getActivity() is read once, when compose applies the transformer; if that happens
            // while detached, activity is null and every item of that stream is dropped.
            FragmentActivity activity = getActivity();
            if (untilDestroy) {
                return upstream.filter((Predicate<T>) t -> activity != null && !(activity.isFinishing()))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(CANCEL_EVENT)));

            } else {
                return upstream.filter((Predicate<T>) t -> activity != null && !(activity.isFinishing()))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)));

            }

        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            FragmentActivity activity = getActivity();
            if (untilDestroy) {
                return upstream.filter((Predicate<T>) v -> activity != null && !(activity.isFinishing()))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)).toFlowable(BackpressureStrategy.LATEST))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(CANCEL_EVENT)).toFlowable(BackpressureStrategy.LATEST));
            } else {
                return upstream.filter((Predicate<T>) v -> activity != null && !(activity.isFinishing()))
                        .takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)).toFlowable(BackpressureStrategy.LATEST));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loading dialog below is built on this activity, so it belongs to the host window
        // rather than to the fragment's view.
        context = getActivity();
        viewCache=new SparseArray<>();
        //实例化loadingDialog
        loadingDialog = new LoadingDialog(context);
        //取消加载弹窗时发出取消事件
        loadingDialog.setOnCancelListener(new FragmentCancelListener());
        // Nothing filters on 0; it only marks creation.
        lifecycleSubject.onNext(0);
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //实例化View
        if (rootView == null) {
            // attachToRoot is false: container supplies layout params only, and the view is
            // returned to the caller to be added.
            rootView = inflater.inflate(getLayoutId(), container, false);
            // initView runs after rootView is set, so it can use findCachedView; because of the
            // null check it runs once per fragment instance even when the view is requested again.
            initView();
        }
        return rootView;
    }

    protected abstract void initView();
    @LayoutRes
    protected abstract  int getLayoutId();

    @Override
    public void onDestroy() {
        viewCache.clear();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Emitted before super.onDestroy so bound streams complete first.
        lifecycleSubject.onNext(1000);
        super.onDestroy();
    }
    @Override
    public void startActivity(Intent intent) {
        // getHost() is null when the fragment is not attached; the request is then dropped
        // silently instead of reaching Fragment.startActivity.
        if(getHost() != null)
            super.startActivity(intent);
    }
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if(getHost() != null)
            super.startActivityForResult(intent, requestCode);
    }
    /**
     * Needs rootView, so call it only after onCreateView; a null lookup reads back as null and is
     * searched again next time. The cache lives until onDestroy.
     */
    protected <T extends View> T findCachedView(int resId) {
        View view = viewCache.get(resId);
        if(view == null){
            view = rootView.findViewById(resId);
            viewCache.put(resId, view);
        }
        return (T) view;
    }


}
