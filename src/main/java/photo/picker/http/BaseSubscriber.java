package photo.picker.http;

import e.a.j;
import e.a.n.b_2;

/**
 * Works both as a Reactive Streams subscriber and as a disposable-based observer. cancel covers
 * both ways of subscribing.
 */
public class BaseSubscriber<T> implements e.a.d_2<T> , j<T> {

    f.a.c_2 subscription;

    private b_2 disposable;

    protected final void cancel() {
        f.a.c_2 subscription = this.subscription;
        // Swaps in the cancelled marker before cancelling, so later requests and subscriptions see
        // it as terminated.
        this.subscription = e.a.q.i.c_2.CANCELLED;
        if (subscription != null) {
            subscription.cancel();
        }
        b_2 disposable = this.disposable;
        this.disposable = e.a.q.a.b_2.DISPOSED;
        if (disposable != null) {
            disposable.b();
        }
    }

    public void cancelRequest() {
        cancel();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onNext(T t) {
    }

    protected void onStart() {
        // Requests without limit, so there is no backpressure.
        request(Long.MAX_VALUE);
    }

    @Override
    public final void onSubscribe(f.a.c_2 subscription) {
        // Accepts only the first subscription. A second one is cancelled and reported by the
        // helper, and onStart runs only once.
        if (e.a.q.j.d_2.a(this.subscription, subscription, getClass())) {
            this.subscription = subscription;
            onStart();
        }
    }

    protected final void request(long n) {
        f.a.c_2 subscription = this.subscription;
        if (subscription != null) {
            subscription.request(n);
        }
    }

    @Override
    public final void onSubscribe(b_2 disposable) {
        if (e.a.q.j.d_2.a(this.disposable, disposable, getClass())) {
            this.disposable = disposable;
            onStart();
        }

    }

}
