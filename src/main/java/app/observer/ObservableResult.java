/*
 * Observable whose subscription is produced on demand. collect passes a fresh SubscriberBuilder to
 * emitTo and returns the subscription held by that builder afterwards.
 */
package app.observer;

import app.observable.BaseObservable;

import app.subscription.Subscription;

import app.function.Subscriber;

import app.internal.SubscriberBuilder;

/**
 * Observable whose emission is started explicitly through collect().
 */
public abstract class ObservableResult<T> extends BaseObservable<T>{


    /**
     * Starts the emission and hands the resulting subscription to the given subscriber; called by collect().
     */
    public abstract void emitTo(Subscriber<? super Subscription> subscriber);

    public final Subscription collect() {
        // emitTo must deliver the subscription before it returns. Otherwise collect returns
        // whatever the builder's field holds at that point.
        SubscriberBuilder subscriberBuilder = new SubscriberBuilder();
        emitTo(subscriberBuilder);
        return subscriberBuilder.subscription;
    }
}
