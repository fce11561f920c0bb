package app.subscription;

/**
 * Handle of a started emission.
 */
public interface Subscription {
}
