/*
 * Declares no methods, only the type parameter T.
 */
package load;

public interface ModelLoader<T> {
}
