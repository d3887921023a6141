/*
 * Unbound service (onBind returns null) that posts lifecycle codes to a PublishSubject, 0 in
 * onCreate and 1000 in onDestroy, and whose transformer ends any Observable or Flowable it is
 * composed onto when 1000 arrives. Unlike the activity and fragment bases there is no finishing
 * check, so items pass until then.
 */
package com.dalbevik.libs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.BackpressureStrategy;
import org.reactivestreams.Publisher;

public class BaseService extends Service {

    protected PublishSubject<Integer> lifecycleSubject = PublishSubject.create();

    protected final <T> ServiceLifecycleTransformer<T> bindLifecycle() {
        return new ServiceLifecycleTransformer<T>();
    }

    protected final <T> ServiceLifecycleTransformer<T> bindToLifecycle() {
        return bindLifecycle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleSubject.onNext(0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Emitted before super.onDestroy so bound streams complete first.
        emitLifecycleEvent(1000);
        super.onDestroy();
    }

    /**
     * Subclasses can push other codes, but only 1000 ends bound streams.
     */
    protected final void emitLifecycleEvent(int event) {
        this.lifecycleSubject.onNext(event);
    }

    private class ServiceLifecycleTransformer<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T> {
        public ServiceLifecycleTransformer() {
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)));
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            // takeUntil on a Flowable needs a Publisher, hence the LATEST conversion.
            return upstream.takeUntil(lifecycleSubject.filter((Predicate<Integer>) it -> it.equals(1000)).toFlowable(BackpressureStrategy.LATEST));
        }
    }

}
