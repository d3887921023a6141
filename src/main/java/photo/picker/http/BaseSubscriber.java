/*
 * Acts as a single subscriber for both RxJava Flowable and Observable sources. Whichever
 * onSubscribe fires stores its handle after EndConsumerHelper validation and then calls onStart,
 * which by default requests unbounded demand. cancel tears down whichever handles are held. The
 * default callbacks do nothing except print errors.
 */
package photo.picker.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class BaseSubscriber<T> implements io.reactivex.FlowableSubscriber<T> , Observer<T> {

    org.reactivestreams.Subscription subscription;

    private Disposable disposable;

    protected final void cancel() {
        org.reactivestreams.Subscription subscription = this.subscription;
        // The cancelled marker goes in before cancelling, so a later onSubscribe fails validation
        // and its new upstream is cancelled instead of used.
        this.subscription = io.reactivex.internal.subscriptions.SubscriptionHelper.CANCELLED;
        if (subscription != null) {
            subscription.cancel();
        }
        Disposable disposable = this.disposable;
        this.disposable = io.reactivex.internal.disposables.DisposableHelper.DISPOSED;
        if (disposable != null) {
            disposable.dispose();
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
        // For an Observable source the subscription is null, so this request has no effect.
        request(Long.MAX_VALUE);
    }

    @Override
    public final void onSubscribe(org.reactivestreams.Subscription subscription) {
        // Validation rejects and cancels a second subscription, so onStart runs once for each
        // subscriber.
        if (io.reactivex.internal.util.EndConsumerHelper.validate(this.subscription, subscription, getClass())) {
            this.subscription = subscription;
            onStart();
        }
    }

    protected final void request(long n) {
        org.reactivestreams.Subscription subscription = this.subscription;
        if (subscription != null) {
            subscription.request(n);
        }
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        if (io.reactivex.internal.util.EndConsumerHelper.validate(this.disposable, disposable, getClass())) {
            this.disposable = disposable;
            onStart();
        }

    }

}
