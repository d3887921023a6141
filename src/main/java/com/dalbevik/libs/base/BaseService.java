package com.dalbevik.libs.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import e.a.c_2;
import e.a.e_2;
import e.a.g_2;
import e.a.h_2;
import e.a.i;
import e.a.p.f_2;

public class BaseService extends Service {

    /**
     * Codes: 0 on create, 1000 on destroy; subclasses may emit others through emitLifecycleEvent.
     */
    protected e.a.u.a_2<Integer> lifecycleSubject = e.a.u.a_2.f();

    protected final <T> ServiceLifecycleTransformer<T> bindLifecycle() {
        return new ServiceLifecycleTransformer<T>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleSubject.onNext(0);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null rejects binds.
        return null;
    }

    @Override
    public void onDestroy() {
        emitLifecycleEvent(1000);
        super.onDestroy();
    }

    protected final void emitLifecycleEvent(int event) {
        this.lifecycleSubject.onNext(event);
    }

    private class ServiceLifecycleTransformer<T> implements i<T, T>, e_2<T, T> {
        public ServiceLifecycleTransformer() {
        }

        @Override
        public h_2<T> a(g_2<T> upstream) {
            // Ends the stream on the destroy code only; items are not filtered by state.
            return upstream.b(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)));
        }

        @Override
        public f.a.a_2<T> a(c_2<T> upstream) {
            // The trigger is converted with LATEST backpressure before use as a take-until signal.
            return upstream.a(lifecycleSubject.a((f_2<Integer>) it -> it.equals(1000)).a(e.a.a_2.LATEST));
        }
    }

}
