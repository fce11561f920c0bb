/*
 * A Subscriber that keeps the last Subscription passed to accept in a public field; a later call
 * overwrites the earlier one.
 */
package app.internal;

import app.function.Subscriber;
import app.subscription.Subscription;

/**
 * Keeps the subscription it is handed, for the caller to pick up.
 */
public final class SubscriberBuilder implements Subscriber<Subscription> {
    public Subscription subscription;

    @Override
    public void accept(Subscription value) {
        subscription = value;
    }
}
