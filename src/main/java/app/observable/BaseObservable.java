package app.observable;

/**
 * Base of the observables that emit values of type T.
 */
public abstract class BaseObservable<T> {
}
