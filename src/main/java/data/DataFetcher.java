/*
 * Declares no methods, only the type parameters A and T.
 */
package data;

public interface DataFetcher<A, T> {
}
