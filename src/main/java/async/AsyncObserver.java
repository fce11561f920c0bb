/*
 * The base for callbacks of one result: subclasses implement success and error.
 */
package async;

import io.reactivex.disposables.Disposable;

/**
 * Observes one asynchronous result. release() disposes the subscription that delivers it
 * (protected field subscription, set by whoever subscribes this observer).
 */
public abstract class AsyncObserver<T> {

    protected Disposable subscription;

    public abstract void onSuccess(T result);

    public abstract void onError(Throwable error);

    public void release() {
        // release may run before any subscription was set, or more than once; without a
        // subscription it does nothing.
        if (subscription != null) {
            subscription.dispose();
        }
    }
}
