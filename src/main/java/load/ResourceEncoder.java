/*
 * Declares no methods; it has only the single type parameter Z.
 */
package load;

public interface ResourceEncoder<Z> {
}
