/*
 * A callback interface with one method, so a lambda can implement it.
 */
package app.function;

/**
 * Receives one value.
 */
public interface Subscriber<T> {
    void accept(T value);
}
