/*
 * Single-method callback through which a producer hands a value of type T to whoever receives it.
 */
package app.callback;

public interface ValueSink<T> {

    void setValue(T value);

}
